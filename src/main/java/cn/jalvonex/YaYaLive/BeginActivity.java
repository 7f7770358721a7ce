/*
 * Splash screen that, after a 1.2 second delay, picks the next screen: GuideActivity when the
 * guide has not been shown, LoginActivity when auto-login is off, and otherwise a background login
 * with the stored username and password. A successful login (status "0") writes the user id,
 * session id and credentials to the userinfo preferences that other screens read, then opens
 * MainActivity; any other status, an HTTP error or an exception on the login thread opens
 * LoginActivity instead. Each of these paths finishes this activity so it is not left on the back
 * stack.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.jalvonex.YaYaLive.bean.Login;
import cn.jalvonex.YaYaLive.utils.PrefUtils;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BeginActivity extends Activity {
    private OkHttpClient okhttp;
    /**
     * Created on the main thread with the activity, so the delayed check runs on the main thread
     * and may start activities directly.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin);
        initokhttps();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The decision runs 1200 ms after onStart, leaving the start layout on screen until then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //判断是否为第一次使用程序

                boolean is_guide_show = PrefUtils.getBoolean("is_guide_show", false, getApplicationContext());
                if (is_guide_show) {
                    SharedPreferences userinfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                    boolean is_autologin = userinfo.getBoolean("autologin", false);
                    Log.e("开始","");

                    if (is_autologin) {

                        String sfusername = userinfo.getString("username", "");
                        String sfpsd = userinfo.getString("password", "");

                        if (sfusername != null && sfpsd != null) {
                           // 调用登录方法
                            loginthread(sfusername,sfpsd);

                        }

                    } else {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), GuideActivity.class));
                    finish();
                }
            }
        }, 1200);

    }



     private void initokhttps() {
         okhttp = new OkHttpClient();
         // Only the connect time is limited; a server that cannot be reached within 10 seconds
         // makes the call throw, and loginthread turns that into a move to LoginActivity.
         okhttp.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the login POST on a new thread because execute() blocks; each outcome switches screens
     * on the main thread through runOnUiThread.
     */
    private void loginthread(final String username, final String userpsd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    Log.e("开始页面","开始联网 ");
                    try {
                        String psdMD5 = userpsd;//保存的密码已是MD5
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("username", username)
                                .add("password", psdMD5)
                                .build();
                        // Credentials go only in the form body of a POST to /login!userLogin.
                        Request request = new Request.Builder().url(YaYaApp.HTTPS_SERVER + "/login!userLogin")
                                .post(requestBody).build();
                        final Response response = okhttp.newCall(request).execute();
                        Log.e("开始页面","response.code(): "+response.code());
                        if (response.isSuccessful()) {
                            final String json = response.body().string();
                            final JSONObject jsonObject = new JSONObject(json);
                            final String status = jsonObject.getString("status");
                            Log.e("开始页面","status: "+status);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("开始页面","runOnUiThread:  begin");
                                    // The two checks are exclusive: any status other than "0" goes
                                    // back to the login screen, and "0" goes on to save the
                                    // session.
                                    if (!status.equals("0")) {
                                        Intent intent = new Intent(BeginActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    if (status.equals("0")) {

                                        Gson gson = new Gson();
                                        Login logininfo = gson.fromJson(json, Login.class);
                                        //保存个人信息
                                        SharedPreferences spf = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor spfedit = spf.edit();
                                        spfedit.putString("username",username);
                                        spfedit.putString("password", userpsd);
                                        // gzhuserid and sessionid are the keys AddElephantActivity
                                        // reads for its requests, and autologin is set so the next
                                        // start logs in again without the login screen.
                                        spfedit.putString("gzhuserid", String.valueOf(logininfo.getContent().get(0).getGzhuserid()));
                                        spfedit.putString("sessionid", logininfo.getContent().get(0).getSessionid());
                                        spfedit.putBoolean("autologin", true);
                                        // commit() writes synchronously, so the new session is
                                        // already stored when MainActivity opens.
                                        spfedit.commit();

                                        Intent intent = new Intent(BeginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            // The body is closed since it is not read on a failed response.
                            response.body().close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(BeginActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception on this thread, such as a connect timeout or a JSON parse
                        // error, sends the user to the login screen.
                        e.printStackTrace();
                        Log.e("开始页面","异常: "+ e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(BeginActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
            }
        }).start();
    }
    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of info, 32 characters long; if the digest
     * cannot be made, the exception is printed and the empty buffer is returned.
     */
    public String getMD5(String info) {

        StringBuffer buffer = new StringBuffer();

        try {
            // 得到一个信息摘要器
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(info.getBytes("UTF-8"));
            for (byte b : result) {
                // 通过使用 0xff 将负二进制数转换为正整数
                int number = b & 0xff;
                String str = Integer.toHexString(number);
                // toHexString drops a leading zero, so a byte of 10 gives "a" and is padded to
                // "0a", keeping two digits per byte.
                if (str.length() == 1) {
                    buffer.append("0");
                }
                buffer.append(str);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

}
