/*
 * Robolectric tests that drive MeetingbeingDetailActivity against a local MeetingServer, which
 * setUp starts for each test and tearDown stops. The activity is opened with meeting name and id
 * extras. It shows the name, loads the meeting brief into its WebView and asks the server to
 * create and save a live activity. Its entry button then starts LiveActivity with the saved
 * activity id. savedActivityId checks what the server kept by asking it directly over HTTP, using
 * the session stored in the preferences. The tests cover a fresh creation, reuse of an activity
 * that already exists, refusals when the meeting is unknown or the server is gone, a silent
 * sign-in after the session expires, and retrying a refused creation after a pause.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.concurrent.atomic.AtomicInteger;

import meetingserver.MeetingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Poll;

/** The live meeting detail: creating the LeCloud activity, saving it, entering the live room. */
@RunWith(RobolectricTestRunner.class)
public class MeetingbeingDetailActivityTest {
    /**
     * Name of the meeting with id 1 on the test server; it is passed as the extra and expected
     * back in the views and in the LiveActivity intent.
     */
    private static final String ONGOING = "心血管疾病诊疗进展研讨会";
    /**
     * One test stops the server itself and sets this to null, so tearDown must check before
     * stopping.
     */
    private MeetingServer server;

    @Before
    public void setUp() throws Exception {
        // The check in the first test that nothing is saved yet relies on this server starting
        // with no activity for meeting 1.
        server = App.server(null);
    }

    @After
    public void tearDown() {
        // Null after entryBeforeAnyActivityExistsToastsAndStartsNothing has stopped the server, so
        // it is never stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * setup() runs create, start and resume, so the activity's own requests to the server are
     * already under way when this returns.
     */
    private static MeetingbeingDetailActivity open(int id, String name) {
        Intent intent = new Intent(App.context(), MeetingbeingDetailActivity.class)
                .putExtra("meetingname", name).putExtra("meetingid", id);
        return Robolectric.buildActivity(MeetingbeingDetailActivity.class, intent).setup().get();
    }

    /** The activity id the server keeps for the meeting, asked with the session in the prefs; null if none. */
    private static String savedActivityId(int meetingid) {
        // Posts the session and meeting id as a form to the yaya.http base URL, and reads
        // activity_id from the first content element when status is "0". Any failure gives null,
        // whether that is no server, a body that is not JSON or an empty content array, so polling
        // can keep asking.
        try {
            String sid = App.pref("sessionid");
            String body = new OkHttpClient().newCall(new Request.Builder()
                    .url(System.getProperty("yaya.http") + "/meetlive!getMeetingLive")
                    .post(new FormEncodingBuilder().add("jsessionid", sid).add("meetingid", String.valueOf(meetingid)).build())
                    .build()).execute().body().string();
            JSONObject o = new JSONObject(body);
            // optString with a null fallback means a meeting row without activity_id also counts
            // as nothing saved.
            return "0".equals(o.getString("status"))
                    ? o.getJSONArray("content").getJSONObject(0).optString("activity_id", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After the wait, a click on entry must show the failure toast and must not start any
     * activity.
     */
    private static void assertEntryRefused(MeetingbeingDetailActivity a) {
        Poll.until(() -> false, 1000); // let the meeting request come back
        a.findViewById(R.id.entry_live).performClick();
        assertEquals("活动创建失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void liveDetailCreatesAndSavesTheActivityThenEntersTheLiveRoom() throws Exception {
        App.signIn("doctor1", "123456");
        MeetingbeingDetailActivity a = open(1, ONGOING);
        assertEquals(ONGOING, ((TextView) a.findViewById(R.id.meeting_name)).getText().toString());
        assertEquals(System.getProperty("yaya.http") + "/mt!getLiveMeetingBrief?meetingid=1",
                shadowOf((WebView) a.findViewById(R.id.meeting_web)).getLastLoadedUrl());
        // Nothing is saved before the activity's creation request has been answered.
        assertNull(savedActivityId(1));

        // A one-element array lets the polling lambda keep the last id it read, so that id can be
        // compared with the intent extra afterwards.
        String[] saved = new String[1];
        assertTrue("activity created and saved", Poll.until(() -> (saved[0] = savedActivityId(1)) != null, 8000));

        a.findViewById(R.id.entry_live).performClick();
        Intent live = App.nextStarted();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // The meeting id is put in as an int extra but is expected back here as the string "1".
        assertEquals("1", live.getStringExtra("meetingid"));
        assertEquals(ONGOING, live.getStringExtra("meetingname"));
        assertEquals(saved[0], live.getStringExtra("activityId"));
    }

    @Test
    public void aSavedActivityIsEnteredAndNoOtherIsCreated() throws Exception {
        App.signIn("doctor1", "123456");
        // The activity is created before the screen opens, and the last line checks that the saved
        // id is still this one, so no second activity replaced it.
        String existing = App.createActivity(1);
        MeetingbeingDetailActivity a = open(1, ONGOING);
        Poll.until(() -> false, 1000); // let the meeting request come back
        a.findViewById(R.id.entry_live).performClick();
        assertEquals(existing, App.nextStarted().getStringExtra("activityId"));
        assertEquals(existing, savedActivityId(1));
    }

    @Test
    public void entryBeforeAnyActivityExistsToastsAndStartsNothing() throws Exception {
        App.signIn("doctor1", "123456");
        // Meeting 99 does not exist, so the server refuses it and no activity id is ever saved.
        assertEntryRefused(open(99, "不存在的会议")); // server answers 会议不存在

        // With the server stopped, the requests get no answer at all, and the entry must be
        // refused the same way.
        server.stop(); // no answer at all
        server = null;
        assertEntryRefused(open(1, ONGOING));
    }

    @Test
    public void expiredSessionSignsInSilentlyAndStillCreatesTheActivity() throws Exception {
        App.signIn("doctor1", "123456");
        String expired = App.pref("sessionid");
        // Ends every server session, so the id stored in the preferences no longer works for the
        // activity's first request.
        server.endSessions();

        open(1, ONGOING);
        // Both must hold: a new session id in the preferences and an activity saved under it.
        assertTrue("signed in again and activity saved with the new session",
                Poll.until(() -> !expired.equals(App.pref("sessionid")) && savedActivityId(1) != null, 8000));
        assertNotEquals(expired, App.pref("sessionid"));
        assertNotNull(savedActivityId(1));
    }

    @Test
    public void aRefusedCreationIsAskedAgainAfterAPause() throws Exception {
        App.signIn("doctor1", "123456");
        Intent intent = new Intent(App.context(), MeetingbeingDetailActivity.class)
                .putExtra("meetingname", ONGOING).putExtra("meetingid", 1);
        ActivityController<MeetingbeingDetailActivity> controller =
                Robolectric.buildActivity(MeetingbeingDetailActivity.class, intent);
        AtomicInteger creates = new AtomicInteger();
        // The private OkHttpClient is reached before setup(), because setup() sends the creation
        // request and the interceptor has to be in place first.
        OkHttpClient client = ReflectionHelpers.getField(controller.get(), "okhttp");
        client.interceptors().add(chain -> {
            // Only POSTs to /live/execute are intercepted; every other request reaches the server
            // as usual.
            if (!"POST".equals(chain.request().method()) || !chain.request().urlString().endsWith("/live/execute")) {
                return chain.proceed(chain.request());
            }
            creates.incrementAndGet();
            // Each creation attempt is counted and answered with 503 and an empty body, so every
            // attempt is refused.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503)
                    .body(ResponseBody.create(null, "")).build();
        });
        controller.setup();
        // At least two attempts within 5 s shows that a refusal is retried; at most four after
        // another second shows that the retries are spaced out rather than sent in a tight loop.
        assertTrue(Poll.until(() -> creates.get() >= 2, 5000));
        Poll.until(() -> false, 1000);
        assertTrue("asked " + creates.get() + " times", creates.get() <= 4);
        controller.destroy();
    }
}
