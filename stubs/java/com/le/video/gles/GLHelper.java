/*
 * Stand-in for the recorder's GL helper library (com.le.video.gles), which is not part of this
 * project: only the members the renderer and encoder call. Objects are plain numbered ids and every
 * call succeeds.
 */
package com.le.video.gles;

import java.util.concurrent.atomic.AtomicInteger;

public final class GLHelper {
  public static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private GLHelper() {
  }

  static int newId() {
    return nextId.getAndIncrement();
  }

  public static int createTexture(int width, int height) {
    return newId();
  }

  public static int createFramebuffer(int texture) {
    return newId();
  }

  public static int loadTexture(String path) {
    return newId();
  }

  public static void deleteTexture(int texture) {
  }

  public static void deleteFramebuffer(int framebuffer) {
  }

  public static void checkGlError(String op) {
  }
}
