package com.le.video.camcorder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.le.video.gles.GLRenderPass;
import com.le.video.gles.GLTextureType;
import com.le.video.gles.TextureProgram;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.cocos2dx.lib.encoder.EglObject;

/**
 * H.264 encoder for the renderer's encoder texture. MediaCodec runs on the encoder's own looper
 * thread, which EncoderHandler drives: 0 start request, 1 drain, 2 frame, 4 GL context, 5 quit,
 * 7/8 ready on/off, 9 stop, 10 bit rate. Encoded bytes go to the request's file or video stream.
 */
public final class VideoEncoder implements Runnable {
  private static final String TAG = "VideoEncoder";
  private static final String MIME_TYPE = "video/avc";
  private static final int FRAME_RATE = 20;
  volatile boolean ready = false;
  int pendingMode = 0;
  private final Object lock = new Object();
  private EncoderHandler handler;
  private MediaCodec codec;
  private Surface inputSurface;
  private EglObject window;
  private GLRenderPass drawPass;
  private EncodeRequest request;
  private OutputStream output;
  private volatile int texture;
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

  /** Starts the encoder thread on first use and waits for its handler. */
  private EncoderHandler handler() {
    synchronized (lock) {
      if (handler == null) {
        new Thread(this, TAG).start();
        while (handler == null) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
          }
        }
      }
      return handler;
    }
  }

  @Override
  public void run() {
    Looper.prepare();
    synchronized (lock) {
      handler = new EncoderHandler(this);
      lock.notifyAll();
    }
    Looper.loop();
    synchronized (lock) {
      handler = null;
    }
  }

  public boolean isReady() {
    return ready;
  }

  public void start(EncodeRequest encodeRequest) {
    handler().obtainMessage(0, encodeRequest).sendToTarget();
  }

  /** Restarts drawing into the running codec with a new GL context to share. */
  public void start(EglObject eglContext) {
    handler().obtainMessage(4, eglContext).sendToTarget();
  }

  public void stop() {
    handler().obtainMessage(9).sendToTarget();
  }

  /** Ends the encoder thread; a later call starts a new one. */
  void quit() {
    handler().sendEmptyMessage(5);
  }

  public void setTexture(int textureId) {
    this.texture = textureId;
  }

  /**
   * Queues the current frame of the texture with the camera timestamp in nanoseconds. Frames are
   * dropped until the codec is ready.
   */
  public void encodeFrame(SurfaceTexture surfaceTexture, long timestampNs) {
    if (!ready) {
      return;
    }
    float[] matrix = new float[16];
    surfaceTexture.getTransformMatrix(matrix);
    handler().obtainMessage(2, (int) (timestampNs >> 32), (int) timestampNs, matrix).sendToTarget();
  }

  static void onEncodeRequest(VideoEncoder encoder, EncodeRequest request) {
    encoder.request = request;
    try {
      encoder.output = request.file != null ? new FileOutputStream(request.file) : request.videoStream;
      MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, request.width, request.height);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, request.bitRate);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
      encoder.codec = MediaCodec.createEncoderByType(MIME_TYPE);
      encoder.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.inputSurface = encoder.codec.createInputSurface();
      encoder.codec.start();
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "encoder start failed", e);
      encoder.releaseCodec();
      return;
    }
    onEglContext(encoder, request.eglContext);
    encoder.handler.sendEmptyMessage(7);
  }

  static void onEglContext(VideoEncoder encoder, EglObject eglContext) {
    if (encoder.window != null) {
      encoder.window.release();
    }
    encoder.window = new EglObject(eglContext, encoder.inputSurface);
    encoder.window.makeCurrent();
    encoder.drawPass = new GLRenderPass(new TextureProgram(GLTextureType.TEXTURE_2D));
  }

  /** Draws the texture into the codec's input surface, then takes what the codec has encoded. */
  static void onFrame(VideoEncoder encoder, float[] matrix, long timestampNs) {
    if (encoder.codec == null || encoder.window == null) {
      return;
    }
    encoder.drawPass.draw(encoder.texture, matrix, encoder.request.width, encoder.request.height);
    encoder.window.swapBuffers(timestampNs);
    encoder.drain();
  }

  /** Writes every encoded buffer the codec has ready to the output. */
  void drain() {
    if (codec == null) {
      return;
    }
    int index;
    while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
      if (index < 0) {
        continue;
      }
      ByteBuffer buffer = codec.getOutputBuffer(index);
      byte[] data = new byte[bufferInfo.size];
      buffer.position(bufferInfo.offset);
      buffer.get(data);
      try {
        output.write(data);
      } catch (IOException e) {
        Log.w(TAG, "encoded frame dropped", e);
      }
      codec.releaseOutputBuffer(index, false);
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        break;
      }
    }
  }

  static void onStopRequest(VideoEncoder encoder, EncodeRequest request) {
    encoder.drain();
    encoder.releaseCodec();
    encoder.handler.sendEmptyMessage(8);
  }

  static void onBitRate(VideoEncoder encoder, Integer bitRate) {
    if (encoder.codec != null) {
      Bundle params = new Bundle();
      params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
      encoder.codec.setParameters(params);
    }
  }

  private void releaseCodec() {
    if (codec != null) {
      try {
        codec.stop();
      } catch (IllegalStateException e) {
        Log.w(TAG, "codec stop failed", e);
      }
      codec.release();
      codec = null;
    }
    if (window != null) {
      window.release();
      window = null;
    }
    // Only a file opened here is closed; a stream belongs to whoever made the request.
    if (request != null && request.file != null && output != null) {
      try {
        output.close();
      } catch (IOException e) {
        Log.w(TAG, "close failed", e);
      }
    }
    output = null;
  }
}
