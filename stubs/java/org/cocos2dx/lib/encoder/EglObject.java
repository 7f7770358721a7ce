/*
 * Stand-in for the cocos2d-x encoder library's EGL wrapper, which is not part of this project: only
 * the members the renderer and VideoEncoder call. Every call succeeds without touching EGL.
 */
package org.cocos2dx.lib.encoder;

import android.view.Surface;

public class EglObject {
  /** A window surface that shares the given context. */
  public EglObject(EglObject shared, Surface surface) {
  }

  /** The context current on the calling thread. */
  public static EglObject eglGetCurrentContext() {
    return new EglObject(null, null);
  }

  public boolean makeCurrent() {
    return true;
  }

  public boolean swapBuffers(long presentationTimeNs) {
    return true;
  }

  public void release() {
  }
}
