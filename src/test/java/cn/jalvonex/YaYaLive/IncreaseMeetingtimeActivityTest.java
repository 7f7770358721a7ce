/*
 * Robolectric tests for the screen that buys extra live time for a meeting with credits, run
 * against a local meeting server started before each test and stopped after it. Each test signs
 * in, opens the screen with a meeting id, types minutes, checks the shown price, and follows the
 * confirm button to the live room, the credit top-up screen or an error toast. Server state such
 * as the credit balance and the meeting end time is read back through ask, so the checks see what
 * the server recorded and not only what the screen shows.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.HashMap;

import meetingserver.MeetingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class IncreaseMeetingtimeActivityTest {
    private MeetingServer server;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Set by open and read by the first test to fetch the player page of the same streaming
     * activity.
     */
    private String activityId;

    /**
     * Signs in, creates a streaming activity for the meeting, then launches the screen with the
     * meeting id as a string extra. It waits up to five seconds until the shown balance equals
     * credits and meetingInfobean is loaded. Typing minutes before that could price against
     * meeting data that has not arrived yet.
     */
    private IncreaseMeetingtimeActivity open(String user, String password, int meetingId, String credits) throws Exception {
        App.signIn(user, password);
        activityId = App.createActivity(meetingId);
        Intent intent = new Intent(App.context(), IncreaseMeetingtimeActivity.class)
                .putExtra("meetingid", String.valueOf(meetingId));
        IncreaseMeetingtimeActivity activity = Robolectric.buildActivity(IncreaseMeetingtimeActivity.class, intent)
                .setup().get();
        assertTrue(Poll.until(() -> credits.equals(text(activity, R.id.elephant_num))
                && ReflectionHelpers.getField(activity, "meetingInfobean") != null, 5000));
        return activity;
    }

    private static String text(IncreaseMeetingtimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Posts the signed-in session to a meetlive action and returns the first object of its content
     * array. The meeting id is fixed at "1", so values read through it only concern meeting 1.
     */
    private static JSONObject ask(String action) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("jsessionid", App.pref("sessionid"));
        form.put("meetingid", "1");
        return new JSONObject(App.post(System.getProperty("yaya.http") + "/meetlive!" + action, form))
                .getJSONArray("content").getJSONObject(0);
    }

    @Test
    public void extendingSpendsTheCreditsMovesTheEndAndReturnsToTheLiveRoom() throws Exception {
        IncreaseMeetingtimeActivity activity = open("doctor1", "123456", 1, "500");
        // Read before extending, so the new end can be compared against it.
        String end = ask("getMeetingLive").getString("live_end_time");
        ((EditText) activity.findViewById(R.id.minute)).setText("10");
        // 0.15 * 100 viewers * 10 minutes * 60 / 1024 * 10 = 87.9
        assertEquals("87", text(activity, R.id.pay_num));
        // The price is cut down, not rounded: 87.9 shows as 87, and 500 minus 87 leaves the 413
        // checked below.
        activity.findViewById(R.id.confirm_btn).performClick();

        Intent live = App.nextStarted();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10", live.getStringExtra("minutes"));
        assertEquals("1", live.getStringExtra("meetingid"));
        assertEquals(413, ask("getCreditRule").getInt("gzhcredit"));
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newEnd = ask("getMeetingLive").getString("live_end_time");
        // Ten minutes is 600000 ms, so the end must move by exactly that.
        assertEquals(format.parse(end).getTime() + 600000, format.parse(newEnd).getTime());
        // The LeCloud activity ends then too: its player page shows the new end.
        String playPage = App.post(System.getProperty("yaya.lecloud") + "/live/play?activityId=" + activityId, new HashMap<>());
        assertTrue(playPage, playPage.contains(newEnd));
    }

    @Test
    public void thePriceHasAFloorAndShortCreditsOfferACharge() throws Exception {
        // Meeting 4 with a balance of 30. Confirming before any minutes are typed must only prompt
        // for the extension time.
        IncreaseMeetingtimeActivity activity = open("doctor2", "654321", 4, "30");
        activity.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入延长会议时间", ShadowToast.getTextOfLatestToast());

        EditText minute = activity.findViewById(R.id.minute);
        minute.setText("1");
        // One minute prices below the floor, so the floor of 10 shows.
        assertEquals("10", text(activity, R.id.pay_num));
        minute.setText("10");
        assertEquals("70", text(activity, R.id.pay_num));
        // A price of 70 exceeds the balance of 30, so confirming opens a popup instead of
        // extending. Its confirm opens the top-up screen with the current balance.
        activity.findViewById(R.id.confirm_btn).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.popup_tv_confirm).performClick();
        Intent charge = App.nextStarted();
        assertEquals(AddElephantActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("30", charge.getStringExtra("elephantnum"));
    }

    @Test
    public void withoutTheMeetingOrWithoutTheServerAnExtensionReportsANetworkError() throws Exception {
        App.signIn("doctor2", "654321");
        Intent intent = new Intent(App.context(), IncreaseMeetingtimeActivity.class).putExtra("meetingid", "99");
        IncreaseMeetingtimeActivity none = Robolectric.buildActivity(IncreaseMeetingtimeActivity.class, intent).setup().get();
        // A poll whose condition is always false simply waits a full second for the meeting
        // request to come back; its result is ignored.
        Poll.until(() -> false, 1000); // let the meeting request come back: 会议不存在
        ((EditText) none.findViewById(R.id.minute)).setText("10");
        // With no meeting loaded the price stays 0, and confirming toasts the network error.
        assertEquals("0", text(none, R.id.pay_num));
        none.findViewById(R.id.confirm_btn).performClick();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        // the LeCloud end moves, then recording the extension finds no server
        IncreaseMeetingtimeActivity activity = open("doctor1", "123456", 1, "500");
        // The interceptor is added to the activity's own client, read through reflection, so every
        // later request from this screen passes through it.
        OkHttpClient client = ReflectionHelpers.getField(activity, "okhttp");
        client.interceptors().add(chain -> {
            if (chain.request().urlString().contains("delayMeetingLiveTime")) {
                throw new IOException("no route to host");
            }
            return chain.proceed(chain.request());
        });
        // Cleared so the poll cannot match a toast from the first half of the test.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.minute)).setText("10");
        activity.findViewById(R.id.confirm_btn).performClick();
        assertTrue(Poll.until(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The balance is still 500, so an extension whose recording failed spends no credits.
        assertEquals(500, ask("getCreditRule").getInt("gzhcredit"));
    }
}
