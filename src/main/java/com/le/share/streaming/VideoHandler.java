package com.le.share.streaming;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on a CameraStreamer's video thread.
 */
final class VideoHandler extends Handler {
    VideoHandler(Looper looper) {
        super(looper);
    }
}
