/*
 * Plain mutable holder; MediaDevices reads cameraId and switchCamera rewrites it.
 */
package com.letv.recorder.bean;

/**
 * 视频设备打开摄像头时使用的摄像头id与预览尺寸
 */
public class CameraParams {
	public int cameraId = 0;
	public int width = 640;
	public int height = 480;
}
