package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;

import cn.jalvonex.YaYaLive.utils.PrefUtils;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {
    private MeetingServer server;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String startAfterTheDelay() {
        Robolectric.buildActivity(BeginActivity.class).setup();
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = App.nextStarted();
        System.out.println("BeginActivity -> " + next.getComponent().getShortClassName());
        return next.getComponent().getClassName();
    }

    @Test
    public void startSignsInAgainAndOpensTheMeetingLists() throws Exception {
        PrefUtils.setBoolean("is_guide_show", true, App.context());
        App.signIn("doctor1", "123456");
        String firstSession = App.pref("sessionid");
        server.endSessions();

        assertEquals(MainActivity.class.getName(), startAfterTheDelay());
        assertNotEquals(firstSession, App.pref("sessionid"));
        assertEquals("1001", App.pref("gzhuserid"));
    }
}
