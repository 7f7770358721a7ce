/*
 * Stand-in for the recorder's GL helper library (com.le.video.gles), which is not part of this
 * project: only the members the renderer and encoder call, and no real drawing.
 */
package com.le.video.gles;

public class TextureProgram {
  public TextureProgram(GLTextureType type) {
  }

  public void setTexelSize(int width, int height) {
  }
}
