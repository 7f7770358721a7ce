/*
 * Checks where the start screen leads after its delay, using a local MeetingServer per test and
 * the app's shared preferences to set up each case: guide not yet seen, no automatic sign-in, a
 * refused or unreachable sign-in, and a successful silent sign-in. startAfterTheDelay is the
 * shared probe and may run several times in one test, each time building a new BeginActivity. The
 * last test calls the application's loginthread method by reflection to check its two outcomes
 * directly.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import cn.jalvonex.YaYaLive.utils.GetSign;
import cn.jalvonex.YaYaLive.utils.PrefUtils;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
        // 1100 ms and then 100 ms more: the next screen must not start by 1.1 s but must have
        // started by 1.2 s.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull("nothing opens before 1.2 s", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = App.nextStarted();
        System.out.println("BeginActivity -> " + next.getComponent().getShortClassName());
        return next.getComponent().getClassName();
    }

    @Test
    public void startSignsInAgainAndOpensTheMeetingLists() throws Exception {
        PrefUtils.setBoolean("is_guide_show", true, App.context());
        App.signIn("doctor1", "123456");
        String firstSession = App.pref("sessionid");
        // Ending the server's sessions makes the stored sessionid stale, so the new value checked
        // below must come from a fresh sign-in.
        server.endSessions();

        assertEquals(MainActivity.class.getName(), startAfterTheDelay());
        assertNotEquals(firstSession, App.pref("sessionid"));
        // gzhuserid is expected to be "1001" for this account on the test server.
        assertEquals("1001", App.pref("gzhuserid"));
    }

    @Test
    public void firstRunShowsTheGuideWhichIsShownOnce() {
        assertEquals(GuideActivity.class.getName(), startAfterTheDelay());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.guide_enter).performClick();
        // Clicking enter both records the flag and opens the login screen, and the guide finishes
        // itself.
        assertTrue(PrefUtils.getBoolean("is_guide_show", false, App.context()));
        assertEquals(LoginActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void withoutAutologinOrWithARefusedLoginTheLoginScreenOpens() throws Exception {
        PrefUtils.setBoolean("is_guide_show", true, App.context());
        assertEquals(LoginActivity.class.getName(), startAfterTheDelay());

        App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putBoolean("autologin", true).putString("username", "doctor1").putString("password", "wrong").commit();
        // With autologin on but a wrong password, the refused sign-in must still end on the login
        // screen.
        assertEquals("status -1", LoginActivity.class.getName(), startAfterTheDelay());

        // The password is now correct, so only the missing server sends this run to the login
        // screen.
        server.stop();
        App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("password", "123456").commit();
        assertEquals("no server", LoginActivity.class.getName(), startAfterTheDelay());
    }

    @Test
    public void theAppsOwnSignInOpensTheListsOrElseTheLoginScreen() throws Exception {
        ReflectionHelpers.ClassParameter<String> user = ReflectionHelpers.ClassParameter.from(String.class, "doctor1");
        ReflectionHelpers.callInstanceMethod(App.context(), "loginthread", user,
                ReflectionHelpers.ClassParameter.from(String.class, "123456"));
        Intent main = App.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is checked on the intent.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("only the digest is kept", GetSign.getMD5("123456"), App.pref("password"));

        // With the server stopped, the same call must open the login screen instead.
        server.stop();
        ReflectionHelpers.callInstanceMethod(App.context(), "loginthread", user,
                ReflectionHelpers.ClassParameter.from(String.class, "123456"));
        assertEquals("no server", LoginActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }
}
