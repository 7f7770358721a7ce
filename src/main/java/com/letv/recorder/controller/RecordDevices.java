/*
 * Abstract lifecycle contract for a recording device, with no shared state.
 */
package com.letv.recorder.controller;

/**
 * 录制设备的基本操作
 */
public abstract class RecordDevices {
	public abstract boolean start();

	public abstract void stop();

	public abstract boolean isRecording();

	public abstract void release();

	public abstract void reset();
}
