/*
 * Abstract publisher contract; the nested listener is how a video device reports camera events
 * back, as LetvPublisher uses it.
 */
package com.letv.recorder.controller;

import android.hardware.Camera;

/**
 * 推流器：开始、停止推流与推流状态
 */
public abstract class Publisher {
	/**
	 * 视频设备把摄像头事件告诉推流器
	 */
	public interface RecorderDeviceListener {
		void onCameraOpened(Camera camera);

		void onCameraError(String message);
	}

	public abstract boolean publish();

	public abstract void stopPublish();

	public abstract boolean isRecording();
}
