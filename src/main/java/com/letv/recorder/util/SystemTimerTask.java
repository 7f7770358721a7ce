/*
 * TimerTask that, on each run, advances the manager's clock by 5000 ms and passes the new time to
 * every registered listener while holding the listener list's lock.
 */
package com.letv.recorder.util;

import java.util.TimerTask;

/**
 *系统计时任务，每次执行时间前进5秒并通知所有监听者
 *
 */
final class SystemTimerTask extends TimerTask {
	final SystemTimerManager manager;

	SystemTimerTask(SystemTimerManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.setTime(manager.getTime() + 5000);
		synchronized (manager.listeners) {
			for (SystemTimerListener listener : manager.listeners) {
				listener.onSystemTimer(manager.getTime());
			}
		}
	}

}
