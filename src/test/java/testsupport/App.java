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
        Path data = Paths.get("stubs/server/meetingserver/meetings.json");
        if (json != null) {
            data = Files.createTempFile("meetings", ".json");
            Files.write(data, json.getBytes(StandardCharsets.UTF_8));
        }
        MeetingServer server = new MeetingServer(URI.create(System.getProperty("yaya.http")).getPort(), data);
        server.start();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in on the server and keeps the user as LoginActivity does. */
    public static void signIn(String username, String password) throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("yaya.https") + "/login!userLogin")
                .post(new FormEncodingBuilder().add("username", username).add("password", GetSign.getMD5(password)).build())
                .build()).execute().body().string();
        JSONObject user = new JSONObject(body).getJSONArray("content").getJSONObject(0);
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password", password)
                .putString("gzhuserid", user.getString("gzhuserid"))
                .putString("sessionid", user.getString("sessionid"))
                .putBoolean("autologin", true)
                .commit();
    }

    public static String pref(String key) {
        return context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The next activity the app started, once it has been started. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        Poll.until(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }
}
