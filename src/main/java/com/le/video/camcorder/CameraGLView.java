package com.le.video.camcorder;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera view under the name the recorder uses.
 */
public class CameraGLView extends CameraController {
  public CameraGLView(Context context) {
    super(context);
  }

  public CameraGLView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
