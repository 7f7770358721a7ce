/*
 * Robolectric tests for the login screen against a fresh meeting server. The tests drive the
 * screen through its fields and login button, then check the userinfo preferences, the screens
 * started, the inline login toast, popups and system toasts. They cover a good login, a wrong
 * password, a user already signed in, an unreachable server, and the clear buttons beside the two
 * fields. Prefilled fields come from a user kept by an earlier App.signIn, so those tests depend
 * on it having written the preferences first.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jalvonex.YaYaLive.utils.GetSign;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MeetingServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
    }

    @After
    public void tearDown() {
        // The network-error test stops the server itself and nulls this field, so tearDown must
        // skip it then.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a new activity on each call, so the field points at the latest login screen.
     */
    private void logIn(String name, String password) {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    private TextView loginToast() {
        return activity.findViewById(R.id.logintoast);
    }

    private static PopupWindow latestPopup() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void loginKeepsTheUserAndOpensTheMeetingLists() {
        logIn("doctor1", "123456");

        Intent next = App.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("doctor1", App.pref("username"));
        assertEquals("only the digest is kept", GetSign.getMD5("123456"), App.pref("password"));
        assertEquals("1001", App.pref("gzhuserid"));
        assertNotNull(App.pref("sessionid"));
        // Autologin is read with a default of false, so true proves the login wrote it.
        assertTrue(App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("autologin", false));

        // the remembered password fills the field and signs in again as it is
        server.endSessions();
        // Sessions were ended just before this. Otherwise this second login would be refused as
        // already signed in, as the popup test shows.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersWordsForTwoSeconds() {
        logIn("doctor1", "12345");

        assertTrue(Poll.until(() -> loginToast().getVisibility() == View.VISIBLE, 5000));
        long shown = System.currentTimeMillis();
        // The text is the server's message, shown as returned.
        assertEquals("密码错误", loginToast().getText().toString());
        assertNull(latestPopup());
        assertNull(App.pref("sessionid"));

        assertTrue(Poll.until(() -> loginToast().getVisibility() == View.GONE, 4000));
        // Only a lower bound of 1.5 s is checked, so the hide may come anywhere up to the
        // four-second poll.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
        // A failed login starts no other screen.
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void userSignedInElsewhereGetsTheOneButtonPopup() throws Exception {
        // Signing in first leaves a live session, so the login through the screen is refused.
        App.signIn("doctor1", "123456");
        logIn("doctor1", "123456");

        assertTrue(Poll.until(() -> loginToast().getVisibility() == View.VISIBLE, 5000));
        assertEquals("用户已登录", loginToast().getText().toString());
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        View confirm = popup.getContentView().findViewById(R.id.popup_tv_confirm2);
        // A one-button popup: it has the second confirm button and no cancel button.
        assertNull(popup.getContentView().findViewById(R.id.popup_tv_cancel));
        confirm.performClick();
        assertTrue(!popup.isShowing());
    }

    @Test
    public void noServerToastsNetworkError() {
        server.stop();
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        logIn("doctor1", "123456");

        // Waits up to twelve seconds for the failed connection to show as the network error toast.
        assertTrue(Poll.until(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()), 12000));
        // The inline login toast stays hidden; only the system toast reports the error.
        assertEquals(View.GONE, loginToast().getVisibility());
    }

    @Test
    public void clearButtonsShowOnlyForFilledFieldsAndClearThem() throws Exception {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.deleteaccount).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deletepassword).getVisibility());
        ((EditText) activity.findViewById(R.id.password)).setText("1");
        // Text in the password field alone shows only that field's clear button.
        assertEquals(View.GONE, activity.findViewById(R.id.deleteaccount).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deletepassword).getVisibility());

        // a kept user fills both fields on the next start
        App.signIn("doctor1", "123456");
        // After App.signIn the new screen fills in the account and the stored digest, so both
        // clear buttons show.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = activity.findViewById(R.id.account);
        EditText password = activity.findViewById(R.id.password);
        View clearAccount = activity.findViewById(R.id.deleteaccount);
        View clearPassword = activity.findViewById(R.id.deletepassword);
        assertEquals("doctor1", account.getText().toString());
        assertEquals(GetSign.getMD5("123456"), password.getText().toString());
        assertEquals(View.VISIBLE, clearAccount.getVisibility());
        assertEquals(View.VISIBLE, clearPassword.getVisibility());

        // Clearing one field hides its own button and leaves the other field untouched.
        clearAccount.performClick();
        assertEquals("", account.getText().toString());
        assertEquals(View.GONE, clearAccount.getVisibility());
        assertEquals(GetSign.getMD5("123456"), password.getText().toString());
        clearPassword.performClick();
        assertEquals("", password.getText().toString());
        assertEquals(View.GONE, clearPassword.getVisibility());
    }
}
