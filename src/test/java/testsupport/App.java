/*
 * Sets up what the app's tests need from the server side and from a signed-in user. server starts
 * a MeetingServer on the port of the yaya.http property, with the shipped data or the given data.
 * signIn posts to the login path under yaya.https and stores the returned user in the userinfo
 * preferences. createActivity signs a LeCloud create request to yaya.lecloud and saves the
 * returned id on a meeting using the stored session, so it comes after signIn. post sends the
 * forms createActivity needs, and nextStarted waits through Poll for the app's next started
 * activity.
 */
package testsupport;

import android.content.Context;
import android.content.Intent;

import cn.jalvonex.YaYaLive.utils.GetSign;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import meetingserver.MeetingServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The stand-in server on the address the app is pointed at, and the app's state as a signed-in
 * user leaves it.
 */
public final class App {
    private App() {
    }

    /** The server with the shipped data, or with the given data file text. */
    public static MeetingServer server(String json) throws IOException {
        // Resolved against the working directory the tests run from.
        Path data = Paths.get("stubs/server/meetingserver/meetings.json");
        if (json != null) {
            // Given text is written to a temp file so the server loads it the same way as the
            // shipped file.
            data = Files.createTempFile("meetings", ".json");
            Files.write(data, json.getBytes(StandardCharsets.UTF_8));
        }
        // Only the port of the yaya.http address is used; MeetingServer binds that port on the
        // loopback address.
        MeetingServer server = new MeetingServer(URI.create(System.getProperty("yaya.http")).getPort(), data);
        // The server is returned running, and the caller stops it.
        server.start();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in on the server and keeps the user as LoginActivity does. */
    public static void signIn(String username, String password) throws Exception {
        // The password goes as its MD5, which MeetingServer compares, ignoring case, with the
        // passwordMd5 it loaded.
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("yaya.https") + "/login!userLogin")
                .post(new FormEncodingBuilder().add("username", username).add("password", GetSign.getMD5(password)).build())
                .build()).execute().body().string();
        // On a failed sign-in, such as a wrong password or a user who is already signed in,
        // content is a message string and getJSONArray throws.
        JSONObject user = new JSONObject(body).getJSONArray("content").getJSONObject(0);
        // commit writes synchronously, so pref sees these values as soon as signIn returns; the
        // password is kept as its MD5, as it was sent.
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password", GetSign.getMD5(password))
                .putString("gzhuserid", user.getString("gzhuserid"))
                .putString("sessionid", user.getString("sessionid"))
                .putBoolean("autologin", true)
                .commit();
    }

    /** Creates the meeting's LeCloud activity and saves it on the meeting, as the live detail screen does. */
    public static String createActivity(int meetingId) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("method", "lecloud.cloudlive.activity.create");
        map.put("ver", "4.0");
        map.put("userid", "YOUR_LECLOUD_USER_ID");
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("activityName", "meeting " + meetingId);
        map.put("startTime", String.valueOf(System.currentTimeMillis()));
        // One hour after startTime; MeetingServer rejects an endTime that is not after startTime.
        map.put("endTime", String.valueOf(System.currentTimeMillis() + 3600000));
        // sign goes in last because it is computed from the other entries. MeetingServer
        // recomputes it over every key except sign and answers 10002 when the two differ.
        map.put("sign", GetSign.getSign(map));
        // An error reply holds errCode and errMsg instead, so getString throws.
        String activityId = new JSONObject(post(System.getProperty("yaya.lecloud") + "/live/execute", map))
                .getString("activityId");
        HashMap<String, String> save = new HashMap<>();
        // Reads the session id that signIn stored, so signIn must run first.
        save.put("jsessionid", pref("sessionid"));
        save.put("meetingid", String.valueOf(meetingId));
        save.put("actid", activityId);
        // The save reply is not checked.
        post(System.getProperty("yaya.http") + "/meetlive!saveMeetingLive", save);
        return activityId;
    }

    /** Posts the form and answers the body. */
    public static String post(String url, Map<String, String> form) throws IOException {
        FormEncodingBuilder body = new FormEncodingBuilder();
        // HashMap order is arbitrary, which is harmless here: MeetingServer reads fields by name
        // and sorts the keys when it checks a signature.
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        return new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build()).execute()
                .body().string();
    }

    public static String pref(String key) {
        return context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The next activity the app started, once it has been started. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // until idles the main looper every 20 ms; after 5000 ms with no started activity it gives
        // up, and null is returned.
        Poll.until(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }
}
