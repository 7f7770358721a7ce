/*
 * Stand-in for the recorder's GL helper library (com.le.video.gles), which is not part of this
 * project: only the members the renderer and encoder call. Every draw succeeds (returns 0) without
 * drawing.
 */
package com.le.video.gles;

public class GLRenderPass {
  private final TextureProgram program;
  private final int textureId = GLHelper.newId();

  public GLRenderPass(TextureProgram program) {
    this.program = program;
  }

  public TextureProgram getProgram() {
    return program;
  }

  public int getTextureId() {
    return textureId;
  }

  public void setMargins(float left, float right, float top, float bottom) {
  }

  public int draw(int texture, float[] matrix, int width, int height) {
    return 0;
  }

  public int drawWithMatrix(float[] mvpMatrix, int texture, float[] texMatrix, int width, int height) {
    return 0;
  }

  public int drawOverlay(int texture, int overlayTexture, float[] matrix, float[] overlayMatrix, int width, int height) {
    return 0;
  }

  public void release(boolean deleteProgram) {
  }
}
