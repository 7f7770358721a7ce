package com.le.share.streaming;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a CameraStreamer shows its preview on when it has no camera controller.
 */
public class PreviewSurface extends SurfaceView {
    public PreviewSurface(Context context) {
        super(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
