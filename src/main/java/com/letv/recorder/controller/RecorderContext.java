package com.letv.recorder.controller;

import android.os.Bundle;

import java.util.Observable;

/**
 * 把控制命令以带 int "flag" 的 Bundle 交给观察者（视频设备）：2 打开闪光灯，3 关闭闪光灯，6 后置摄像头，7 前置摄像头
 */
public class RecorderContext extends Observable {
	public void sendFlag(int flag) {
		Bundle bundle = new Bundle();
		bundle.putInt("flag", flag);
		setChanged();
		notifyObservers(bundle);
	}
}
