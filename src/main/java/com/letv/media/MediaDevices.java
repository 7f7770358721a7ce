/*
 * Opens one camera through the CameraHolder singleton, configures it with CameraPreviewSetup,
 * hands it to the attached CameraGLView and reports the outcome to a
 * Publisher.RecorderDeviceListener. The camera field is the shared state: start sets it, stop
 * clears it, and flash, focus and isRecording all depend on it being non-null. Views and listeners
 * are injected through setters. glView must be set before start, or the preview never receives the
 * camera. start, stop and switchCamera are synchronized on this instance, while the flash and
 * focus calls are not.
 */
package com.letv.media;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.camera.holder.CameraHolder;
import com.camera.holder.CameraOpenException;
import com.camera.holder.CameraPreviewSetup;
import com.le.video.camcorder.CameraGLView;
import com.le.video.camcorder.FilterType;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;

import java.util.Collections;
import java.util.List;

/**
 * 视频设备的实际实现：通过 CameraHolder 打开摄像头，用 CameraPreviewSetup 配置，再交给 GL 预览视图显示
 */
public class MediaDevices {
	/**
	 * Half the side of the square focus area, in camera focus units where the whole frame spans
	 * -1000 to 1000, so the 200-unit square covers a tenth of each axis.
	 */
	private static final int FOCUS_AREA_HALF = 100;
	private final Context context;
	private CameraParams cameraParams;
	private Camera camera;
	private CameraGLView glView;
	private CameraSurfaceView surfaceView;
	private View focusView;
	private Publisher.RecorderDeviceListener deviceListener;
	/**
	 * Called from the forwarding listener that setGlView installs, so it may be set before or
	 * after the GL view.
	 */
	private ISurfaceCreatedListener surfaceCreatedListener;

	/**
	 * 控制命令经 RecorderContext 交给 VideoRecordDevice，再转到这里
	 */
	public MediaDevices(Context context, CameraParams cameraParams, RecorderContext recorderContext) {
		this.context = context;
		this.cameraParams = cameraParams;
	}

	public Camera getCamera() {
		return camera;
	}

	public CameraParams getCameraParams() {
		return cameraParams;
	}

	public void setCameraParams(CameraParams cameraParams) {
		this.cameraParams = cameraParams;
	}

	public boolean isRecording() {
		// True whenever a camera is open, whether or not anything is being pushed.
		return camera != null;
	}

	public void setGlView(CameraGLView glView) {
		this.glView = glView;
		// The GL view gets a fixed forwarding listener that reads the field at callback time, so a
		// later setSurfaceCreatedListener still takes effect; glView must be non-null here.
		glView.setSurfaceCreatedListener(new ISurfaceCreatedListener() {
			@Override
			public void onSurfaceCreated() {
				if (surfaceCreatedListener != null) {
					surfaceCreatedListener.onSurfaceCreated();
				}
			}
		});
	}

	public void setSurfaceView(CameraSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
		this.surfaceCreatedListener = listener;
	}

	public void setPublishListener(Publisher.RecorderDeviceListener listener) {
		this.deviceListener = listener;
	}

	public void setFocusView(View focusView) {
		this.focusView = focusView;
	}

	/**
	 * 打开参数里的摄像头并开始预览；已打开时直接返回 true
	 */
	public synchronized boolean start() {
		if (camera != null) {
			return true;
		}
		int cameraId = cameraParams.cameraId;
		try {
			// A thrown CameraOpenException is only logged, and camera stays null, so both a throw
			// and a null return reach the failure branch below.
			camera = CameraHolder.getInstance().open(cameraId);
		} catch (CameraOpenException e) {
			LeLog.e("摄像头打开失败", e);
		}
		if (camera == null) {
			if (deviceListener != null) {
				deviceListener.onCameraError("摄像头打开失败");
			}
			return false;
		}
		CameraPreviewSetup.getInstance().configure(context, camera, cameraId);
		if (glView != null) {
			glView.setCamera(camera);
		}
		if (deviceListener != null) {
			// The listener receives the opened camera only after it is configured and attached to
			// the GL view.
			deviceListener.onCameraOpened(camera);
		}
		return true;
	}

	public synchronized void stop() {
		if (camera != null) {
			if (glView != null) {
				// The GL view is detached first so it stops using the camera before the holder
				// releases it.
				glView.setCamera(null);
			}
			CameraHolder.getInstance().release();
			camera = null;
		}
	}

	public void release() {
		stop();
		if (glView != null) {
			glView.release();
		}
	}

	public void onPause() {
		if (glView != null) {
			glView.onPause();
		}
	}

	public void onResume() {
		if (glView != null) {
			glView.onResume();
		}
	}

	/**
	 * cameraId：0 后置，1 前置。正在预览时换到新摄像头继续预览
	 */
	public synchronized boolean switchCamera(int cameraId) {
		if (cameraId == cameraParams.cameraId) {
			return true;
		}
		// Example: with camera 0 open, switchCamera(1) stops, stores 1 and returns start()'s
		// result; with nothing open it only stores 1 and returns true. If the new camera fails to
		// open, the id stays 1 and no camera is open.
		boolean open = camera != null;
		stop();
		cameraParams.cameraId = cameraId;
		return !open || start();
	}

	/**
	 * 返回 0 表示已设置，-1 表示摄像头未打开或不支持闪光灯
	 */
	public int setFlashFlag(boolean flashMode) {
		if (camera == null) {
			return -1;
		}
		Camera.Parameters parameters = camera.getParameters();
		String mode = flashMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = parameters.getSupportedFlashModes();
		// Torch mode is used for on; a device without flash reports null modes, and in that case
		// nothing is changed and -1 is returned.
		if (modes == null || !modes.contains(mode)) {
			return -1;
		}
		parameters.setFlashMode(mode);
		camera.setParameters(parameters);
		return 0;
	}

	public void setFilterModel(int model) {
		if (glView != null) {
			// model must be a valid FilterType ordinal, otherwise values()[model] throws
			// ArrayIndexOutOfBoundsException.
			glView.setFilter(FilterType.values()[model]);
		}
	}

	/**
	 * 以触摸点为中心对焦，显示对焦框直到对焦结束
	 */
	public boolean setFocus(MotionEvent event) {
		if (camera == null || surfaceView == null) {
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Devices without focus areas still run autoFocus below, just without a metering area.
		if (parameters.getMaxNumFocusAreas() > 0) {
			int x = toFocusCoordinate(event.getX(), surfaceView.getWidth());
			int y = toFocusCoordinate(event.getY(), surfaceView.getHeight());
			Rect area = new Rect(x - FOCUS_AREA_HALF, y - FOCUS_AREA_HALF, x + FOCUS_AREA_HALF, y + FOCUS_AREA_HALF);
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			camera.setParameters(parameters);
		}
		if (focusView != null) {
			// Centres the focus view on the touch point by subtracting half its size.
			focusView.setX(event.getX() - focusView.getWidth() / 2f);
			focusView.setY(event.getY() - focusView.getHeight() / 2f);
			focusView.setVisibility(View.VISIBLE);
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (focusView != null) {
					focusView.setVisibility(View.INVISIBLE);
				}
			}
		});
		return true;
	}

	/**
	 * 视图坐标换成摄像头对焦坐标（-1000 到 1000），对焦区域不超出边界
	 */
	private static int toFocusCoordinate(float position, int size) {
		// Maps 0..size linearly onto -1000..1000, then clamps to ±900 so the ±100 square stays in
		// bounds. Example: x = 30 on a 600-wide view gives 30/600*2000-1000 = -900; x = 0 gives
		// -1000, clamped to -900; a zero size gives the centre, 0.
		int value = size > 0 ? (int) (position / size * 2000 - 1000) : 0;
		return Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, value));
	}
}
