package com.letv.recorder.callback;

/**
 * 摄像头预览的 Surface 准备好时回调
 */
public interface ISurfaceCreatedListener {
	void onSurfaceCreated();
}
