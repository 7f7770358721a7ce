/*
 * Shares one opened camera across the process and delays its real close so that a quick reopen can
 * reuse it. open locks the camera, and only one lock may be held at a time. release unlocks it,
 * stops preview and starts a grace period, after which a message on a background handler thread
 * closes the camera unless open ran in between. All of this state is guarded by this object's
 * monitor, which CameraHandler also takes before it checks lockCount.
 */
package com.camera.holder;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

public final class CameraHolder {
    /**
     * Grace period in milliseconds between release and the actual close.
     */
    private static final long KEEP_MILLIS = 1000;
    private static CameraHolder instance;
    private Camera camera;
    private Camera.Parameters parameters;
    private final Handler handler;
    /**
     * Earliest wall-clock time, in milliseconds, at which the camera may really close; 0 means no
     * grace period is pending.
     */
    private long lastReleaseTime = 0;
    int lockCount = 0;
    private int cameraId = -1;
    private int cameraCount;
    private Camera.CameraInfo[] cameraInfos;

    private CameraHolder() {
        HandlerThread handlerThread = new HandlerThread("CameraHolder");
        handlerThread.start();
        this.handler = new CameraHandler(this, handlerThread.getLooper());

        this.cameraCount = Camera.getNumberOfCameras();
        this.cameraInfos = new Camera.CameraInfo[this.cameraCount];
        for (int i = 0; i < this.cameraCount; i++) {
            this.cameraInfos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, this.cameraInfos[i]);
        }
    }

    public static synchronized CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    /**
     * Called from release and again from the handler. Example: a release at 5000 sets the deadline
     * to 6000, so the first call posts message 1 delayed by 1000 ms, and the handler's call at
     * 6000 or later closes the camera.
     */
    final synchronized void scheduleRelease() {
        Checks.require(this.lockCount == 0);
        Checks.require(this.camera != null);
        long now = System.currentTimeMillis();
        if (now < this.lastReleaseTime) {
            this.handler.sendEmptyMessageDelayed(1, this.lastReleaseTime - now);
        } else {
            this.camera.release();
            this.camera = null;
            this.cameraId = -1;
        }
    }

    public final synchronized Camera open(int id) throws CameraOpenException {
        Checks.require(this.lockCount == 0);
        // A different id closes the old camera at once instead of reconnecting to it.
        if ((this.camera != null) && (this.cameraId != id)) {
            this.camera.release();
            this.camera = null;
            this.cameraId = -1;
        }
        if (this.camera == null) {
            try {
                this.camera = Camera.open(id);
                this.cameraId = id;
            } catch (RuntimeException e) {
                throw new CameraOpenException(e);
            }
            if (this.camera == null) {
                return null;
            }
            this.parameters = this.camera.getParameters();
        } else {
            // The same id is still open, so reconnect to it and restore the parameters saved at
            // the first open. A runtime failure returns null without taking the lock.
            try {
                this.camera.reconnect();
            } catch (IOException e) {
                throw new CameraOpenException(e);
            } catch (RuntimeException e) {
                return null;
            }
            this.camera.setParameters(this.parameters);
        }
        this.lockCount += 1;
        // Cancels any pending delayed close so the handler cannot release the camera that is now
        // in use.
        this.handler.removeMessages(1);
        this.lastReleaseTime = 0L;
        return this.camera;
    }

    /**
     * Must pair with a successful open. Preview is stopped before the release is scheduled. The
     * camera is kept open for KEEP_MILLIS, so a quick reopen of the same id reconnects to it.
     */
    public final synchronized void release() {
        Checks.require(this.lockCount == 1);
        this.lockCount -= 1;
        this.camera.stopPreview();
        this.lastReleaseTime = System.currentTimeMillis() + KEEP_MILLIS;
        scheduleRelease();
    }
}
