/*
 * Shows a camera preview on a GL surface and feeds the rendered frames to an H.264 encoder. The
 * preview starts once both a camera and the renderer's surface texture exist, in whichever order
 * they arrive. Renderer work is queued onto the GL thread with queueEvent, while recording, stop
 * and release requests go as numbered messages to CameraHandler. Each camera frame triggers one
 * render pass.
 */
package com.le.video.camcorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.letv.recorder.callback.ISurfaceCreatedListener;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GL view that shows the camera through CameraRenderer and feeds the renderer's frames to a
 * VideoEncoder. Commands go through CameraHandler on the UI thread; renderer state changes are
 * queued to the GL thread.
 */
public class CameraController extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener {
  private static final String TAG = "CameraController";
  CameraRenderer renderer;
  private final VideoEncoder encoder = new VideoEncoder();
  private final CameraHandler handler;
  private Camera camera;
  private SurfaceTexture surfaceTexture;
  private ISurfaceCreatedListener surfaceCreatedListener;

  public CameraController(Context context) {
    this(context, null);
  }

  public CameraController(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.handler = new CameraHandler(this);
    this.renderer = new CameraRenderer(this, context.getFilesDir().getPath(), encoder, true);
    // GLSurfaceView requires the client version to be set before setRenderer; the renderer gets a
    // GLES 2.0 context.
    setEGLContextClientVersion(2);
    setRenderer(renderer);
    // Draws only on requestRender, which onFrameAvailable calls once per camera frame.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  /**
   * Shows this camera's preview, at once if the GL surface is ready or else when it is. Null
   * stops using the previous camera.
   */
  public void setCamera(final Camera camera) {
    this.camera = camera;
    if (camera == null) {
      return;
    }
    // The size is read here and captured by the queued task, so the renderer sizes its output to
    // the camera's frames.
    final Camera.Size size = camera.getParameters().getPreviewSize();
    queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.setPreviewSize(size.width, size.height);
        renderer.startDrawing();
      }
    });
    // If the texture is not ready yet, setSurfaceTexture starts the preview when it arrives.
    if (surfaceTexture != null) {
      startPreview();
    }
  }

  public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
    this.surfaceCreatedListener = listener;
  }

  public void setFilter(final FilterType type) {
    queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.setFilter(type);
      }
    });
  }

  /** Encodes into the stream from now on. */
  public void setOutputStream(final FileOutputStream outputStream) {
    queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.setOutputStream(outputStream);
      }
    });
    handler.sendEmptyMessage(2);
  }

  public void stopRecording() {
    handler.sendEmptyMessage(3);
  }

  public void release() {
    handler.sendEmptyMessage(5);
  }

  private void startPreview() {
    try {
      camera.setPreviewTexture(surfaceTexture);
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "preview failed", e);
    }
  }

  /** Renderer callback on the GL thread: the camera texture exists now. */
  void onSurfaceTextureReady(SurfaceTexture texture) {
    // New frames on the texture will call onFrameAvailable; the texture itself goes to the handler
    // as message 1.
    texture.setOnFrameAvailableListener(this);
    handler.obtainMessage(1, texture).sendToTarget();
  }

  @Override
  public void onFrameAvailable(SurfaceTexture texture) {
    renderer.onFrameAvailable();
    requestRender();
  }

  /** The renderer captures a frame only when asked to, and nothing asks for one yet. */
  void onBitmapCaptured(Bitmap bitmap) {
  }

  void onFrameRendered(int result) {
    Log.w(TAG, "draw pass failed: " + result);
  }

  static void setZoom(CameraController controller, int zoom) {
    Camera camera = controller.camera;
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      if (parameters.isZoomSupported()) {
        // Requests above the maximum are clamped, e.g. 50 with a maximum of 30 sets 30; without
        // zoom support nothing changes.
        parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
        camera.setParameters(parameters);
      }
    }
  }

  static void setSurfaceTexture(CameraController controller, SurfaceTexture texture) {
    // Stored before the check, so a camera set later still finds it; the listener is told after
    // any preview start.
    controller.surfaceTexture = texture;
    if (controller.camera != null) {
      controller.startPreview();
    }
    if (controller.surfaceCreatedListener != null) {
      controller.surfaceCreatedListener.onSurfaceCreated();
    }
  }

  static void onStartRequest(CameraController controller) {
    controller.handler.obtainMessage(4, Boolean.TRUE).sendToTarget();
  }

  static void onStopRequest(CameraController controller) {
    controller.handler.obtainMessage(4, Boolean.FALSE).sendToTarget();
  }

  static void updateRecordingState(final CameraController controller, final boolean recording) {
    controller.queueEvent(new Runnable() {
      @Override
      public void run() {
        controller.renderer.setRecording(recording);
      }
    });
  }

  static void onReleaseRequest(CameraController controller) {
    // Clearing the camera first keeps a later surface texture from restarting the preview. quit()
    // starts an encoder thread if none is running, then ends it.
    controller.camera = null;
    controller.queueEvent(new ReleaseTask(controller));
    controller.encoder.quit();
  }

  static void setBeautyLevel(final CameraController controller, final int level) {
    controller.queueEvent(new Runnable() {
      @Override
      public void run() {
        controller.renderer.setBeautyLevel(level);
      }
    });
  }
}
