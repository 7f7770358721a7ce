/*
 * Wraps one CameraGLView that fills the frame and forwards touch-downs to the bound
 * VideoRecordDevice for focusing; the package-private getter and setter are where the device is
 * wired in.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.le.video.camcorder.CameraGLView;

/**
 * 放在布局里的摄像头预览：内含一个 CameraGLView，触摸时让绑定的视频设备对焦
 */
public class CameraSurfaceView extends FrameLayout {
	private final CameraGLView glView;
	private VideoRecordDevice videoRecordDevice;

	public CameraSurfaceView(Context context) {
		this(context, null);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		glView = new CameraGLView(context);
		addView(glView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	CameraGLView getGlView() {
		return glView;
	}

	void setVideoRecordDevice(VideoRecordDevice videoRecordDevice) {
		this.videoRecordDevice = videoRecordDevice;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN with a device bound is handled here, returning setFocus's result; when
		// that is false, Android delivers no further events of that gesture to this view.
		if (videoRecordDevice != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			return videoRecordDevice.setFocus(event);
		}
		return super.onTouchEvent(event);
	}
}
