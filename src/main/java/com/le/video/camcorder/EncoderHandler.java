/*
 * Runs VideoEncoder operations on the looper thread this handler is bound to, dispatching on
 * msg.what to the encoder held by a weak reference. If the encoder has been collected, the message
 * is logged and dropped. Any code outside 0 to 10 throws.
 */
package com.le.video.camcorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.encoder.EglObject;

public final class EncoderHandler extends Handler {
  private WeakReference<VideoEncoder> encoderRef;

  public EncoderHandler(VideoEncoder encoder) {
    this.encoderRef = new WeakReference<>(encoder);
  }

  @Override
  public final void handleMessage(Message msg) {
    int what = msg.what;
    Object obj = msg.obj;
    VideoEncoder encoder = this.encoderRef.get();
    if (encoder == null) {
      Log.w("CameraTextureDemo",
          "EncoderHandler.handleMessage: encoder is null");
      return;
    }

    switch (what) {
      case 0:
        VideoEncoder.onEncodeRequest(encoder, (EncodeRequest) obj);
        break;
      case 1:
        encoder.drain();
        break;
      case 2:
        // Timestamp arrives split into high (arg1) and low (arg2) 32 bits
        long timestamp = (long) msg.arg1 << 32 | msg.arg2 & 0xffffffffL;
        VideoEncoder.onFrame(encoder, (float[]) obj, timestamp);
        break;
      case 3:
        // Only the field is stored; the encoder reads it later.
        encoder.pendingMode = msg.arg1;
        break;
      case 4:
        VideoEncoder.onEglContext(encoder, (EglObject) msg.obj);
        break;
      case 5:
        // Ends the loop of the thread running this handler, so later messages are not processed.
        Looper.myLooper().quit();
        break;
      case 6:
        break;
      case 7:
        // Codes 7 and 8 set and clear the encoder's ready flag; CameraRenderer reads that state
        // through isReady().
        encoder.ready = true;
        break;
      case 8:
        encoder.ready = false;
        break;
      case 9:
        VideoEncoder.onStopRequest(encoder, (EncodeRequest) msg.obj);
        break;
      case 10:
        VideoEncoder.onBitRate(encoder, (Integer) obj);
        break;
      default:
        throw new RuntimeException("Unhandled msg what=" + what);
    }
  }
}
