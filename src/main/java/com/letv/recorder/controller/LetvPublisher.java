/*
 * Keeps one shared publisher whose state initPublisher rebuilds each time: a fresh RecorderContext
 * and VideoRecordDevice, wired so control flags reach the device and camera events come back
 * through deviceListener. publish checks the activity with RecorderMessageDispose, starts the
 * device, then builds a StreamSession around the camera that deviceListener captured. The
 * recording flag guards publish and stopPublish, so repeated calls do nothing. initPublisher must
 * run before publish, since publish uses videoRecordDevice without a null check.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.hardware.Camera;

import com.le.share.streaming.StreamBuilder;
import com.le.share.streaming.StreamSession;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;

import java.io.IOException;

/**
 * 乐视云直播活动的推流器（单例）：摄像头经 VideoRecordDevice 打开，音视频经 StreamBuilder 建立的 RTMP
 * 会话推到活动的推流地址；活动状态与结束时间由 RecorderMessageDispose 判断
 */
public class LetvPublisher extends Publisher {
	private static LetvPublisher instance;
	private Context context;
	private String pushUrl;
	private RecorderContext recorderContext;
	private VideoRecordDevice videoRecordDevice;
	private Camera camera;
	private StreamSession session;
	private RtmpPublisher rtmpPublisher;
	/**
	 * Volatile so the unsynchronized isRecording sees the value written under the lock.
	 */
	private volatile boolean recording = false;

	private final RecorderDeviceListener deviceListener = new RecorderDeviceListener() {
		@Override
		public void onCameraOpened(Camera openedCamera) {
			// Stored so publish can hand this camera to StreamBuilder.
			camera = openedCamera;
		}

		@Override
		public void onCameraError(String message) {
			LeLog.w(message);
			stopPublish();
		}
	};

	private LetvPublisher() {
	}

	public static synchronized LetvPublisher getInstance() {
		if (instance == null) {
			instance = new LetvPublisher();
		}
		return instance;
	}

	/**
	 * 为一个活动准备推流：context 须是显示预览的 Activity，pushUrl 为活动的推流地址
	 */
	public void initPublisher(Context context, RecorderInfo info, String pushUrl, PublishListener listener) {
		this.context = context;
		this.pushUrl = pushUrl;
		recorderContext = new RecorderContext();
		videoRecordDevice = new VideoRecordDevice(context, new CameraParams(), recorderContext);
		videoRecordDevice.setPublishListener(deviceListener);
		recorderContext.addObserver(videoRecordDevice);
		RecorderMessageDispose dispose = RecorderMessageDispose.getInstance();
		dispose.initPublishListener(listener);
		dispose.initRecorderInfo(info, this);
	}

	public VideoRecordDevice getVideoRecordDevice() {
		return videoRecordDevice;
	}

	public RecorderContext getRecorderContext() {
		return recorderContext;
	}

	/**
	 * 活动可推流时打开摄像头并开始推流；失败原因经 PublishListener 回调或写入日志
	 */
	@Override
	public synchronized boolean publish() {
		if (recording) {
			return true;
		}
		// Short-circuits, so the camera is opened only once the activity is valid.
		if (!RecorderMessageDispose.getInstance().isActivityValid() || !videoRecordDevice.start()) {
			return false;
		}
		rtmpPublisher = new RtmpPublisher(pushUrl);
		// The session is built with whatever camera deviceListener last received.
		session = StreamBuilder.getInstance().setContext(context).setCamera(camera).setPublisher(rtmpPublisher)
				.useRtmpAudio().useRtmpVideo().build();
		session.getVideoStream().setCameraController(videoRecordDevice.getGlView());
		try {
			session.start();
		} catch (IOException e) {
			LeLog.e("推流启动失败", e);
			// On a failed session start the camera is closed again and recording stays false, so
			// publish can be retried.
			videoRecordDevice.stop();
			return false;
		}
		recording = true;
		return true;
	}

	@Override
	public synchronized void stopPublish() {
		if (!recording) {
			return;
		}
		// session and videoRecordDevice are set here, since recording only becomes true after
		// publish built both.
		recording = false;
		session.stop();
		videoRecordDevice.stop();
	}

	@Override
	public boolean isRecording() {
		return recording;
	}

	/**
	 * 停止推流并释放设备与状态监听，之后需重新 initPublisher
	 */
	public void release() {
		stopPublish();
		if (videoRecordDevice != null) {
			videoRecordDevice.release();
		}
		RecorderMessageDispose.getInstance().destroy();
	}
}
