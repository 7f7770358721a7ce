/*
 * Single-method callback registered through SystemTimerManager.addListener.
 */
package com.letv.recorder.util;

/**
 * 系统计时监听，每次计时前进后回调当前时间（毫秒）
 */
public interface SystemTimerListener {
	void onSystemTimer(long systemTime);
}
