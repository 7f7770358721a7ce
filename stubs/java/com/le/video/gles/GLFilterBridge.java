/*
 * Stand-in for the recorder's GL filter library (com.le.video.gles), which is not part of this
 * project: only the members the renderer calls. Filters are accepted and not drawn.
 */
package com.le.video.gles;

public class GLFilterBridge {
  public GLFilterBridge(int width, int height, int inputTexture, int flag) {
  }

  public void setBeautyLevel(int level) {
  }

  public void begin() {
  }

  public void process() {
  }

  public void end() {
  }

  public void applyFilter(String filterName, String blendFilterName, float strength, int framebuffer, int beautyLevel,
      String overlayText) {
  }

  public void release() {
  }
}
