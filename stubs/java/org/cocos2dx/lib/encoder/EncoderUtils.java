/*
 * Stand-in for the cocos2d-x encoder library's utilities, which are not part of this project: only
 * the member the renderer calls.
 */
package org.cocos2dx.lib.encoder;

public final class EncoderUtils {
  private EncoderUtils() {
  }

  /** Whether hardware encoding can be used; the stand-in always allows it. */
  public static boolean c() {
    return true;
  }
}
