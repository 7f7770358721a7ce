/*
 * Runs on the holder's background thread and handles message 1, the delayed close check, under the
 * holder's lock, acting only if the camera is not locked by an open.
 */
package com.camera.holder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CameraHandler extends Handler {
    private CameraHolder holder;

    CameraHandler(CameraHolder cameraHolder, Looper looper) {
        super(looper);
        this.holder = cameraHolder;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                synchronized (holder) {
                    if (holder.lockCount == 0)
                        holder.scheduleRelease();
                }
        }
    }
}
