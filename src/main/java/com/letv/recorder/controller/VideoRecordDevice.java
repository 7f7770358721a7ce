/*
 * Adapts a MediaDevices instance to the RecordDevices contract; almost every method forwards to
 * it, so camera, flash, focus, filters and start/stop/release are all handled there. It also acts
 * as an Observer, turning an integer flag in a Bundle into flash or camera-switch calls.
 * bindingGLView wires a CameraSurfaceView's GL view and the surface view into MediaDevices and
 * links the view back to this device. Camera parameter reads and writes lock both this object and
 * CameraParams.class.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.le.video.camcorder.CameraGLView;
import com.letv.media.MediaDevices;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;

import java.util.Observable;
import java.util.Observer;

public class VideoRecordDevice extends RecordDevices implements Observer {

    /**
     * Created in the constructor and never reassigned here, so all delegation goes to one device.
     */
    private MediaDevices mediaDevices;
    /**
     * Null until bindingGLView runs, so getGlView returns null before then.
     */
    private CameraGLView glView;

    public VideoRecordDevice(Context context, CameraParams cameraParams, RecorderContext recorderContext) {
        mediaDevices = new MediaDevices(context, cameraParams, recorderContext);
    }

    Camera getCamera() {
        return mediaDevices.getCamera();
    }

    synchronized CameraParams getCameraParams() {
        // The class-wide lock also serializes with any other code that locks CameraParams.class,
        // not just with this instance.
        synchronized (CameraParams.class) {
            return mediaDevices.getCameraParams();
        }
    }

    CameraGLView getGlView() {
        return glView;
    }

    @Override
    public boolean isRecording() {
        return mediaDevices.isRecording();
    }

    void onPause() {
        mediaDevices.onPause();
    }

    void onResume() {
        mediaDevices.onResume();
    }

    @Override
    public void release() {
        mediaDevices.release();
    }

    @Override
    public void reset() {
    }

    synchronized void setCameraParams(CameraParams cameraParams) {
        synchronized (CameraParams.class) {
            mediaDevices.setCameraParams(cameraParams);
        }
    }

    public void setFilterModel(int model) {
        mediaDevices.setFilterModel(model);
    }

    public int setFlashFlag(boolean flashMode) {
        return mediaDevices.setFlashFlag(flashMode);
    }

    boolean setFocus(MotionEvent event) {
        return mediaDevices.setFocus(event);
    }

    public void setFocusView(View mFocusImageView) {
        mediaDevices.setFocusView(mFocusImageView);
    }

    void setPublishListener(Publisher.RecorderDeviceListener listener) {
        mediaDevices.setPublishListener(listener);
    }

    public void setSurfaceCreatedListener(ISurfaceCreatedListener onSurfaceCreatedListener) {
        mediaDevices.setSurfaceCreatedListener(onSurfaceCreatedListener);
    }

    @Override
    public boolean start() {
        return mediaDevices.start();
    }

    @Override
    public void stop() {
        mediaDevices.stop();
    }

    public boolean switchCamera(int cameraId) {
        return mediaDevices.switchCamera(cameraId);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // arg1 must be a Bundle or this throws ClassCastException; a missing "flag" key reads as 0
        // and matches no branch.
        int flag = ((Bundle) arg1).getInt("flag");
        // 3: 关闭闪光灯, 2: 打开闪光灯
        if (3 == flag) {
            setFlashFlag(false);
        } else if (2 == flag) {
            setFlashFlag(true);
        }
        // 6、7: 切换摄像头
        if (6 == flag) {
            // Flag 6 passes camera id 0 and flag 7 passes id 1; the return value of switchCamera
            // is dropped.
            switchCamera(0);
        } else if (7 == flag) {
            switchCamera(1);
        }
    }

    /**
     * The GL view must be set before the surface view, and the back-reference on surfaceView is
     * set last, so glView is non-null before any call back into this device.
     */
    public void bindingGLView(CameraSurfaceView surfaceView) {
        glView = surfaceView.getGlView();
        mediaDevices.setGlView(glView);
        mediaDevices.setSurfaceView(surfaceView);
        surfaceView.setVideoRecordDevice(this);
    }
}
