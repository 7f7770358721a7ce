/*
 * Checks, under Robolectric, which numbered messages RecorderMessageDispose passes to the
 * publisher's callback for a given RecorderInfo. Each test calls init. It fills a new RecorderInfo
 * and initialises the shared LetvPublisher singleton with it and with a callback that appends
 * "code message [first extra]" to messages. It then binds a CameraSurfaceView to the video device
 * and hands back the RecorderMessageDispose singleton, and the assertions read the list. Cameras
 * are reset before each test and the publisher is released after it.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.letv.recorder.bean.RecorderInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class RecorderMessageDisposeTest {
    /**
     * Filled by the callback given in init; a test that calls init several times sees the messages
     * of every call, in order.
     */
    private final List<String> messages = new ArrayList<>();
    private Activity activity;
    private LetvPublisher publisher;
    private RecorderInfo info;

    @Before
    public void setUp() {
        Poll.freshCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        publisher = LetvPublisher.getInstance();
    }

    @After
    public void tearDown() {
        publisher.release();
    }

    /**
     * endTime is in seconds: the timer test multiplies it by 1000 for the millisecond times it
     * passes to onSystemTimer, so 100000 s ends at 100,000,000 ms.
     */
    private RecorderMessageDispose init(int activityState, int needRecord) {
        info = new RecorderInfo();
        info.activityState = activityState;
        info.needRecord = needRecord;
        info.endTime = 100000;
        publisher.initPublisher(activity, info, "rtmp://localhost/live/A1",
                (code, msg, obj) -> messages.add(code + " " + msg + (obj.length > 0 ? " " + obj[0] : "")));
        CameraSurfaceView view = new CameraSurfaceView(activity);
        publisher.getVideoRecordDevice().bindingGLView(view);
        // Every init reconfigures this same instance, so the first test can check several states
        // in a row.
        return RecorderMessageDispose.getInstance();
    }

    @Test
    public void activityStateDecidesWhetherToPublish() {
        assertTrue(init(1, 0).isActivityValid());
        assertEquals("1005 未开启直播录制功能 false", messages.get(0));
        messages.clear();
        // With needRecord 1, each init first reports 1005 with true; state 0 then adds 1001, state
        // 2 adds 1004, and 9 adds 1007, as the list below shows.
        assertFalse(init(0, 1).isActivityValid());
        assertFalse(init(2, 1).isActivityValid());
        assertFalse(init(9, 1).isActivityValid());
        // A null info adds only 1007, with no 1005 before it.
        RecorderMessageDispose.getInstance().initRecorderInfo(null, publisher);
        assertFalse(RecorderMessageDispose.getInstance().isActivityValid());
        assertEquals(List.of("1005 开启直播录制功能 true", "1001 直播还没有开始", "1005 开启直播录制功能 true",
                "1004 直播已经结束", "1005 开启直播录制功能 true", "1007 直播状态请求失败", "1007 直播状态请求失败"), messages);
    }

    @Test
    public void warnsAtThirtyAndFiveMinutesLeftAndStopsAtTheEnd() {
        RecorderMessageDispose dispose = init(1, 1);
        // The size of 1 counts only the 1005 left by init.
        dispose.onSystemTimer((info.endTime - 1800) * 1000);
        assertTrue("nothing is told while not publishing", messages.size() == 1);
        assertTrue(publisher.publish());

        // Every 5 s tick of the last half hour, as SystemTimerTask gives them: each warning once.
        for (long time = (info.endTime - 1812) * 1000 + 300; time < info.endTime * 1000; time += 5000) {
            dispose.onSystemTimer(time);
        }
        // The ticks leave 1811.7 s, 1806.7 s, 1801.7 s, 1796.7 s and so on, so none falls exactly
        // on 1800 or 300. Each warning still comes once and carries the threshold as its extra,
        // not the tick's own remainder.
        assertEquals(List.of("1003 当前直播剩余30分钟 1800", "1003 当前直播剩余5分钟 300"), messages.subList(1, messages.size()));
        // The last tick leaves 1.7 s, so publishing goes on until a tick passes the end.
        assertTrue(publisher.isRecording());

        // Two seconds past the end, publishing stops and 1006 carries endTime as its extra.
        dispose.onSystemTimer((info.endTime + 2) * 1000);
        assertFalse(publisher.isRecording());
        assertEquals("1006 推流已经结束 100000", messages.get(messages.size() - 1));
    }
}
