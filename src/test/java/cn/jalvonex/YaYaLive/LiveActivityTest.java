/*
 * Robolectric tests for the live room that publishes a meeting's stream. Before each test there is
 * a fresh meeting server, fresh cameras and doctor1 signed in. open launches the room with the
 * meeting id, a name, a newly created streaming activity id and optional extension minutes. The
 * tests feed the recorder's timer chosen times to reach the warning and end points without
 * waiting, then check publishing state, on-screen messages and the screens started next. The
 * controller is kept so tearDown can destroy the activity before the server stops.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.controller.LetvPublisher;
import com.letv.recorder.controller.RecorderMessageDispose;

import java.util.HashMap;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    private MeetingServer server;
    private ActivityController<LiveActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
        Poll.freshCameras();
        App.signIn("doctor1", "123456");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * minutes may be null; when it is set, the room reports an extension on opening, as the second
     * test's toast shows.
     */
    private LiveActivity open(int meetingId, String minutes) throws Exception {
        Intent intent = new Intent(App.context(), LiveActivity.class)
                .putExtra("meetingid", String.valueOf(meetingId))
                .putExtra("meetingname", "会议" + meetingId)
                .putExtra("activityId", App.createActivity(meetingId))
                .putExtra("minutes", minutes);
        controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        LiveActivity live = controller.get();
        // Waits up to five seconds for the start button to become enabled, since every test clicks
        // it right after.
        assertTrue(Poll.until(() -> live.findViewById(R.id.live_start).isEnabled(), 5000));
        return live;
    }

    private static String text(LiveActivity live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    @Test
    public void theLiveRoomPublishesOffersAnExtensionAndStopsOnBack() throws Exception {
        LiveActivity live = open(1, null);
        LetvPublisher publisher = LetvPublisher.getInstance();
        live.findViewById(R.id.live_start).performClick();
        assertTrue(publisher.isRecording());
        assertEquals("停止直播", text(live, R.id.live_start));
        RtmpPublisher ingest = ReflectionHelpers.getField(publisher, "rtmpPublisher");
        // Audio bytes reaching the ingest show that data flows, not just that the recording flag
        // is set.
        assertTrue(Poll.until(() -> ingest.getAudioBytes() > 0, 3000));
        // The publish URL ends in the streaming activity id that was passed in the intent.
        assertTrue(ingest.getUrl().endsWith("/live/" + live.getIntent().getStringExtra("activityId")));
        live.findViewById(R.id.live_switch_camera).performClick();
        assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());

        RecorderInfo info = ReflectionHelpers.getField(live, "recorderInfo");
        // endTime is in seconds and the timer takes milliseconds, so endTime minus 300, times
        // 1000, is the five-minute mark.
        RecorderMessageDispose.getInstance().onSystemTimer((info.endTime - 300) * 1000);
        assertTrue(Poll.until(() -> "当前直播剩余5分钟".equals(text(live, R.id.live_message)), 2000));
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Confirming the warning popup opens the extension screen for the same meeting.
        popup.getContentView().findViewById(R.id.popup_tv_confirm).performClick();
        Intent extend = App.nextStarted();
        assertEquals(IncreaseMeetingtimeActivity.class.getName(), extend.getComponent().getClassName());
        assertEquals("1", extend.getStringExtra("meetingid"));

        live.findViewById(R.id.live_back).performClick();
        // Back stops publishing and closes the room.
        assertFalse(publisher.isRecording());
        assertTrue(live.isFinishing());
    }

    @Test
    public void theEndTimeStopsPublishingAndAnExtensionMovesIt() throws Exception {
        LiveActivity live = open(1, "10");
        assertEquals("会议已延长10分钟", ShadowToast.getTextOfLatestToast());
        live.findViewById(R.id.live_start).performClick();
        RecorderInfo info = ReflectionHelpers.getField(live, "recorderInfo");
        // info is the object the room keeps; the poll below reads the new end through this same
        // reference, so the room must update it in place.
        long end = info.endTime;

        // Extended on the server, the live room comes back with the new end time.
        HashMap<String, String> delay = new HashMap<>();
        delay.put("jsessionid", App.pref("sessionid"));
        delay.put("meetingid", "1");
        delay.put("paycredit", "10");
        // The new end is 600 s after the old one, written in the date format the server takes.
        delay.put("endtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((end + 600) * 1000));
        App.post(System.getProperty("yaya.http") + "/meetlive!delayMeetingLiveTime", delay);
        // The extension arrives as a new intent to the running room, not as a fresh launch.
        controller.newIntent(new Intent(App.context(), LiveActivity.class).putExtra("minutes", "10"));
        assertTrue(Poll.until(() -> info.endTime == end + 600, 3000));

        // A tick at exactly the new end stops publishing and resets the button text.
        RecorderMessageDispose.getInstance().onSystemTimer((end + 600) * 1000);
        assertTrue(Poll.until(() -> "推流已经结束".equals(text(live, R.id.live_message)), 2000));
        assertFalse(LetvPublisher.getInstance().isRecording());
        assertEquals("开始直播", text(live, R.id.live_start));
    }

    @Test
    public void aMeetingThatHasNotStartedIsNotPublished() throws Exception {
        // Meeting 2 has not started, so clicking start only shows a message.
        LiveActivity live = open(2, null);
        live.findViewById(R.id.live_start).performClick();
        assertFalse(LetvPublisher.getInstance().isRecording());
        assertEquals("直播还没有开始", text(live, R.id.live_message));
    }
}
