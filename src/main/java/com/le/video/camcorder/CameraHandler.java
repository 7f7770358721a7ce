/*
 * Routes messages posted to this handler into CameraController's static entry points, keyed by
 * msg.what. The controller is held through a weak reference, so queued messages do not keep it
 * reachable. Codes 0, 1, 4 and 6 cast msg.obj to Integer, SurfaceTexture or Boolean, so a sender
 * must attach the matching type or the cast throws.
 */
package com.le.video.camcorder;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class CameraHandler extends Handler {
  private WeakReference<CameraController> controllerRef;

  CameraHandler(CameraController controller) {
    this.controllerRef = new WeakReference<>(controller);
  }

  @Override
  public final void handleMessage(Message msg) {
    CameraController controller = this.controllerRef.get();
    switch (msg.what) {
      case 0:
        // Unboxing throws NullPointerException if msg.obj is null.
        int zoom = (Integer) msg.obj;
        CameraController.setZoom(controller, zoom);
        break;
      case 1:
        CameraController.setSurfaceTexture(controller, (SurfaceTexture) msg.obj);
        break;
      case 2:
        CameraController.onStartRequest(controller);
        break;
      case 3:
        CameraController.onStopRequest(controller);
        break;
      case 4:
        CameraController.updateRecordingState(controller, (Boolean) msg.obj);
        break;
      case 5:
        CameraController.onReleaseRequest(controller);
        break;
      case 6:
        int beautyLevel = (Integer) msg.obj;
        CameraController.setBeautyLevel(controller, beautyLevel);
        break;
    }
    // Codes outside 0 to 6 match no case and are ignored.
    super.handleMessage(msg);
  }
}
