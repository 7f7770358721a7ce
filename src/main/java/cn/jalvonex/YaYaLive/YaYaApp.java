/*
 * Holds the server addresses used across the app and a login routine that chooses the first
 * screen. onCreate creates the OkHttpClient that loginthread needs, so the client exists before
 * any login runs. loginthread hashes the password with GetSign.getMD5, posts it on a new thread,
 * and on status "0" saves username, hashed password, gzhuserid and sessionid in "userinfo". The
 * worker then posts what=1 or what=2 to handler, which runs on the main thread and opens
 * MainActivity or LoginActivity.
 */
package cn.jalvonex.YaYaLive;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jalvonex.YaYaLive.bean.Login;
import cn.jalvonex.YaYaLive.utils.GetSign;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  YaYaApp 用于主要网络请求的处理
 */
public class YaYaApp extends Application {
    private static final String TAG = "YaYaApp";
    /**
     * 服务器地址：会议服务器的 https 与 http 地址、乐视云接口地址，可用系统属性 yaya.https、yaya.http、yaya.lecloud 改到别的服务器
     */
    public static final String HTTPS_SERVER = System.getProperty("yaya.https", "https://www.meetings.example:8993");
    public static final String HTTP_SERVER = System.getProperty("yaya.http", "http://www.meetings.example:8999");
    public static final String LECLOUD_API = System.getProperty("yaya.lecloud", "http://api.open.letvcloud.com");
    /**
     * 用户名
     */
    private String username ;
    /**
     * 密码
     */
    private String password ;
    private OkHttpClient okhttp;
    @Override
    public void onCreate() {
        super.onCreate();
        initokhttps();
    }

    /**
     * 用于处理登录请求的线程
     */
    private void loginthread(final String username, final String userpsd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The hash, not the plain password, is both sent and saved, which lets SecretLogin
                // resend the stored value directly.
                String psdMD5 = GetSign.getMD5(userpsd);
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("username", username)
                        .add("password", psdMD5)
                        .build();
                Request request = new Request.Builder()
                        .url(YaYaApp.HTTPS_SERVER + "/login!userLogin")
                        .post(requestBody)
                        .build();
                try {
                    Response response = okhttp.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        Log.e(TAG, "status: " + status);
                        // Status "-1" leads to the login screen; any status other than "-1" or "0"
                        // sends no message and no screen opens.
                        if (status.equals("-1")) {
                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                            }

                        if (status.equals("0")) {
                            Gson gson = new Gson();
                            Login logininfo = gson.fromJson(result, Login.class);
                            SharedPreferences spf = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor spfedit = spf.edit();
                            spfedit.putString("username", username);
                            spfedit.putString("password", psdMD5);
                            spfedit.putString("gzhuserid", String.valueOf(logininfo.getContent().get(0).getGzhuserid()));
                            spfedit.putString("sessionid", logininfo.getContent().get(0).getSessionid());
                            spfedit.commit();
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    } else {
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network and JSON parsing failures are treated like a rejected login and open
                    // the login screen.
                    handler.sendEmptyMessage(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * 用于接收子线程传来的网络请求接口处理结果，如果登录失败则跳转到登录页面，如果登陆成功跳转到主页面
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    Intent intent= new Intent(getApplicationContext(),MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 2:
                    Intent intentL = new Intent(getApplicationContext(),LoginActivity.class);
                    intentL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentL);
                    break;
            }
        }
    };
    private void  initokhttps(){
        okhttp = new OkHttpClient();
        okhttp.setConnectTimeout(10, TimeUnit.SECONDS);
    }
}
