/*
 * Shares one daemon Timer among all listeners, and the listeners list doubles as the lock for
 * creating and cancelling it. time is a separate volatile value that setTime can overwrite at any
 * point.
 */
package com.letv.recorder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 系统计时管理：每次计时器启动时时间从当前时钟开始，有监听者时每5秒运行一次 SystemTimerTask，没有监听者时停止计时器
 */
public class SystemTimerManager {
	private static volatile SystemTimerManager instance;
	final List<SystemTimerListener> listeners = new ArrayList<SystemTimerListener>();
	private volatile long time = System.currentTimeMillis();
	private Timer timer;

	private SystemTimerManager() {
	}

	public static SystemTimerManager getInstance() {
		if (instance == null) {
			// Double-checked locking; the volatile instance field makes the published object fully
			// visible to other threads.
			synchronized (SystemTimerManager.class) {
				if (instance == null) {
					instance = new SystemTimerManager();
				}
			}
		}
		return instance;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void addListener(SystemTimerListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			if (timer == null) {
				// time resets to the wall clock only when a new timer is created, not for every
				// added listener.
				time = System.currentTimeMillis();
				timer = new Timer("SystemTimer", true);
				// First run 5000 ms after scheduling, then every 5000 ms; the daemon thread does
				// not keep the process alive.
				timer.schedule(new SystemTimerTask(this), 5000, 5000);
			}
		}
	}

	public void removeListener(SystemTimerListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			// A cancelled Timer cannot be reused, so the field is nulled and the next addListener
			// builds a new one.
			if (listeners.isEmpty() && timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
}
