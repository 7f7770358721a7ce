/*
 * Renders each camera frame on the GL thread into offscreen textures at the output size. The frame
 * can pass through a filter and beauty pass and a logo overlay, is handed to the video encoder,
 * and is then drawn with margins onto the screen. onSurfaceCreated builds the programs, textures,
 * framebuffers and camera SurfaceTexture, then gives that surface to the controller; release
 * deletes them under a lock that waitForRelease waits on. The status field decides whether the
 * encoder starts from a new request or from the current EGL context.
 */
package com.le.video.camcorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.le.video.gles.GLFilterBridge;
import com.le.video.gles.GLHelper;
import com.le.video.gles.GLRenderPass;
import com.le.video.gles.GLTextureType;
import com.le.video.gles.TextureProgram;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.encoder.EglObject;
import org.cocos2dx.lib.encoder.EncoderUtils;

public final class CameraRenderer implements GLSurfaceView.Renderer {
  /**
   * Rebuilt on each logo frame as a 180° turn about the x axis centred at y = 0.5, which maps a
   * texture coordinate v to 1 - v.
   */
  private final float[] MATRIX_ROTATE_180 = new float[16];
  /**
   * Overwritten from the camera surface on every frame and then cropped, so the crop never builds
   * up across frames.
   */
  private final float[] MATRIX_SURFACETEXTURE = new float[16];
  private SurfaceTexture cameraSurface;
  private int cameraTextureId;
  /**
   * Receives the camera surface, captured bitmaps and nonzero draw results.
   */
  private CameraController callback;
  /**
   * Set only in encoder mode from EncoderUtils.c(); while false, startEncodingIfReady does
   * nothing.
   */
  private boolean encodeEnabled;
  private VideoEncoder encoder;
  private int encoderFramebuffer;
  private SurfaceTexture encoderSurface;
  private int encoderTexture;
  private GLRenderPass filtProgram;
  private GLRenderPass drawProgram;
  private String filterName;
  private String blendFilterName;
  private float[] filterMatrix = new float[16];
  private int filterTexture;
  private int filterFramebuffer;
  private GLRenderPass marginProgram;
  private float[] previewMatrix = new float[16];
  private int rawFramebuffer;
  private int rawTexture;
  private GLRenderPass oesProgram;
  private int overlayFramebuffer;
  private int overlayTexture;
  private GLRenderPass overlayProgram;
  private String outputDir;
  // 0 = needs a new encode request, 1 = encoding, 2 = needs the current EGL context
  private int status;
  /**
   * Set by onSurfaceChanged; the next drawn frame recomputes the screen margins and clears it.
   */
  private boolean marginDirty;
  private boolean useEncoderMode;
  private FileOutputStream videoStream;
  private FileOutputStream audioStream;
  private File outputFile;
  private int outputHeight;
  private int outputWidth;
  private boolean recording;
  private int rotation;
  private boolean showLogo;
  /**
   * Makes the next drawn frame push the new texel size to the camera program.
   */
  private boolean previewSizeChanged;
  private boolean running;
  private int surfaceHeight;
  private int surfaceWidth;
  private int previewHeight;
  private int previewWidth;
  private boolean filterOutputEnabled;
  /**
   * 1.0 applies filterName alone, 0.0 applies blendFilterName alone, and any value in between
   * blends the two.
   */
  private float filterStrength;
  private int beautyLevel = 0;
  /**
   * In encoder mode, while true the beauty level is passed to the filter bridge on every filtered
   * frame.
   */
  private boolean beautyPending = true;
  private int logoTexture;
  private boolean releasePending;
  /**
   * Monitor shared by release, which notifies, and waitForRelease, which waits.
   */
  private Object lock = new Object();
  private GLFilterBridge filterBridge = null;
  private boolean paused = false;
  private String overlayText = "";
  private int frameCount = 0;
  private int frameIndex = 0;
  private int frameSkip = 0;
  private int pendingFrames = 0;
  private int pendingTicks = 0;
  private boolean frameAvailable = false;
  /**
   * When true, the next drawn frame is read back into a Bitmap and the flag is cleared.
   */
  private boolean captureNextFrame = false;
  /**
   * Values above 1 enlarge the camera image, but only in encoder mode; onSurfaceCreated and
   * onSurfaceChanged reset it to 1.
   */
  private float zoomScale = 1.0f;
  /**
   * OR of the draw results of the last frame; any nonzero value stops all drawing until
   * onSurfaceCreated resets it to 0.
   */
  private int lastResult = 0;
  private int bitRate;
  /**
   * Read and written only through the synchronized accessors; startEncodingIfReady sets it, and
   * the next onSurfaceCreated in encoder mode consumes it.
   */
  private boolean recordingRequested = false;

  /**
   * Defaults are a 480x480 output, 1,000,000 bit rate and the normal filter at full strength.
   * Status stays -1 until onSurfaceCreated or setRecording(false) sets it.
   */
  public CameraRenderer(CameraController cameraController, String outputPath, VideoEncoder videoEncoder, boolean useEncoder) {
    this.outputDir = outputPath;
    this.callback = cameraController;
    this.encoder = videoEncoder;
    this.outputFile = null;
    this.audioStream = null;
    this.videoStream = null;
    this.showLogo = false;
    this.running = false;
    this.filterOutputEnabled = false;
    this.cameraTextureId = -1;
    this.useEncoderMode = useEncoder;
    this.status = -1;
    this.recording = false;
    this.previewSizeChanged = false;
    this.previewHeight = -1;
    this.previewWidth = -1;
    this.marginDirty = false;
    this.outputWidth = 480;
    this.outputHeight = 480;
    this.bitRate = 1000000;
    this.filterName = FilterNames.getFilterName(FilterType.FILTER_NORMAL);
    this.filterStrength = 1.0f;
    Matrix.setIdentityM(this.previewMatrix, 0);
    if (useEncoder) {
      this.encodeEnabled = EncoderUtils.c();
    }
  }

  private synchronized void setRecordingRequested(boolean requested) {
    this.recordingRequested = requested;
  }

  private synchronized boolean getRecordingRequested() {
    return this.recordingRequested;
  }

  private boolean isZoomed() {
    return this.useEncoderMode && this.zoomScale > 1.0f;
  }

  public final void disableLogo() {
    this.showLogo = false;
  }

  /**
   * Rotates about the texture centre (0.5, 0.5) and composes onto the current matrix instead of
   * resetting it, so two calls with 90 give 180 in total.
   */
  public final void setRotation(int degrees) {
    this.rotation = degrees;
    Matrix.translateM(this.previewMatrix, 0, 0.5f, 0.5f, 0.0f);
    Matrix.rotateM(this.previewMatrix, 0, degrees, 0.0f, 0.0f, 1.0f);
    Matrix.translateM(this.previewMatrix, 0, -0.5f, -0.5f, 0.0f);
  }

  public final void setOutputSize(int width, int height) {
    this.outputWidth = width;
    this.outputHeight = height;
  }

  public final void setFilter(FilterType type) {
    this.filterName = FilterNames.getFilterName(type);
  }

  /**
   * Clearing outputFile makes the encode request built in onDrawFrame use this stream.
   */
  public final void setOutputStream(FileOutputStream outputStream) {
    this.outputFile = null;
    this.videoStream = outputStream;
    this.audioStream = null;
  }

  public final void setBitRate(int bitRate) {
    this.bitRate = bitRate;
  }

  /**
   * Drawing waits until both sizes are positive; release resets them to -1.
   */
  public final void setPreviewSize(int width, int height) {
    this.previewWidth = width;
    this.previewHeight = height;
    this.previewSizeChanged = true;
  }

  public final void startDrawing() {
    this.running = true;
  }

  public final void disableFilterOutput() {
    this.filterOutputEnabled = false;
  }

  /**
   * Returns when release calls notify or after one second, whichever comes first. A notify sent
   * before this call starts waiting does not wake it. An interrupt ends the wait early.
   */
  public final void waitForRelease() {
    synchronized (this.lock) {
      try {
        this.lock.wait(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Deletes the GL objects created in onSurfaceCreated under the lock shared with waitForRelease.
   * Preview size goes back to -1, so onDrawFrame draws nothing until onSurfaceCreated has run and
   * setPreviewSize is called again. filterBridge is nulled so the next filtered frame builds a new
   * one.
   */
  public final void release() {
    synchronized (this.lock) {
      if (this.showLogo) {
        GLHelper.deleteTexture(this.logoTexture);
      }
      if (this.filtProgram != null) {
        this.filtProgram.release(true);
        this.filtProgram = null;
      }
      GLHelper.deleteTexture(this.filterTexture);
      GLHelper.deleteFramebuffer(this.filterFramebuffer);
      if (this.overlayProgram != null) {
        this.overlayProgram.release(true);
        this.overlayProgram = null;
      }
      GLHelper.deleteTexture(this.overlayTexture);
      GLHelper.deleteFramebuffer(this.overlayFramebuffer);
      GLHelper.deleteTexture(this.encoderTexture);
      GLHelper.deleteFramebuffer(this.encoderFramebuffer);
      if (this.encoderSurface != null) {
        this.encoderSurface.release();
        this.encoderSurface = null;
      }
      if (this.drawProgram != null) {
        this.drawProgram.release(true);
        this.drawProgram = null;
      }
      if (this.marginProgram != null) {
        this.marginProgram.release(true);
        this.marginProgram = null;
      }
      GLHelper.deleteTexture(this.rawTexture);
      GLHelper.deleteFramebuffer(this.rawFramebuffer);
      GLHelper.deleteTexture(this.cameraTextureId);
      if (this.cameraSurface != null) {
        this.cameraSurface.release();
        this.cameraSurface = null;
      }
      if (this.oesProgram != null) {
        this.oesProgram.release(false);
        this.oesProgram = null;
      }
      this.previewHeight = -1;
      this.previewWidth = -1;
      if (this.filterBridge != null) {
        this.filterBridge.release();
        this.filterBridge = null;
      }
      if (this.releasePending) {
        this.releasePending = false;
      }
      // Wakes one thread blocked in waitForRelease.
      this.lock.notify();
    }
  }

  public final void setBeautyLevel(int level) {
    // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
    this.beautyLevel = Math.min(100, Math.max(0, level));
    this.beautyPending = true;
    this.frameCount = 0;
    this.frameIndex = 0;
    this.frameSkip = 0;
  }

  public final void setRecording(boolean isRecording) {
    // Acts only on a change. Stopping calls encoder.stop and sets status 0, so the next start
    // builds a fresh EncodeRequest.
    if (this.recording != isRecording) {
      this.recording = isRecording;
      if (!this.recording) {
        this.encoder.stop();
        this.status = 0;
      }
    }
  }

  @Override
  public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
    gl.glGetString(GL10.GL_RENDERER);
    FilterNames.ensureLoaded();
    // A request from startEncodingIfReady turns recording on and leaves status at the 0 set there,
    // so the first frame sends a new request. Otherwise recording follows encoder.isReady(), and
    // status 2 makes the first frame restart the encoder with the new EGL context.
    if (this.useEncoderMode && getRecordingRequested()) {
      this.recording = true;
      setRecordingRequested(false);
    } else {
      this.recording = this.encoder.isReady();
      if (this.recording) {
        this.status = 2;
      } else {
        this.status = 0;
      }
    }
    this.filtProgram = new GLRenderPass(
        new TextureProgram(GLTextureType.TEXTURE_2D_FILT));
    // Every offscreen texture takes the output size current at this moment; a later setOutputSize
    // only takes effect after release and the next onSurfaceCreated.
    this.filterTexture = GLHelper.createTexture(this.outputWidth, this.outputHeight);
    this.filterFramebuffer = GLHelper.createFramebuffer(this.filterTexture);
    this.overlayProgram = new GLRenderPass(
        new TextureProgram(GLTextureType.TEXTURE_2D_OVERLAY));
    this.overlayTexture = GLHelper.createTexture(this.outputWidth, this.outputHeight);
    this.overlayFramebuffer = GLHelper.createFramebuffer(this.overlayTexture);
    this.encoderTexture = GLHelper.createTexture(this.outputWidth, this.outputHeight);
    this.encoderFramebuffer = GLHelper.createFramebuffer(this.encoderTexture);
    // Wraps encoderTexture; this surface goes to encoder.encodeFrame on every frame.
    this.encoderSurface = new SurfaceTexture(this.encoderTexture);
    this.drawProgram = new GLRenderPass(
        new TextureProgram(GLTextureType.TEXTURE_2D));
    this.marginProgram = new GLRenderPass(
        new TextureProgram(GLTextureType.TEXTURE_2D));
    this.rawTexture = GLHelper.createTexture(this.outputWidth, this.outputHeight);
    this.rawFramebuffer = GLHelper.createFramebuffer(this.rawTexture);
    this.oesProgram = new GLRenderPass(
        new TextureProgram(GLTextureType.TEXTURE_EXT));
    // The camera draws into the external texture owned by the OES program.
    this.cameraTextureId = this.oesProgram.getTextureId();
    // The logo is loaded only if showLogo is already true here, from logo1.png under outputDir.
    if (this.showLogo) {
      this.logoTexture = GLHelper.loadTexture(this.outputDir
          + "/logo1.png");
    }
    // Created after all other GL objects, so the controller gets the surface only once the draw
    // path exists.
    this.cameraSurface = new SurfaceTexture(this.cameraTextureId);
    this.callback.onSurfaceTextureReady(this.cameraSurface);
    this.zoomScale = 1.0f;
    this.lastResult = 0;
  }

  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height) {
    this.marginDirty = true;
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    this.zoomScale = 1.0f;
  }

  public final void onFrameAvailable() {
    synchronized (this) {
      this.frameAvailable = true;
    }
  }

  /**
   * Reads the framebuffer bound at call time, which onDrawFrame leaves as encoderFramebuffer. The
   * buffer needs 4 bytes per pixel.
   */
  private void saveFrameBitmap(int w, int h) {
    if (this.captureNextFrame) {
      ByteBuffer pixelBuffer = ByteBuffer.allocateDirect((w * h) << 2);
      GLES20.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
      pixelBuffer.rewind();
      int[] colors = new int[(w * h)];
      // GL rows run bottom-up; flip vertically and convert RGBA to ARGB
      for (int row = 0; row < h; row++) {
        for (int col = 0; col < w; col++) {
          // For 480x480, output row 0 reads source row 479, starting at byte 479 * 480 * 4 =
          // 919680.
          int srcOffset = ((h - 1 - row) * w << 2) + (col << 2);
          int r = (pixelBuffer.get(srcOffset) & 0xFF) << 16;
          int g = (pixelBuffer.get(srcOffset + 1) & 0xFF) << 8;
          int b = pixelBuffer.get(srcOffset + 2) & 0xFF;
          int a = pixelBuffer.get(srcOffset + 3) & 0xFF;
          // The channel fields do not overlap, so adding them packs ARGB the same way OR would.
          colors[row * w + col] = b + (a << 24) + r + g;
        }
      }
      Bitmap bmp = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
      this.callback.onBitmapCaptured(bmp);
      this.captureNextFrame = false;
    }
  }

  /**
   * Stops any current recording, then sets status 0 and the request flag; the next
   * onSurfaceCreated in encoder mode turns recording back on.
   */
  public final void startEncodingIfReady() {
    if (this.encoder.isReady() && this.encodeEnabled) {
      setRecordingRequested(true);
      setRecording(false);
      // Recording may already have been off, as before the first surface, with status still -1.
      this.status = 0;
    }
  }

  @Override
  public final void onDrawFrame(GL10 gl) {
    // Read once, so one frame uses a single overlay string.
    String text = this.overlayText;
    // release() has run and onSurfaceCreated has not made a new camera surface yet.
    if (this.cameraSurface == null) {
      return;
    }
    // Latches the newest camera frame; its timestamp is later handed to the encoder with the
    // rendered texture.
    this.cameraSurface.updateTexImage();
    long timestamp = this.cameraSurface.getTimestamp();

    // After a nonzero result, frames are still latched but nothing is drawn until onSurfaceCreated
    // resets lastResult.
    if (this.running && this.lastResult == 0) {
      if (this.recording) {
        // Status 0 sends a new request with the current EGL context, status 2 restarts with that
        // context only, and status 1 means encoding is already running. The initial -1 is always
        // replaced before the first frame.
        switch (this.status) {
          case 0:
            // A file target takes precedence; otherwise the video and audio streams are used.
            if (this.outputFile != null) {
              this.encoder.start(new EncodeRequest(this.outputFile,
                  this.outputWidth, this.outputHeight,
                  this.bitRate, EglObject.eglGetCurrentContext()));
            } else {
              this.encoder.start(new EncodeRequest(this.videoStream,
                  this.audioStream, this.outputWidth, this.outputHeight,
                  this.bitRate, EglObject.eglGetCurrentContext()));
            }
            this.status = 1;
            break;
          case 1:
            break;
          case 2:
            this.encoder.start(EglObject.eglGetCurrentContext());
            this.status = 1;
            break;
          default:
            throw new RuntimeException("unknown status " + this.status);
        }
      } else {
        switch (this.status) {
          case 0:
          case 1:
          case 2:
            break;
          default:
            throw new RuntimeException("unknown status " + this.status);
        }
      }

      if (this.previewWidth > 0 && this.previewHeight > 0) {
        if (this.previewSizeChanged) {
          this.oesProgram.getProgram().setTexelSize(this.previewWidth,
              this.previewHeight);
          this.previewSizeChanged = false;
        }

        if (this.marginDirty) {
          if (this.useEncoderMode) {
            // Example: output 480x480 (aspect 1) on a 1080x1920 surface (aspect 0.5625) takes the
            // else branch, giving bandX = (1.778 - 1) * 0.5 = 0.389 and margins (0, 0, -0.389,
            // -0.389). Equal aspects give 0.
            float texAspect = (float) this.outputWidth / this.outputHeight;
            float surfAspect = (float) this.surfaceWidth / this.surfaceHeight;
            if (texAspect <= surfAspect) {
              float bandY = (surfAspect / texAspect - 1.0f) * 0.5f;
              this.marginProgram.setMargins(-bandY, -bandY, 0.0f, 0.0f);
            } else {
              float bandX = (texAspect / surfAspect - 1.0f) * 0.5f;
              this.marginProgram.setMargins(0.0f, 0.0f, -bandX, -bandX);
            }
          } else {
            // Example: texAspect 1.0 and surfAspect 0.5625 give ratio 1.778, so gap = (1-0.5625)/2 =
            // 0.219 on the first two margins.
            float texAspect = (float) this.outputWidth / this.outputHeight;
            float surfAspect = (float) this.surfaceWidth / this.surfaceHeight;
            float ratio = texAspect / surfAspect;
            if (texAspect < surfAspect) {
              float gap = (1.0f - ratio) / 2.0f;
              this.marginProgram.setMargins(0.0f, 0.0f, gap, gap);
            } else {
              float gap = (1.0f - 1.0f / ratio) / 2.0f;
              this.marginProgram.setMargins(gap, gap, 0.0f, 0.0f);
            }
          }
          this.marginDirty = false;
        }

        // Crop the camera image to the output aspect ratio
        cameraSurface.getTransformMatrix(this.MATRIX_SURFACETEXTURE);
        float[] texMatrix = this.MATRIX_SURFACETEXTURE;
        // Example: a 1280x720 preview (aspect 1.778) into a 480x480 output scales x by 1 / 1.778 =
        // 0.5625 about x = 0.5, so only the centre 56% of the width is sampled.
        float previewAspect = (float) previewWidth / previewHeight;
        float outputAspect = (float) outputWidth / outputHeight;
        if (previewAspect != outputAspect) {
          if (previewAspect < outputAspect) {
            Matrix.translateM(texMatrix, 0, 0.0f, 0.5f, 0.0f);
            Matrix.scaleM(texMatrix, 0, 1.0f, previewAspect / outputAspect, 1.0f);
            Matrix.translateM(texMatrix, 0, 0.0f, -0.5f, 0.0f);
          } else {
            Matrix.translateM(texMatrix, 0, 0.5f, 0.0f, 0.0f);
            Matrix.scaleM(texMatrix, 0, outputAspect / previewAspect, 1.0f, 1.0f);
            Matrix.translateM(texMatrix, 0, -0.5f, 0.0f, 0.0f);
          }
        }

        int outputTexture;
        // The direct path is taken only for the normal filter at strength 1 with beauty 0;
        // anything else goes through the filter bridge.
        if (filterStrength != 1.0f
            || !filterName.equals(FilterNames.getFilterName(FilterType.FILTER_NORMAL))
            || beautyLevel != 0) {
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, filterFramebuffer);

          if (isZoomed()) {
            Matrix.setIdentityM(filterMatrix, 0);
            // The scale is applied to the identity matrix, so each frame zooms from the same base;
            // zoomScale 2 doubles the image.
            Matrix.scaleM(filterMatrix, 0, zoomScale, zoomScale, 1.0f);
            lastResult = oesProgram.drawWithMatrix(filterMatrix,
                cameraTextureId, MATRIX_SURFACETEXTURE,
                outputWidth, outputHeight);
          } else {
            lastResult = oesProgram.draw(cameraTextureId,
                MATRIX_SURFACETEXTURE, outputWidth, outputHeight);
          }

          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rawFramebuffer);

          // Built lazily at the output size on the first filtered frame, with filterTexture as its
          // input; release nulls it, so it is rebuilt after the next onSurfaceCreated.
          if (filterBridge == null) {
            int flag = useEncoderMode ? 1 : 0;
            filterBridge = new GLFilterBridge(outputWidth, outputHeight,
                filterTexture, flag);
          }

          if (useEncoderMode) {
            int addition = 0;
            int level = 0;

            if (beautyPending) {
              level = beautyLevel;
              // For example, level 50 passes 30 as the bridge's beauty level and 50 to
              // applyFilter; when beautyPending is false, both are 0.
              addition = (int) (beautyLevel * 0.6);
            }
            filterBridge.setBeautyLevel(addition);
            filterBridge.begin();
            filterBridge.process();
            filterBridge.end();
            filterBridge.applyFilter(filterName, "", 1.0f,
                rawFramebuffer, level, text);
          } else {
            // Strength 0.5 gives applyFilter(filterName, blendFilterName, 0.5). Strength 0 gives
            // blendFilterName alone at 1.0. Strength 1 gives filterName with an empty blend name.
            filterBridge.applyFilter(filterStrength == 0.0f ? blendFilterName : filterName,
                filterStrength != 0.0f
                    && filterStrength != 1.0f
                    ? blendFilterName : "",
                filterStrength == 0.0f ? 1.0f : filterStrength,
                rawFramebuffer, beautyLevel, text);
          }

          // True selects filterTexture, which received the camera draw above, instead of
          // rawTexture, whose framebuffer was passed to applyFilter.
          if (filterOutputEnabled) {
            outputTexture = filterTexture;
          } else {
            outputTexture = rawTexture;
          }
        } else {
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rawFramebuffer);

          if (isZoomed()) {
            Matrix.setIdentityM(filterMatrix, 0);
            Matrix.scaleM(filterMatrix, 0, zoomScale, zoomScale, 1.0f);
            lastResult = oesProgram.drawWithMatrix(filterMatrix,
                cameraTextureId, MATRIX_SURFACETEXTURE,
                outputWidth, outputHeight);
          } else {
            lastResult = oesProgram.draw(cameraTextureId,
                MATRIX_SURFACETEXTURE, outputWidth, outputHeight);
          }

          outputTexture = rawTexture;
        }

        if (showLogo) {
          // The chosen texture is copied into the overlay texture, which is then composited with
          // the logo into the encoder framebuffer. The logo coordinates are flipped by
          // MATRIX_ROTATE_180.
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, overlayFramebuffer);
          lastResult |= drawProgram.draw(outputTexture,
              GLHelper.IDENTITY_MATRIX, outputWidth, outputHeight);

          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, encoderFramebuffer);
          Matrix.setIdentityM(MATRIX_ROTATE_180, 0);
          Matrix.translateM(MATRIX_ROTATE_180, 0, 0.0f, 0.5f, 0.0f);
          Matrix.rotateM(MATRIX_ROTATE_180, 0, 180.0f, 1.0f, 0.0f, 0.0f);
          Matrix.translateM(MATRIX_ROTATE_180, 0, 0.0f, -0.5f, 0.0f);
          lastResult |= overlayProgram.drawOverlay(
              overlayTexture, logoTexture,
              GLHelper.IDENTITY_MATRIX, MATRIX_ROTATE_180,
              outputWidth, outputHeight);
        } else {
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, encoderFramebuffer);
          lastResult |= drawProgram.draw(outputTexture,
              GLHelper.IDENTITY_MATRIX, outputWidth, outputHeight);
        }

        // Blocks until all GL commands finish, so the pixel readback and the encoder see a
        // completed encoderTexture.
        GLES20.glFinish();
        // encoderFramebuffer is still bound, so any capture holds the encoded image, logo
        // included.
        saveFrameBitmap(outputWidth, outputHeight);

        this.encoder.setTexture(this.encoderTexture);
        this.encoder.encodeFrame(this.encoderSurface, timestamp);

        // The screen always shows rawTexture at the surface size with the margins, so the logo and
        // the filterOutputEnabled choice affect only the encoder output.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        lastResult |= marginProgram.draw(rawTexture,
            GLHelper.IDENTITY_MATRIX, surfaceWidth, surfaceHeight);
        GLHelper.checkGlError("draw finished");

        // The passes' results are OR-ed, so a failed pass is not hidden by a later one. Any nonzero
        // result is reported once; the check at the top then stops further drawing.
        if (lastResult != 0) {
          callback.onFrameRendered(lastResult);
        }
      }
    }
  }
}
