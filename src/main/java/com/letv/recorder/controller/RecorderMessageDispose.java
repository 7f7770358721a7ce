/*
 * Singleton that registers itself with the system timer when created and turns live-activity data
 * into PublishListener callbacks. initRecorderInfo stores the activity info and publisher and
 * reports the record flag (code 1005). isActivityValid maps activityState to whether pushing is
 * allowed (codes 1001, 1004, 1007). Each timer tick compares the remaining time with endTime to
 * warn at 30 and 5 minutes (1003) or to stop publishing once it has passed (1006). destroy
 * unregisters from the timer and clears the instance, so the next getInstance builds a new one.
 */
package com.letv.recorder.controller;

import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemTimerListener;
import com.letv.recorder.util.SystemTimerManager;

/**
 * 该类主要用来监听直播状态与系统时间事件
 */
public class RecorderMessageDispose implements SystemTimerListener {
	private RecorderInfo info; // 用来记录当前直播活动的信息
	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile RecorderMessageDispose dispose;
	private PublishListener publishListener;
	private LetvPublisher publisher;

	/**
	 * Ticks start reaching this object from the first getInstance call, before any info or
	 * publisher is set.
	 */
	private RecorderMessageDispose() {
		SystemTimerManager.getInstance().addListener(this);
	}

	public static RecorderMessageDispose getInstance() {
		if (dispose == null) {
			synchronized (RecorderMessageDispose.class) {
				if (dispose == null) {
					dispose = new RecorderMessageDispose();
				}
			}
		}
		return dispose;
	}
	/**
	 * 获取当前录制状态
	 */
	private boolean isNeedRecord() {
		// With no info yet this returns false and sends no callback.
		if (info != null)
			switch (info.needRecord) {
			case 1:
				if (publishListener != null)
					publishListener.onPublish(1005, "开启直播录制功能",true);
				return true;
			default:
				if (publishListener != null)
					publishListener.onPublish(1005, "未开启直播录制功能",false);
					return false;
			}
		else {
			return false;
		}
	}
	
	public synchronized void destroy() {
		SystemTimerManager.getInstance().removeListener(this);
		synchronized (dispose) {
			dispose = null;
		}
	}

	/**
	 * 初始化回调接口，如果没初始化，则该类内部不会回调任何函数
	 * 
	 * @param publishListener
	 */
	public void initPublishListener(PublishListener publishListener) {
		this.publishListener = publishListener;
	}

	public void initRecorderInfo(RecorderInfo info,LetvPublisher publisher) {
		this.info = info;
		isNeedRecord();
		// publisher is assigned last; onSystemTimer reads info only when publisher is non-null.
		this.publisher = publisher;
	}

	/**
	 * 返回值为是否可以推流 true为可以推流 false则不可推流,具体原因以PublishListener回调返回为准。<br>
	 * activityState:0 直播还没有开始 <br>
	 * activityState:1 正常状态 可以推流 <br>
	 * activityState:2 直播已经结束
	 */

	public boolean isActivityValid() {

		if (info != null) {
			switch (info.activityState) {
			case 0:
				if (publishListener != null)
					publishListener.onPublish(1001, "直播还没有开始");
				return false;
			case 1:
				return true;
			case 2:
				if (publishListener != null)
					publishListener.onPublish(1004, "直播已经结束");
				return false;
			default:
				break;
			}
		}
		// Reached for null info and for any activityState other than 0, 1 or 2.
		if (publishListener != null)
			publishListener.onPublish(1007, "直播状态请求失败");
		return false;
	}

	@Override
	public void onSystemTimer(long systemTime) {
		if (publisher != null && publisher.isRecording()) {
			// endTime is in seconds while systemTime is in milliseconds, hence the divide by 1000.
			// Ticks come every 5 s, so the 5 s window from 300 s left up to 305 s catches exactly one
			// tick; e.g. endTime 1000 and now 700 gives 1000-700-300 = 0.
			if (info.endTime > systemTime / 1000 && Math.floorDiv(info.endTime - systemTime / 1000 - 300, 5) == 0) {
				if (publishListener != null) {
					publishListener.onPublish(1003, "当前直播剩余5分钟", 300);
				}
			} else if (info.endTime > systemTime / 1000 && Math.floorDiv(info.endTime - systemTime / 1000 - 1800, 5) == 0) {
				if (publishListener != null) {
					publishListener.onPublish(1003, "当前直播剩余30分钟", 1800);
				}
			} else if (info.endTime <= systemTime / 1000) {
				LeLog.d("推流已经完成，自动关闭,推流结束时间:" + info.endTime+",当前统计时间:"+systemTime/1000);
				if (publisher != null) {
					publisher.stopPublish();
				}
				if (publishListener != null) {
					publishListener.onPublish(1006, "推流已经结束", info.endTime,systemTime/1000);
				}
			}
		}
	}
}
