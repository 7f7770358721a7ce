package com.letv.recorder.bean;

/**
 * 直播活动信息：needRecord 为1时开启录制；activityState 0 未开始、1 可推流、2 已结束；endTime 为结束时间（秒）
 */
public class RecorderInfo {
	public int needRecord;
	public int activityState;
	public long endTime;
}
