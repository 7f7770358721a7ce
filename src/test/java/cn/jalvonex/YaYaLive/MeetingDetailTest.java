/*
 * Robolectric tests for the upcoming and finished meeting detail screens against a fresh meeting
 * server. Each screen is opened with the meeting name and an integer meeting id, shows the name,
 * loads the meeting's brief page into its web view and closes on back. The share button opens a
 * dialog whose choices send the brief page to moments or to a friend, or cancel. The tests read
 * the last request the WeChat API received to see what was sent.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.App;

/** Upcoming (before) and finished (after) meeting detail screens and their WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class MeetingDetailTest {
    private static final String UPCOMING = "基层医生糖尿病规范化管理培训";
    private static final String FINISHED = "肿瘤免疫治疗病例讨论会";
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
     * The meeting id goes in as an int extra, not a string.
     */
    private static <T extends Activity> T open(Class<T> type, int id, String name) {
        Intent intent = new Intent(App.context(), type).putExtra("meetingname", name).putExtra("meetingid", id);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String brief(int id) {
        // The brief page URL on the test server's HTTP base, which each screen must both load and
        // share.
        return System.getProperty("yaya.http") + "/mt!getLiveMeetingBrief?meetingid=" + id;
    }

    private static void assertDetail(Activity a, int nameId, int webId, int backId, int id, String name) throws Exception {
        assertEquals(name, ((TextView) a.findViewById(nameId)).getText().toString());
        // The web view is not rendered; its shadow records the last URL it was asked to load.
        String url = shadowOf((WebView) a.findViewById(webId)).getLastLoadedUrl();
        assertEquals(brief(id), url);
        // Opens that URL over HTTP, so the server must serve a page containing the meeting name
        // there.
        assertTrue("the brief page names the meeting",
                new String(URI.create(url).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8).contains(name));
        assertFalse(a.isFinishing());
        a.findViewById(backId).performClick();
        assertTrue(a.isFinishing());
    }

    /** Opens the share dialog with the given button, picks one choice and returns what WeChat got. */
    private static SendMessageToWX.Req share(Activity a, int shareId, int choiceId) {
        a.findViewById(shareId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Taken before the choice so that cancel can be checked by identity: the last request must
        // stay the same.
        BaseReq before = WXAPIFactory.lastRequest();
        dialog.findViewById(choiceId).performClick();
        // Every choice, cancel included, closes the dialog.
        assertFalse(dialog.isShowing());
        if (choiceId == R.id.share_cancel) {
            assertSame(before, WXAPIFactory.lastRequest());
            return null;
        }
        // Any choice other than cancel must have produced a message request.
        return (SendMessageToWX.Req) WXAPIFactory.lastRequest();
    }

    @Test
    public void upcomingDetailShowsTheMeetingAndBackCloses() throws Exception {
        // The id and name checked are the ones the screen was opened with, so the shown name, the
        // loaded URL and the page content all agree.
        assertDetail(open(MeetingbeforeDetailActivity.class, 2, UPCOMING),
                R.id.meetingbf_name, R.id.meetingbf_web, R.id.back_meetingbflv, 2, UPCOMING);
    }

    @Test
    public void finishedDetailShowsTheMeetingAndBackCloses() throws Exception {
        assertDetail(open(MeetingafterDetailActivity.class, 3, FINISHED),
                R.id.meetingaf_name, R.id.meetingaf_web, R.id.back_meetingaflv, 3, FINISHED);
    }

    @Test
    public void upcomingShareSendsTheBriefPageToMomentsAndFriendsAndCancelSendsNothing() {
        MeetingbeforeDetailActivity a = open(MeetingbeforeDetailActivity.class, 2, UPCOMING);
        // Cancel first, then the two real shares on the same screen, so the dialog has to reopen
        // each time.
        share(a, R.id.sharebf, R.id.share_cancel);

        SendMessageToWX.Req moments = share(a, R.id.sharebf, R.id.share_wx_moments);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        // Both scenes carry the brief URL, the title and a thumbnail; only the scene differs.
        assertEquals(brief(2), ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
        assertEquals(UPCOMING, moments.message.title);
        assertEquals("YaYa医师欢迎您，这里有您感兴趣的学术会议，寻找探讨专业知识的群体", moments.message.description);
        // The thumbnail bytes must decode to an image of 150 by 150 pixels.
        Bitmap thumb = BitmapFactory.decodeByteArray(moments.message.thumbData, 0, moments.message.thumbData.length);
        assertNotNull("thumbnail is an image", thumb);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        SendMessageToWX.Req friends = share(a, R.id.sharebf, R.id.share_wx_friend);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friends.scene);
        assertEquals(brief(2), ((WXWebpageObject) friends.message.mediaObject).webpageUrl);
        assertEquals(UPCOMING, friends.message.title);
        assertTrue(friends.message.thumbData.length > 0);
    }

    @Test
    public void finishedShareSendsItsOwnBriefPage() {
        MeetingafterDetailActivity a = open(MeetingafterDetailActivity.class, 3, FINISHED);
        SendMessageToWX.Req moments = share(a, R.id.shareaf, R.id.share_wx_moments);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        // The finished screen shares the brief of meeting 3, not the upcoming meeting's brief.
        assertEquals(brief(3), ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
        SendMessageToWX.Req friends = share(a, R.id.shareaf, R.id.share_wx_friend);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friends.scene);
        assertEquals(FINISHED, friends.message.title);
    }
}
