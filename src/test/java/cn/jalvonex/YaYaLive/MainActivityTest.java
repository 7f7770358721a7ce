/*
 * Robolectric tests for the main screen, which lists meetings in three tabbed pages: ongoing,
 * upcoming and finished. Each page is a fragment with a pull-to-refresh list plus empty and
 * load-failure layouts. Helpers reach the fragments through the activity's fms list by reflection
 * and read each list's rows from its adapter, unwrapping the header wrapper. Tests cover filling,
 * tab taps and swipes with their colours, refresh, empty and failed lists, sign-in again on an
 * expired session, the no-network banner and logging out. Each test gets a fresh meeting server,
 * and with the default data doctor1 has one meeting in each tab.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jalvonex.YaYaLive.bean.Meetinglv;
import cn.jalvonex.YaYaLive.utils.GetSign;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MeetingServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling the main looper runs work posted during setup, so the pages exist before the helpers
     * read them.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Page 0 ongoing, 1 upcoming, 2 finished. */
    private View page(int position) {
        // Read by reflection, so renaming fms in the activity breaks every helper here.
        List<Fragment> fms = ReflectionHelpers.getField(activity, "fms");
        return fms.get(position).getView();
    }

    private PullToRefreshListView list(int position) {
        return page(position).findViewById(R.id.ptrlv_meeting_being);
    }

    /** The fragment's meeting rows, or null before its list came back. */
    private Adapter rows(int position) {
        ListAdapter adapter = list(position).getRefreshableView().getAdapter();
        // A list with headers hands back a HeaderViewListAdapter. Unwrapping it gives the
        // fragment's own adapter, whose count has no header rows.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private boolean filled() {
        // True once all three fragments have set an adapter, even an empty one; the empty-tabs
        // test relies on that.
        return rows(0) != null && rows(1) != null && rows(2) != null;
    }

    private String name(int position) {
        // Reads the first row only; callers check the counts separately.
        return ((Meetinglv.ContentBean) rows(position).getItem(0)).getMeetingname();
    }

    private boolean shows(int position, int id) {
        return page(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static PopupWindow latestPopup() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void tabsAreFilledByMeetingState() throws Exception {
        App.signIn("doctor1", "123456");
        open();

        assertTrue(Poll.until(this::filled, 5000));
        assertEquals(1, rows(0).getCount());
        assertEquals("心血管疾病诊疗进展研讨会", name(0));
        assertEquals(1, rows(1).getCount());
        assertEquals("基层医生糖尿病规范化管理培训", name(1));
        assertEquals(1, rows(2).getCount());
        assertEquals("肿瘤免疫治疗病例讨论会", name(2));
        for (int i = 0; i < 3; i++) {
            assertFalse(shows(i, R.id.meetingemptylayout));
            assertFalse(shows(i, R.id.loadfaillayout));
        }
    }

    @Test
    public void tabTapsAndSwipesMoveThePageAndTheColours() throws Exception {
        App.signIn("doctor1", "123456");
        open();
        ViewPager pager = activity.findViewById(R.id.meeting_viewpager);
        // Resource colours to compare against each tab label's current text colour.
        int check = activity.getResources().getColor(R.color.text_meeting_check);
        int nocheck = activity.getResources().getColor(R.color.text_meeting_nocheck);

        activity.findViewById(R.id.meeting_after).performClick();
        // Tapping the finished label moves to page 2 and highlights only that label.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(nocheck, color(R.id.meeting_being));
        assertEquals(nocheck, color(R.id.meeting_before));
        assertEquals(check, color(R.id.meeting_after));

        // A swipe is simulated by setting the pager page, which must recolour the labels just as a
        // tap does.
        pager.setCurrentItem(1);
        assertEquals(nocheck, color(R.id.meeting_being));
        assertEquals(check, color(R.id.meeting_before));
        assertEquals(nocheck, color(R.id.meeting_after));

        activity.findViewById(R.id.meeting_being).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(check, color(R.id.meeting_being));
        assertEquals(nocheck, color(R.id.meeting_before));
        // onKeyDown returns false for keys the screen does not handle.
        assertFalse("other keys are left to the system", activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void pullToRefreshAsksAgainAndReplacesTheRows() throws Exception {
        App.signIn("doctor1", "123456");
        open();
        assertTrue(Poll.until(this::filled, 5000));
        Adapter before = rows(0);

        PullToRefreshListView ptr = list(0);
        // Puts the list into the refreshing state; the listener is then called by hand, as a pull
        // would call it.
        ptr.setRefreshing(false);
        PullToRefreshBase.OnRefreshListener<?> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
        ((PullToRefreshBase.OnRefreshListener) refresh).onRefresh(ptr);

        // Compared by identity: the refresh must install a new adapter, not update the old one.
        assertTrue(Poll.until(() -> rows(0) != before, 5000));
        assertEquals(1, rows(0).getCount());
        assertEquals("心血管疾病诊疗进展研讨会", name(0));
        // The list has left the refreshing state once the new rows arrive.
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void emptyTabsShowTheEmptyLayout() throws Exception {
        server.stop();
        // Replaces the default data with two users and one ongoing meeting owned by the second.
        // Passwords are given as MD5 digests.
        server = App.server("{\"lecloud\": {\"userid\": \"u\", \"secret\": \"s\"},"
                + " \"users\": [{\"username\": \"doctor3\", \"passwordMd5\": \"" + GetSign.getMD5("333333") + "\", \"gzhuserid\": 1003},"
                + " {\"username\": \"doctor4\", \"passwordMd5\": \"" + GetSign.getMD5("444444") + "\", \"gzhuserid\": 1004}],"
                + " \"meetings\": [{\"id\": 5, \"name\": \"只有进行中\", \"start\": \"now-10\", \"end\": \"now+50\", \"max_number\": 10, \"owner\": 1004}]}");

        // no meetings at all: the server says the list is empty
        App.signIn("doctor3", "333333");
        open();
        // With no meetings, all three pages show the empty layout.
        assertTrue(Poll.until(() -> shows(0, R.id.meetingemptylayout) && shows(1, R.id.meetingemptylayout)
                && shows(2, R.id.meetingemptylayout), 5000));

        // one ongoing meeting: the other two tabs find none in their state
        App.signIn("doctor4", "444444");
        open();
        // filled still holds here, because the empty tabs also set an adapter.
        assertTrue(Poll.until(this::filled, 5000));
        assertEquals("只有进行中", name(0));
        assertFalse(shows(0, R.id.meetingemptylayout));
        assertTrue(shows(1, R.id.meetingemptylayout));
        assertTrue(shows(2, R.id.meetingemptylayout));
    }

    @Test
    public void failedListShowsLoadFailAndLoadAgainAsksAgain() throws Exception {
        App.signIn("doctor1", "123456");
        // With gzhuserid overwritten to 1002, all three list requests fail and no adapter is set.
        App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("gzhuserid", "1002").commit();
        open();
        assertTrue(Poll.until(() -> shows(0, R.id.loadfaillayout) && shows(1, R.id.loadfaillayout)
                && shows(2, R.id.loadfaillayout), 5000));
        assertNull(rows(0));

        // Restoring the id before tapping load again lets the retry succeed.
        App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("gzhuserid", "1001").commit();
        for (int i = 0; i < 3; i++) {
            page(i).findViewById(R.id.loadagain).performClick();
        }
        assertTrue(Poll.until(this::filled, 5000));
        assertEquals("心血管疾病诊疗进展研讨会", name(0));
        for (int i = 0; i < 3; i++) {
            assertFalse(shows(i, R.id.loadfaillayout));
        }
    }

    @Test
    public void expiredSessionSignsInAgainAndFillsTheTabsWithTheNewSession() throws Exception {
        App.signIn("doctor1", "123456");
        String oldSession = App.pref("sessionid");
        // Ending sessions before opening makes the first list requests meet an expired session.
        server.endSessions();
        open();

        // The longer wait leaves room for a new sign-in before the lists return; the session id
        // must then differ from the old one.
        assertTrue(Poll.until(this::filled, 8000));
        assertNotEquals(oldSession, App.pref("sessionid"));
        assertEquals("心血管疾病诊疗进展研讨会", name(0));
        assertEquals("基层医生糖尿病规范化管理培训", name(1));
        assertEquals("肿瘤免疫治疗病例讨论会", name(2));
    }

    @Test
    public void noNetworkBannerFollowsTheConnectivityBroadcast() throws Exception {
        App.signIn("doctor1", "123456");
        open();
        View banner = activity.findViewById(R.id.nonetworklayout);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        App.context().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling delivers the broadcast to the activity's receiver before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        App.context().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Clicks exit, expects the confirm popup, confirms it, and returns the popup so callers can
     * check it.
     */
    private PopupWindow confirmLogOut() {
        activity.findViewById(R.id.exit).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.popup_tv_confirm).performClick();
        return popup;
    }

    @Test
    public void logOutTurnsAutoLoginOffAndOpensLogin() throws Exception {
        App.signIn("doctor1", "123456");
        open();
        assertTrue(Poll.until(this::filled, 5000));
        // The popup closes once confirmed.
        assertFalse(confirmLogOut().isShowing());

        Intent next = App.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Read with a default of true, so only a written false passes.
        assertFalse(App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("autologin", true));
        assertTrue(activity.isFinishing());
        // The session has ended on the server, so signing in is not refused as already signed in.
        App.signIn("doctor1", "123456");
    }

    @Test
    public void refusedLogOutToastsTheServersWords() throws Exception {
        App.signIn("doctor1", "123456");
        open();
        assertTrue(Poll.until(this::filled, 5000));
        // With the session ended, the server refuses the logout and the screen toasts its message.
        server.endSessions();
        confirmLogOut();

        assertTrue(Poll.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("用户没有登录", ShadowToast.getTextOfLatestToast());
        // After a refused logout, autologin stays on and the activity stays open.
        assertTrue(App.context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("autologin", false));
        assertFalse(activity.isFinishing());
    }
}
