package com.letv.recorder.callback;

/**
 * 推流状态回调：code 为状态码，msg 为说明，obj 为附加数据
 */
public interface PublishListener {
	void onPublish(int code, String msg, Object... obj);
}
