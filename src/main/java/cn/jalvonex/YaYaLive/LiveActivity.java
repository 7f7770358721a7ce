/*
 * Reads the meeting id, name and activity id from the Intent and the session id from the
 * "userinfo" preferences. On a background thread it fetches the meeting's state and end time and
 * turns them into a RecorderInfo. After the first successful fetch only, it requests the push URL,
 * initialises the LetvPublisher on the UI thread and enables the controls. Publish callbacks
 * update the status text: code 1003 offers to open IncreaseMeetingtimeActivity, and code 1006
 * stops the stream. When the extension screen returns through onNewIntent, the meeting is fetched
 * again and only the existing RecorderInfo's fields are rewritten.
 */
package cn.jalvonex.YaYaLive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.bean.MeetingInfo;
import cn.jalvonex.YaYaLive.bean.Pushurl;
import cn.jalvonex.YaYaLive.utils.GetSign;
import cn.jalvonex.YaYaLive.view.AlertPopupWindow;

import com.google.gson.Gson;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.LetvPublisher;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间：取会议的结束时间和状态、活动的推流地址后，通过 LetvPublisher 推摄像头的音视频；延长会议后回到这里
 */
public class LiveActivity extends Activity {
    private static final String TAG = "LiveActivity";
    private CameraSurfaceView live_surface;
    private TextView live_meeting_name;
    private TextView live_message;
    private Button live_start;
    private Button live_switch_camera;
    private Button live_flash;
    private Button live_back;

    private String meetingid;
    private String meetingname;
    private String activityId;
    private String jsessionid;
    private OkHttpClient okhttp = new OkHttpClient();
    private Gson gson = new Gson();
    /**
     * Parses live_end_time from the meeting response in the device's default time zone. A string
     * that does not match this pattern throws ParseException, which is shown to the user as
     * "网络异常".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Obtained once through getInstance(); every control acts on this instance, and onDestroy
     * releases it.
     */
    private LetvPublisher publisher = LetvPublisher.getInstance();
    /**
     * Stays null until the first successful meeting fetch, and that null check decides whether the
     * push URL is requested.
     */
    private RecorderInfo recorderInfo;//直播活动信息，延长会议后只更新结束时间
    /**
     * Both flags start false and flip on each click; nothing reads the publisher's real state
     * back, so they only track this activity's own toggles.
     */
    private boolean frontCamera = false;
    private boolean flashOn = false;

    /*推流状态回调，可能来自计时线程*/
    private PublishListener publishListener = new PublishListener() {
        @Override
        public void onPublish(final int code, final String msg, Object... obj) {
            // The callback can arrive off the main thread, so the text update and any popup are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    live_message.setText(msg);
                    // Confirming the popup starts IncreaseMeetingtimeActivity with this meeting
                    // id; cancelling only closes it.
                    if (code == 1003) {
                        new AlertPopupWindow(LiveActivity.this, msg + "，是否延长会议时间？", "取消", new AlertPopupWindow.onAlertCancelListener() {
                            @Override
                            public void cancel() {
                            }
                        }, "延长", new AlertPopupWindow.onAlertConfirmListener() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(LiveActivity.this, IncreaseMeetingtimeActivity.class);
                                intent.putExtra("meetingid", meetingid);
                                startActivity(intent);
                            }
                        }).show(live_surface);
                    }
                    // Stops publishing and resets the start button label to "开始直播".
                    if (code == 1006) {
                        stopLive();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        live_surface = (CameraSurfaceView) findViewById(R.id.live_surface);
        live_meeting_name = (TextView) findViewById(R.id.live_meeting_name);
        live_message = (TextView) findViewById(R.id.live_message);
        live_start = (Button) findViewById(R.id.live_start);
        live_switch_camera = (Button) findViewById(R.id.live_switch_camera);
        live_flash = (Button) findViewById(R.id.live_flash);
        live_back = (Button) findViewById(R.id.live_back);

        Intent intent = getIntent();
        meetingid = intent.getStringExtra("meetingid");
        meetingname = intent.getStringExtra("meetingname");
        activityId = intent.getStringExtra("activityId");
        live_meeting_name.setText(meetingname);
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        jsessionid = sp.getString("sessionid", "");
        // On an ordinary launch there is no "minutes" extra, so no toast appears.
        showMinutes(intent);

        // On API 23 and above, asks for camera and microphone together if either one is missing;
        // the fetch below starts without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        }
        //推流器准备好之前不能开始直播、切换摄像头或开关闪光灯
        setControlsEnabled(false);
        // The first fetch leads, through getPushurlThread, to publisher initialisation and then
        // re-enables the controls disabled above.
        getMeetingLiveThread();

        /*开始或停止直播*/
        live_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running publisher is stopped; otherwise publish() is tried, and the label and
                // message change only if it returns true.
                if (publisher.isRecording()) {
                    stopLive();
                } else if (publisher.publish()) {
                    live_message.setText("正在直播");
                    live_start.setText("停止直播");
                }
            }
        });
        /*切换前后摄像头*/
        live_switch_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before sending, so the value sent matches the new state: from the
                // initial false, the first click sends 7 and the next sends 6.
                frontCamera = !frontCamera;
                publisher.getRecorderContext().sendFlag(frontCamera ? 7 : 6);
            }
        });
        /*打开或关闭闪光灯*/
        live_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the camera toggle: from the initial false, the first click sends
                // 2 and the second sends 3.
                flashOn = !flashOn;
                publisher.getRecorderContext().sendFlag(flashOn ? 2 : 3);
            }
        });
        live_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops publishing before finishing; the publisher itself is released later, in
                // onDestroy.
                stopLive();
                finish();
            }
        });
    }

    /**
     * 延长会议后回到直播间：提示延长的分钟数，并重新取结束时间
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras are read from the passed intent, because getIntent() is not replaced here.
        showMinutes(intent);
        // recorderInfo is already set by now, so this fetch only rewrites state and end time on
        // the existing object and does not request a new push URL.
        getMeetingLiveThread();
    }

    private void showMinutes(Intent intent) {
        String minutes = intent.getStringExtra("minutes");
        if (minutes != null) {
            Toast.makeText(this, "会议已延长" + minutes + "分钟", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopLive() {
        // Shared by the start button, the 1006 callback, the back button and the Back key. It
        // leaves the controls enabled, so the stream can be started again.
        publisher.stopPublish();
        live_start.setText("开始直播");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the publisher must not be used by this activity after this
        // call.
        publisher.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopLive();
            finish();
        }
        // Returns true for Back so the key is consumed after stopLive and finish; other keys go to
        // the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                live_message.setText(msg);
            }
        });
    }

    /**
     * 获取会议的结束时间和状态：状态1未开始、2进行中、3已结束，对应活动状态0、1、2
     */
    private void getMeetingLiveThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The session id is sent twice: as the ;jsessionid= path parameter and as a
                    // form field in the POST body.
                    String meetinginfourl = YaYaApp.HTTP_SERVER + "/meetlive!getMeetingLive;jsessionid=" + jsessionid + "?";
                    RequestBody requestBody = new FormEncodingBuilder().add("jsessionid", jsessionid).add("meetingid", meetingid).build();
                    Request request = new Request.Builder().url(meetinginfourl).post(requestBody).build();
                    Response response = okhttp.newCall(request).execute();
                    String result = response.body().string();
                    JSONObject object = new JSONObject(result);
                    // Any status other than "0" shows the server's content text and leaves
                    // recorderInfo untouched. After a failed first fetch the push URL is therefore
                    // not requested.
                    if (!object.getString("status").equals("0")) {
                        showMessage(object.getString("content"));
                        return;
                    }
                    // The body is parsed twice, once as a JSONObject for status and once with Gson
                    // for the data, and only the first content entry is used.
                    MeetingInfo.ContentBean meeting = gson.fromJson(result, MeetingInfo.class).getContent().get(0);
                    // Reuses the object already passed to initPublisher instead of creating a new
                    // one, so that same reference receives the new values.
                    RecorderInfo info = recorderInfo != null ? recorderInfo : new RecorderInfo();
                    info.needRecord = 1;
                    // Subtracts one to map meeting state to activity state; for example, meeting
                    // state 2 becomes activity state 1.
                    info.activityState = meeting.getState() - 1;
                    // Converts milliseconds to seconds by integer division; for example, 123456789
                    // ms becomes 123456.
                    info.endTime = dateFormat.parse(meeting.getLive_end_time()).getTime() / 1000;
                    // Only the first successful fetch stores the object and then requests the push
                    // URL on this same background thread.
                    if (recorderInfo == null) {
                        recorderInfo = info;
                        getPushurlThread();
                    }
                } catch (IOException | JSONException | ParseException e) {
                    Log.e(TAG, "获取会议信息异常: " + e.toString());
                    showMessage("网络异常");
                }
            }
        }).start();
    }

    private void setControlsEnabled(boolean enabled) {
        live_start.setEnabled(enabled);
        live_switch_camera.setEnabled(enabled);
        live_flash.setEnabled(enabled);
    }

    /**
     * 获取活动的推流地址，然后准备推流
     */
    private void getPushurlThread() {
        // Does blocking network I/O on the calling thread; here that is the meeting-fetch thread.
        String methodpush = "lecloud.cloudlive.activity.getPushUrl";
        String pushtimestamp = String.valueOf(System.currentTimeMillis());
        HashMap<String, String> pushmap = new HashMap<>();
        pushmap.put("method", methodpush);
        pushmap.put("ver", "4.0");
        pushmap.put("userid", "YOUR_LECLOUD_USER_ID");
        pushmap.put("timestamp", pushtimestamp);
        pushmap.put("activityId", activityId);
        // The signature covers exactly these map entries. The query string below repeats the same
        // values, including this timestamp, so it matches what was signed.
        String sign = GetSign.getSign(pushmap);
        String getpushurl = YaYaApp.LECLOUD_API + "/live/execute?method=" + methodpush + "&ver=4.0&userid=YOUR_LECLOUD_USER_ID" +
                "&sign=" + sign + "&timestamp=" + pushtimestamp + "&activityId=" + activityId;
        try {
            Response responsepush = okhttp.newCall(new Request.Builder().url(getpushurl).build()).execute();
            // A non-2xx reply is logged with its code and leaves the controls disabled.
            if (!responsepush.isSuccessful()) {
                Log.e(TAG, "推流返回码: " + responsepush.code());
                showMessage("获取推流地址失败");
                return;
            }
            // Uses the push URL of the first entry in lives.
            final String pushurl = gson.fromJson(responsepush.body().string(), Pushurl.class).getLives().get(0).getPushUrl();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished while the request was running; in that case
                    // initialisation is skipped so the camera is not bound to a closing activity.
                    if (isFinishing()) {
                        return;
                    }
                    // initPublisher runs before bindingGLView, and the controls are enabled last,
                    // so publish and the flag buttons are only reachable after both steps.
                    publisher.initPublisher(LiveActivity.this, recorderInfo, pushurl, publishListener);
                    publisher.getVideoRecordDevice().bindingGLView(live_surface);
                    setControlsEnabled(true);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "获取推流地址异常: " + e.toString());
            showMessage("网络异常");
        }
    }
}
