/*
 * Walks the start-up path screen by screen. next() turns the latest intent that App.nextStarted
 * reports into a fully set-up activity, and show() prints the visible texts of that screen's view
 * tree through collect. The guide and login screens are each handled only if they turn up, so a
 * run where the guide was already seen or the sign-in is automatic goes straight to the final
 * screen.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.App;
import testsupport.Poll;

/**
 * Not part of the test run: starts the app from its launcher activity against the server at
 * -Dyaya.server, signs in as -Dyaya.user / -Dyaya.password, and prints every screen it reaches
 * (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(BeginActivity.class).setup().get());
        // 1200 ms of main-looper time lets the start screen's delayed launch fire before next()
        // looks for it.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        Activity screen = next();
        if (screen instanceof GuideActivity) {
            show(screen).findViewById(R.id.guide_enter).performClick();
            screen = next();
        }
        if (screen instanceof LoginActivity) {
            show(screen);
            ((EditText) screen.findViewById(R.id.account)).setText(System.getProperty("yaya.user", "doctor1"));
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("yaya.password", "123456"));
            screen.findViewById(R.id.login).performClick();
            Activity signedIn = next();
            // A refused sign-in stays on the login screen with the server's words.
            screen = signedIn != null ? signedIn : screen;
        }
        // Lets the screen's requests come back before it is shown.
        Poll.until(() -> false, 3000);
        show(screen);
    }

    private static Activity next() throws Exception {
        Intent intent = App.nextStarted();
        // No started intent means the current screen is the last one, and callers fall back to it.
        if (intent == null) {
            return null;
        }
        // The class is loaded by name from the intent's component, so any screen the app starts
        // can be built with its intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Activity show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + texts);
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        // Depth-first, so texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
