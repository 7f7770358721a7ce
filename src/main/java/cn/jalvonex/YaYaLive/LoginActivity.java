/*
 * Login screen that prefills the account and password fields from the "userinfo" preferences and
 * shows each field's clear button only while that field has text. Tapping login starts a worker
 * thread that posts the trimmed account and a hashed password to the server. The response is then
 * handed to the UI thread through runOnUiThread. A "status" of "-1" shows the server's message in
 * a banner, which ShowThread hides two seconds later through the handler. A "status" of "0" stores
 * the account, hash, user id and session id, then opens MainActivity in a fresh task, and failed
 * requests show a toast.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.bean.Login;
import cn.jalvonex.YaYaLive.view.AlertPopupWindow;
import cn.jalvonex.YaYaLive.view.AutoCompleteEditText;
import cn.jalvonex.YaYaLive.view.CircleImageView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG="LoginActivity";
    private OkHttpClient okhttp;
    /**
     * Read in onCreate for the prefill, read again by the worker to compare passwords, and
     * reassigned when a login succeeds.
     */
    private SharedPreferences spf;
    private AutoCompleteEditText account;
    private Button login;
    private EditText password;
    /**
     * Overwritten on every tap, but the worker uses its own final parameters, not these fields.
     */
    private String username="";
    private String userpsd="";
    private CircleImageView deleteaccount;
    private CircleImageView deletepassword;
    private TextView logintoast;
    private RelativeLayout login_layout;
    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch
     * views; only what == 1, sent by ShowThread, hides the banner, and other codes are ignored.
     */
    Handler handler =new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    logintoast.setVisibility(View.GONE);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any login attempt; it sets only a 10 second connect timeout, so read and
        // write timeouts keep the library defaults.
        initokhttps();
        setContentView(R.layout.acrivity_login);
        login =(Button) findViewById(R.id.login);
        account =(AutoCompleteEditText) findViewById(R.id.account);
        password =(EditText) findViewById(R.id.password);
        deleteaccount =(CircleImageView) findViewById(R.id.deleteaccount);
        deletepassword =(CircleImageView) findViewById(R.id.deletepassword);
         logintoast=(TextView)findViewById(R.id.logintoast);
        login_layout=(RelativeLayout) findViewById(R.id.login_layout);
        // The stored password is the MD5 hex saved by an earlier successful login, not the text
        // the user typed.
        spf = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String name = spf.getString("username", "");
        String psw = spf.getString("password", "");
        // No text watcher is attached yet, so setText fires nothing and clear-button visibility is
        // set by hand below.
        account.setText(name);
        if (name.equals("") || name == null) {//账号为空时不显示清除
            deleteaccount.setVisibility(View.GONE);
        } else {
            deleteaccount.setVisibility(View.VISIBLE);
        }
        password.setText(psw);
        if (psw.equals("") || psw == null) {//密码为空时不显示清除
            deletepassword.setVisibility(View.GONE);
        } else {
            deletepassword.setVisibility(View.VISIBLE);
        }
        // The watchers are attached after the prefill, so from here on they keep the clear buttons
        // in step with each edit.
        isshowdeletebtn();
        deleteaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field fires the watcher, which then hides this button.
                account.setText(null);
            }
        });
        deletepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password.setText(null);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Trimming drops outer spaces, so a remembered hash only matches if the field
                 // still holds exactly the stored value.
                 username=account.getText().toString().trim();
                 userpsd=password.getText().toString().trim();
                loginthread(username,userpsd);
            }
        });
    }
    private void initokhttps() {
        okhttp = new OkHttpClient();
        okhttp.setConnectTimeout(10, TimeUnit.SECONDS);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The network call blocks, so each tap starts a separate thread rather than running on the
     * main thread.
     */
    private void loginthread(final String username,final String userpsd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "开始联网登录 ");
                try {
                    //记住的密码保存的是MD5，未改动时直接发送
                    final String psdMD5 = userpsd.equals(spf.getString("password", "")) ? userpsd : getMD5(userpsd);
                    RequestBody requestBody = new FormEncodingBuilder()
                           .add("username", username)
                            .add("password", psdMD5)
                            .build();
                    final Request request = new Request.Builder()
                            .url(YaYaApp.HTTPS_SERVER + "/login!userLogin")
                            .post(requestBody)
                            .build();
                    // Blocks this worker until a response or timeout; an IOException falls to the
                    // outer catch and shows the toast.
                    Response response = okhttp.newCall(request).execute();
                    Log.e(TAG, "response.code(): " + response.code());
                    // Only 2xx codes count as success; any other code closes the body and shows a
                    // toast.
                    if (response.isSuccessful()) {
                        // The body can be read only once, so this one string feeds both the
                        // JSONObject here and Gson later.
                        final String json = response.body().string();
                        final JSONObject jsonObject = new JSONObject(json);
                        // A missing "status" key throws JSONException, caught by the outer handler
                        // as a network error.
                        final String status=jsonObject.getString("status");
                        Log.e(TAG, "status: "+status);
                        // Views may be changed only on the UI thread, so the reply is handled
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "runOnUiThread:  begin");
                                try {
                                    // This case shows the popup and then also falls into the next
                                    // block, so the banner repeats the same content; the empty
                                    // confirm callback only closes the popup.
                                    if(status.equals("-1")&&jsonObject.getString("content").equals("用户已登录"))
                                    {
                                        new AlertPopupWindow(LoginActivity.this, "你的账号已经在另外设备登录。需在另外设备退出此账号，才可以登录。", "确定", new AlertPopupWindow.onAlertConfirmListener() {
                                            @Override
                                            public void confirm() {
                                            }
                                        }).show(login_layout);
                                    }
                                    // Each "-1" reply starts its own timer, so with several quick
                                    // failures the earliest timer hides whatever banner is
                                    // showing.
                                    if(status.equals("-1"))
                                    {
                                        logintoast.setText(jsonObject.getString("content"));
                                        logintoast.setVisibility(View.VISIBLE);
                                        new Thread(new LoginActivity.ShowThread()).start();
                                    }

                                    // Gson parses the same JSON into Login, and this code expects
                                    // content to hold at least one entry for the user id and
                                    // session id.
                                    if(status.equals("0")) {
                                        Gson gson = new Gson();
                                        Login logininfo = gson.fromJson(json, Login.class);

                                        spf = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor spfedit = spf.edit();
                                        spfedit.putString("username", username);//停留在客户端设备上
                                        spfedit.putString("password", psdMD5);//停留在客户端设备上的只有MD5
                                        spfedit.putString("gzhuserid", String.valueOf(logininfo.getContent().get(0).getGzhuserid()));
                                        spfedit.putString("sessionid", logininfo.getContent().get(0).getSessionid());
                                        // The flag is written alongside the session data in the
                                        // same commit.
                                        spfedit.putBoolean("autologin", true);
                                        // commit writes synchronously, so the data is on disk
                                        // before MainActivity starts.
                                        spfedit.commit();
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back
                                        // from MainActivity cannot return to this screen.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        LoginActivity.this.finish();
                                    }

                                } catch (JSONException e) {
                                    // Only JSON errors are caught inside this UI runnable.
                                    e.printStackTrace();
                                    Log.e(TAG, "runOnUiThread异常: "+e.toString() );
                                }
                            }
                        });
                    } else {
                        // Closing the unread body releases the connection.
                        response.body().close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches every failure on the worker, including timeouts and JSON errors
                    // raised before the UI hop.
                    e.printStackTrace();
                    Log.e(TAG, "异常: "+e.toString() );
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    //判断是否显示清除按钮
    private void isshowdeletebtn() {
        // All three callbacks run the same check; beforeTextChanged sees the old text, so
        // afterTextChanged gives the final visibility.
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String zh = account.getText().toString();
                if (zh.equals("") || zh == null) {
                    deleteaccount.setVisibility(View.GONE);
                } else {
                    deleteaccount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String zh = account.getText().toString();
                if (zh.equals("") || zh == null) {
                    deleteaccount.setVisibility(View.GONE);
                } else {
                    deleteaccount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String zh = account.getText().toString();
                if (zh.equals("") || zh == null) {
                    deleteaccount.setVisibility(View.GONE);
                } else {
                    deleteaccount.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same rule as the account watcher, applied to the password clear button.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String ps = password.getText().toString();
                if (ps.equals("") || ps == null) {
                    deletepassword.setVisibility(View.GONE);
                } else {
                    deletepassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String ps = password.getText().toString();
                if (ps.equals("") || ps == null) {
                    deletepassword.setVisibility(View.GONE);
                } else {
                    deletepassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String ps = password.getText().toString();
                if (ps.equals("") || ps == null) {
                    deletepassword.setVisibility(View.GONE);
                } else {
                    deletepassword.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and is reported as handled by returning true; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte digest of the UTF-8 bytes; if an
     * exception is caught, it returns whatever was appended so far.
     */
    public String getMD5(String info) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bDigest = md.digest(info.getBytes("UTF-8"));
            for (byte b : bDigest) {
                // %02x treats a negative byte as unsigned and pads to two digits, so -1 becomes
                // "ff" and 10 becomes "0a".
                String strTemp = String.format("%02x", b);//10进制转16进制
                sb.append(strTemp);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Sleeps on its own thread so the main thread stays free, then posts to the handler, which
     * hides the banner on the main thread.
     */
    class ShowThread implements Runnable{//延时任务类

        @Override
        public void run() {
            try {
                Thread.sleep(2000);//睡眠指定的毫秒数
                Message message=new Message();
                // Matches case 1 in the handler's switch.
                message.what=1;
                handler.sendMessage(message);

            } catch (InterruptedException e) {
                // If interrupted, no message is sent and the banner stays visible.
                e.printStackTrace();
            }
        }

    }
}
