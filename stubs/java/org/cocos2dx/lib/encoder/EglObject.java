/*
 * Stand-in for the cocos2d-x encoder library's EGL wrapper, which is not part of this project: only
 * the members the renderer and VideoEncoder call. It holds the shared context and the target
 * surface, and every call succeeds without touching EGL.
 */
package org.cocos2dx.lib.encoder;

import android.view.Surface;

public class EglObject {
  private final EglObject shared;
  private final Surface surface;

  public EglObject(EglObject shared, Surface surface) {
    this.shared = shared;
    this.surface = surface;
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
