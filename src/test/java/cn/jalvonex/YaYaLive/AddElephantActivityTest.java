/*
 * Drives the charge screen under Robolectric against a local MeetingServer, signing in before each
 * test and opening the screen with a starting count of "0". The type helper inserts at the cursor
 * so input filters see real keystrokes, and pay fills the amount, clicks confirm and waits for a
 * toast. The paid outcome is switched through a static field on PayTask that tearDown always
 * clears, so one test's setting cannot leak into the next; the server is stopped there too.
 */
package cn.jalvonex.YaYaLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalvonex.YaYaLive.alipay.PayResult;
import cn.jalvonex.YaYaLive.utils.GetSign;

import com.alipay.sdk.app.PayTask;

import java.util.HashMap;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class AddElephantActivityTest {
    private MeetingServer server;
    private AddElephantActivity activity;

    @Before
    public void setUp() throws Exception {
        server = App.server(null);
        App.signIn("doctor1", "123456");
        Intent intent = new Intent(App.context(), AddElephantActivity.class).putExtra("elephantnum", "0");
        activity = Robolectric.buildActivity(AddElephantActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PayTask.class, "answerPaidForTests", false);
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types at the cursor, as a keyboard does. */
    private static void type(EditText field, String text) {
        // Moving the cursor to the end first makes the insert append, like typing after the
        // existing text.
        field.setSelection(field.length());
        field.getText().insert(field.getSelectionStart(), text);
    }

    private void pay(String amount, String expectedToast) {
        ((EditText) activity.findViewById(R.id.activity_payelephant_input_payment_amount)).setText(amount);
        // Cleared so the poll below can only match a toast raised by this click.
        ShadowToast.reset();
        activity.findViewById(R.id.activity_payelephant_text_confirm).performClick();
        // Polled for up to 5000 ms because the toast can appear after the click returns.
        assertTrue(Poll.until(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aChargeIsOrderedAndComesBackUnpaid() {
        EditText amount = activity.findViewById(R.id.activity_payelephant_input_payment_amount);
        type(amount, "0");
        type(amount, "5");
        assertEquals("a leading 0 is dropped", "5", amount.getText().toString());
        // For an amount of 5 the total line is expected to read 50.
        assertEquals("50个象数", text(R.id.activity_payelephant_payelephant_total));
        pay("5", "支付失败");
        // An unpaid charge leaves the remaining count at the starting 0.
        assertEquals("0", text(R.id.activity_payelephant_remain_elephantNumber));
    }

    @Test
    public void aPaidChargeAsksForTheCreditsAgain() {
        ReflectionHelpers.setStaticField(PayTask.class, "answerPaidForTests", true);
        pay("5", "支付成功");
        // Polled because the remaining count changes only after the credits are fetched again.
        assertTrue(Poll.until(() -> "500".equals(text(R.id.activity_payelephant_remain_elephantNumber)), 5000));
    }

    @Test
    public void theAmountIsCheckedAndARefusedOrderIsANetworkError() {
        EditText amount = activity.findViewById(R.id.activity_payelephant_input_payment_amount);
        amount.setText("12345678");
        type(amount, "9");
        // A ninth digit typed after eight is rejected, leaving the field unchanged.
        assertEquals("at most 8 digits", "12345678", amount.getText().toString());
        pay("", "请输入充值金额");

        // Ending the sessions and then stopping the server must both produce the same
        // network-error toast.
        server.endSessions();
        pay("5", "网络异常！");
        server.stop();
        pay("5", "网络异常！");
    }

    @Test
    public void payResultAndLeCloudSignature() {
        // resultStatus is read from its braces wherever it sits in the string, and an empty string
        // yields null.
        assertEquals("8000", new PayResult("resultStatus={8000};memo={处理中;稍后};result={a=1}").getResultStatus());
        assertEquals("6001", new PayResult("memo={};resultStatus={6001};result={}").getResultStatus());
        assertEquals(null, new PayResult("").getResultStatus());

        assertEquals("e10adc3949ba59abbe56e057f20f883e", GetSign.getMD5("123456"));
        // A HashMap has no fixed order, so this shows getSign sorts the keys itself.
        HashMap<String, String> params = new HashMap<>();
        params.put("ver", "4.0");
        params.put("activityId", "A1");
        params.put("method", "m");
        // The expected input is the keys in alphabetical order, each followed by its value, then a
        // fixed suffix, all hashed with getMD5.
        assertEquals(GetSign.getMD5("activityIdA1methodmver4.0YOUR_LECLOUD_SECRET_KEY"), GetSign.getSign(params));
    }
}
