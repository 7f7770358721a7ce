/*
 * Stand-in for the Alipay payment SDK, which no package registry serves. Not the vendor's code:
 * written from this app's callers, with only the members they use. It is a billing stand-in: it
 * takes no money, opens nothing and touches no network.
 *
 * pay() always answers unpaid: resultStatus={6001};memo={用户取消};result={}.
 *
 * Test-only hook: the private static field answerPaidForTests makes pay() answer paid
 * (resultStatus={9000};memo={};result={}). No code calls or sets it; only a test sets it, by
 * reflection, and resets it afterwards:
 *
 *     Field f = PayTask.class.getDeclaredField("answerPaidForTests");
 *     f.setAccessible(true);
 *     f.setBoolean(null, true);
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";
    private static final String PAID = "resultStatus={9000};memo={};result={}";

    /** Set only by tests, through reflection; see the note at the top. */
    private static volatile boolean answerPaidForTests = false;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return answerPaidForTests ? PAID : UNPAID;
    }
}
