/*
 * Logs in again in the background with credentials saved earlier in the "userinfo" preferences,
 * refreshing the stored gzhuserid and sessionid. loginthread creates a new OkHttpClient with a
 * 10-second connect timeout, copies the saved username and password into static fields, and only
 * when both exist starts a thread that posts them to the HTTPS login endpoint. On status "0" the
 * ids from the first content entry are written back; other outcomes are only logged or ignored,
 * and the caller is never told the result.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jalvonex.YaYaLive.bean.Login;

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

public class SecretLogin {
    /**
     * These static fields are replaced on every call and read later by the worker thread, so a
     * second call before a thread sends its request changes what that thread sends.
     */
    public static OkHttpClient okhttp;
    public static String username;
    public static String password;
    /**
     * 用于处理登录请求的线程
     */
    public static void  loginthread(final Activity activity){
        okhttp = new OkHttpClient();
        okhttp.setConnectTimeout(10, TimeUnit.SECONDS);


            SharedPreferences spf = activity.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
            username = spf.getString("username",null);
            password = spf.getString("password",null);
            if (username!=null&&password!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved value is sent unchanged; YaYaApp stores the already hashed
                        // password under "password", so no hashing happens here.
                        String psdMD5 = password;//保存的密码已是MD5
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("username",username)
                                .add("password",psdMD5)
                                .build();
                        Request request = new Request.Builder()
                                .url(YaYaApp.HTTPS_SERVER + "/login!userLogin")
                                .post(requestBody)
                                .build();
                        try {
                            Response response=okhttp.newCall(request).execute();
                            if (response.isSuccessful()){
                                String result= response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                // getString throws JSONException when "status" is absent; that is
                                // caught below and only printed.
                                String status=jsonObject.getString("status");
                                if (status.equals("-1")){
                                    Log.e("偷偷登录","失败");
                                }
                                if (status.equals("0")){
                                    Log.e("偷偷登录","成功");
                                    Gson gson=new Gson();
                                    Login logininfo = gson.fromJson(result,Login.class);
                                    SharedPreferences spf =activity.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor spfedit =spf.edit();
                                    // Only the first entry of the parsed content list is read for
                                    // both ids.
                                    spfedit.putString("gzhuserid",String.valueOf(logininfo.getContent().get(0).getGzhuserid()));
                                    spfedit.putString("sessionid",logininfo.getContent().get(0).getSessionid());
                                    // commit writes synchronously, which is acceptable here
                                    // because this runs on the worker thread.
                                    spfedit.commit();
                                }
                            } else {
                                // A non-2xx response is not parsed; closing its body releases the
                                // connection.
                                response.body().close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
    }
}
