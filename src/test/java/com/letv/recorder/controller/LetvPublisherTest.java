/*
 * Tests the LetvPublisher singleton with a CameraSurfaceView as the activity's content and a
 * listener that records every onPublish code. start() builds a RecorderInfo with the given
 * activity state, recording on and an end time one hour ahead, initialises the publisher with an
 * RTMP URL and binds the view. With state 1, publish records, audio reaches the RtmpPublisher,
 * code 1005 is sent, and once the shared timer passes the end time, code 1006 is sent and
 * recording stops. With state 0, publish is refused with code 1001. tearDown releases the
 * singleton after each test.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.SystemTimerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class LetvPublisherTest {
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final PublishListener listener = new PublishListener() {
        @Override
        public void onPublish(int code, String msg, Object... obj) {
            codes.add(code);
        }
    };
    private Activity activity;
    private CameraSurfaceView surfaceView;
    private LetvPublisher publisher;

    @Before
    public void setUp() {
        Poll.freshCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        surfaceView = new CameraSurfaceView(activity);
        activity.setContentView(surfaceView);
        publisher = LetvPublisher.getInstance();
    }

    @After
    public void tearDown() {
        publisher.release();
    }

    private RecorderInfo start(int activityState) {
        RecorderInfo info = new RecorderInfo();
        info.activityState = activityState;
        info.needRecord = 1;
        // endTime is in seconds, like the timer value divided by 1000 below.
        info.endTime = System.currentTimeMillis() / 1000 + 3600;
        publisher.initPublisher(activity, info, "rtmp://localhost/live/A1", listener);
        publisher.getVideoRecordDevice().bindingGLView(surfaceView);
        return info;
    }

    @Test
    public void publishOpensTheCameraSendsAudioAndStopsAtTheEndTime() {
        RecorderInfo info = start(1);

        assertTrue(publisher.publish());
        assertTrue(publisher.getVideoRecordDevice().isRecording());
        // The private RtmpPublisher is read to check that audio bytes actually reached it.
        RtmpPublisher ingest = ReflectionHelpers.getField(publisher, "rtmpPublisher");
        assertTrue(Poll.until(() -> ingest.getAudioBytes() > 0, 2000));
        assertTrue(codes.contains(1005));

        // The next 5 s tick of the shared timer reaches the end time.
        info.endTime = SystemTimerManager.getInstance().getTime() / 1000 + 5;
        // The 7 s wait covers one 5 s tick of the timer plus some margin.
        assertTrue(Poll.until(() -> codes.contains(1006), 7000));
        assertFalse(publisher.isRecording());
        assertFalse(publisher.getVideoRecordDevice().isRecording());
    }

    @Test
    public void publishIsRefusedBeforeTheActivityStarts() {
        start(0);

        assertFalse(publisher.publish());
        // A refused publish sends code 1001 and does not start the recording device.
        assertTrue(codes.contains(1001));
        assertFalse(publisher.getVideoRecordDevice().isRecording());
    }
}
