/*
 * Lets a user extend a running live meeting by a number of minutes and pay for it with a credit
 * balance. onCreate reads the session id and user id from the "userinfo" preferences and loads the
 * meeting record on a background thread. That thread fills meetingInfobean, end_time and
 * activityId, which the text watcher and confirm handler later read. onStart loads the current
 * balance and wires the listeners: typing minutes recomputes the cost from the meeting's viewer
 * limit. Confirm either offers a recharge through AddElephantActivity or pushes the new end time
 * to the cloud live API, then reports the delay and payment to the app server, then opens
 * LiveActivity.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.bean.Elephantnum;
import cn.jalvonex.YaYaLive.bean.MeetingInfo;
import cn.jalvonex.YaYaLive.utils.GetSign;
import cn.jalvonex.YaYaLive.view.AlertPopupWindow;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call runs on a plain Thread with a blocking OkHttp execute, and any view change is
 * posted back with runOnUiThread.
 */
public class IncreaseMeetingtimeActivity extends Activity {

    private ImageView back;
    private LinearLayout parent_layout;
    private TextView now_elephant_num;
    private EditText increase_minute;
    private TextView pay_elephant_num;
    private TextView rule;
    private Button confirm;
    private Button add_elephant;

    /**
     * Session id sent both as a form field and as a ";jsessionid=" path parameter on every
     * app-server URL; empty string when the preference is absent.
     */
    private String jsessionid;
    private String gzhuserid;

    private OkHttpClient okhttp;
    private Gson gson;

    private static final String TAG = "IncreaseMeetingtime";
    /**
     * Meeting id received from the launching Intent under "meetingid"; used to fetch the meeting
     * and again when reporting the delay.
     */
    private String meetingid;
    /**
     * Stays null until the meeting-info request succeeds with status "0"; the cost watcher skips
     * recalculation and confirm shows the failure toast while it is null.
     */
    private MeetingInfo meetingInfobean;
    /**
     * End time string from the server, parsed and re-formatted with dateFormat, so its layout must
     * match "yyyy-MM-dd HH:mm:ss".
     */
    private String end_time;
    private SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    /**
     * Overwritten by the extension thread on each confirm; they hold the last signed cloud API
     * call.
     */
    private String method;
    private String timestamp;
    private String sign;
    private String activityId;
    /**
     * Form content-type header, added only to the cloud API request; the app-server requests rely
     * on OkHttp's form body type.
     */
    private String head = "Content-Type";
    private String headvalue = "application/x-www-form-urlencoded;charset=utf-8";

    /**
     * App-server URL for the delay request, rebuilt each time an extension is reported.
     */
    private String upurl;

    /**
     * Last balance read from the server; passed as a string extra to AddElephantActivity so the
     * recharge screen can show it.
     */
    private int elephantnum;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_increasemeetingtime );
        parent_layout = (LinearLayout) findViewById( R.id.increasemt_layout );
        back = (ImageView) findViewById( R.id.activity_increasemt_back );
        now_elephant_num = (TextView) findViewById( R.id.elephant_num );
        increase_minute = (EditText) findViewById( R.id.minute );
        pay_elephant_num = (TextView) findViewById( R.id.pay_num );
        rule = (TextView) findViewById( R.id.rule );
        confirm = (Button) findViewById( R.id.confirm_btn );
        add_elephant = (Button) findViewById( R.id.add_elephant_btn );

        // Both values fall back to "" when not stored, and are then sent as empty form fields.
        SharedPreferences sp = getSharedPreferences( "userinfo", MODE_PRIVATE );
        jsessionid = sp.getString( "sessionid" ,"");
        gzhuserid = sp.getString( "gzhuserid" ,"");
        Log.e( TAG, "gzhuserid: "+gzhuserid );
        okhttp = new OkHttpClient(  );
        gson = new Gson();

        // Starts the meeting lookup immediately; it finishes asynchronously, so the user can reach
        // confirm before meetingInfobean is set.
        meetingid = getIntent().getStringExtra( "meetingid" );
        Log.e( TAG,"meetingid:    "+meetingid );
        getMeetingInfoThread();

    }

    @Override
    protected void onStart() {
        // onStart runs again whenever the activity returns to the foreground, for example after
        // the recharge screen closes, so the balance shown is refreshed then.
        super.onStart();

        //获取象数量
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls getCreditRule with the session and user ids; the balance is the
                    // gzhcredit of the first element of the response content.
                    String getelephantnumurl = YaYaApp.HTTP_SERVER + "/meetlive!getCreditRule;jsessionid=" + jsessionid + "?";
                    final RequestBody requestBody = new FormEncodingBuilder()
                            .add( "jsessionid", jsessionid )
                            .add( "gzhuserid", gzhuserid )
                            .build();
                    Request request = new Request.Builder()
                            .url( getelephantnumurl )
                            .post( requestBody )
                            .build();
                    Response response = okhttp.newCall( request ).execute();
                    if (response.isSuccessful()){
                        final String result = response.body().string();
                        Log.e( TAG, "获取象数返回结果: "+result );
                        final JSONObject jsonObject = new JSONObject( result );
                        // JSON is parsed on the worker thread, but the status check and text
                        // update run on the UI thread because they touch views and the elephantnum
                        // field the click handlers read.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any status other than "0" leaves the previous balance and
                                    // label unchanged without any message.
                                    if (jsonObject.getString( "status" ).equals( "0" )){
                                        Elephantnum elephantbean = gson.fromJson( result, Elephantnum.class );
                                        elephantnum = elephantbean.getContent().get( 0 ).getGzhcredit();
                                        now_elephant_num.setText( String.valueOf( elephantnum) );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } );

                    }else {
                        Log.e(TAG,"获取象数失败: "+response.code());
                        // On an unsuccessful code the body is closed without reading, and the
                        // label keeps its previous text.
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } ).start();

        // onBackPressed already finishes a plain Activity; the extra finish() is harmless because
        // finishing twice has no further effect.
        back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        } );

        // Recomputes the cost on every edit, once the field is non-empty and the meeting record
        // has arrived; otherwise the cost label keeps its old value.
        increase_minute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (increase_minute.getText().toString().length()>0 && meetingInfobean != null){
                    int max_number = Integer.valueOf( meetingInfobean.getContent().get( 0 ).getMax_number() );
                    Log.e( "观看人数    ", meetingInfobean.getContent().get( 0 ).getMax_number() );
                    // Cost is 0.15 × viewer limit × minutes × 60 / 1024 × 10, truncated to int.
                    // Example: limit 100 and 30 minutes gives 15, 450, 27000, 26.37, 263.67, so
                    // 263.
                    int number = (int) ( 0.15*max_number*Integer.valueOf( increase_minute.getText().toString() )*60.0/1024.0*10.0);
                    // Floor of 10: limit 10 and 5 minutes computes 4.39, truncated to 4, and is
                    // raised to 10.
                    if (number < 10){
                        number = 10;
                    }
                    pay_elephant_num.setText( String.valueOf( number ) );
                }
            }
        });

        //点击了确定按钮,判断象数是否充足
        confirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("点击了确定按钮","  aaaa  ");
                String yctime = increase_minute.getText().toString();
                // Empty input is rejected first; the meeting-record check follows because the
                // extension needs end_time and activityId from it.
                if (yctime.equals( "" ) || yctime == null){
                    Toast.makeText( IncreaseMeetingtimeActivity.this,"请输入延长会议时间",Toast.LENGTH_SHORT ).show();
                }else if (meetingInfobean == null){//会议信息未取得，无法延长
                    extendFailed.run();
                }else {
                    // Compares the two label texts, not the fields, so the balance label must hold
                    // the number written by the balance request and the cost label the watcher's
                    // result.
                    int now_num = Integer.parseInt( now_elephant_num.getText().toString() );
                    Log.e( TAG, "now_num: "+now_num );
                    int need_num = Integer.parseInt( pay_elephant_num.getText().toString() );
                    Log.e( TAG, "need_num: "+need_num );
                    // Short balance opens a popup; confirming there goes to the recharge screen
                    // and this activity stays open, so onStart refreshes the balance on return.
                    if (now_num < need_num){
                        new AlertPopupWindow( IncreaseMeetingtimeActivity.this, "象数不足,是否充值?", "取消", new AlertPopupWindow.onAlertCancelListener() {
                            @Override
                            public void cancel() {

                            }
                        }, "确定", new AlertPopupWindow.onAlertConfirmListener() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent( IncreaseMeetingtimeActivity.this,AddElephantActivity.class );
                                intent.putExtra( "elephantnum",String.valueOf( elephantnum ) );
                                startActivity( intent );
                            }
                        } ).show( parent_layout );
                    }else {
                        //修改结束时间并请求服务器，扣除象数量
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // New end in epoch milliseconds is the old end plus minutes ×
                                    // 60 × 1000; for an old end of 14:00:00 and 30 minutes,
                                    // 1,800,000 ms is added, giving 14:30:00.
                                    final String now_end_time = String.valueOf( dateFormat.parse( end_time ).getTime() + Integer.valueOf( increase_minute.getText().toString() ) * 60 * 1000 );
                                    Log.e( TAG, "end_time: "+ dateFormat.parse( end_time ).getTime() );
                                    Log.e( TAG, "now_end_time: "+now_end_time );
                                    method = "lecloud.cloudlive.activity.modify";
                                    timestamp = String.valueOf( System.currentTimeMillis() );
                                    // Holds every parameter of the request except sign; GetSign
                                    // computes the signature over this map, and the signature is
                                    // then sent alongside the same values.
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put( "method", method );
                                    map.put( "ver", "4.0" );
                                    map.put( "userid", "YOUR_LECLOUD_USER_ID" );
                                    map.put( "timestamp", timestamp );
                                    map.put( "activityId", activityId );
                                    map.put( "endTime", now_end_time );
                                    sign = GetSign.getSign( map );
                                    map.put( "sign", sign );

                                    // Must carry exactly the values put in the map, or the
                                    // signature sent will not match the parameters.
                                    RequestBody requestBody = new FormEncodingBuilder()
                                            .add( "method", method )
                                            .add( "ver", "4.0" )
                                            .add( "userid", "YOUR_LECLOUD_USER_ID" )
                                            .add( "timestamp", timestamp )
                                            .add( "sign",sign )
                                            .add( "activityId", activityId )
                                            .add( "endTime",now_end_time )
                                            .build();
                                    Request request = new Request.Builder()
                                            .header( head,headvalue )
                                            .url( YaYaApp.LECLOUD_API + "/live/execute" )
                                            .post( requestBody )
                                            .build();
                                    // The cloud API body is closed unread; only the HTTP status
                                    // decides success, so an error reported inside a 200 body
                                    // still counts as success here.
                                    Response response = okhttp.newCall( request ).execute();
                                    response.body().close();
                                    // The app server is told about the delay only after the cloud
                                    // end time was changed, so credits are charged only for an
                                    // extension the live service accepted.
                                    if (response.code() == 200){
                                        Log.e( TAG, "修改结束时间成功乐视: " );
                                        runOnUiThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posting to the UI thread and then starting another
                                                // thread moves the second blocking request off the
                                                // main thread again, where Android does not allow
                                                // network calls.
                                                new Thread( new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {

                                                            // Converts the new epoch milliseconds back to the
                                                            // server's text layout, so the app server receives
                                                            // the same format it returned in live_end_time.
                                                            Date enddate = new Date( Long.valueOf( now_end_time ) );
                                                            String now_end_date = dateFormat.format( enddate );
                                                            Log.e( TAG, "修改后的会议结束时间："+now_end_date );

                                                            // paycredit is the cost label text computed by the
                                                            // watcher, so the charge matches the amount the user
                                                            // saw.
                                                            RequestBody body = new FormEncodingBuilder()
                                                                    .add( "jsessionid",jsessionid )
                                                                    .add( "gzhuserid",gzhuserid )
                                                                    .add( "meetingid",meetingid )
                                                                    .add( "paycredit",pay_elephant_num.getText().toString() )
                                                                    .add( "endtime", now_end_date)
                                                                    .build();
                                                            upurl = YaYaApp.HTTP_SERVER + "/meetlive!delayMeetingLiveTime;jsessionid=" + jsessionid + "?";

                                                            Request delayRequest = new Request.Builder()
                                                                    .url( upurl )
                                                                    .post( body )
                                                                    .build();
                                                            Response delayResponse = okhttp.newCall( delayRequest ).execute();
                                                            if (delayResponse.isSuccessful()){
                                                                String res = delayResponse.body().string();
                                                                JSONObject o = new JSONObject( res );
                                                                // Success requires a "content" field equal to
                                                                // "success"; a missing field throws JSONException
                                                                // and shows the failure toast.
                                                                if (o.getString( "content" ).equals( "success" )){
                                                                    Log.e( TAG, "延长会议时间成功: " );
                                                                    // Returns to the live screen with the added minutes,
                                                                    // meeting id, title and cloud activity id, and
                                                                    // finish() removes this screen from the back stack.
                                                                    Intent intent = new Intent(IncreaseMeetingtimeActivity.this,LiveActivity.class);
                                                                    intent.putExtra("minutes",increase_minute.getText().toString());
                                                                    intent.putExtra("meetingid",meetingid);
                                                                    intent.putExtra("meetingname",meetingInfobean.getContent().get( 0 ).getLive_title());
                                                                    intent.putExtra( "activityId",activityId );
                                                                    startActivity(intent);
                                                                    finish();
                                                                }else {
                                                                    // Any other content value is only logged; the user
                                                                    // sees no toast, although the cloud end time has
                                                                    // already been moved.
                                                                    String jg = o.get( "content" ).toString();
                                                                    Log.e( TAG, "服务器返回码: " + delayResponse.code()+jg );

                                                                }
                                                            } else {
                                                                // Body closed unread on an unsuccessful code; the
                                                                // failure toast is posted to the UI thread.
                                                                delayResponse.body().close();
                                                                runOnUiThread( extendFailed );
                                                            }

                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                            runOnUiThread( extendFailed );
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            runOnUiThread( extendFailed );
                                                        }
                                                    }
                                                } ).start();
                                            }
                                        } );
                                    }else {
                                        Log.e( TAG, "会议结束时间修改失败: "+response.code() );
                                        runOnUiThread( extendFailed );
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    runOnUiThread( extendFailed );
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread( extendFailed );
                                }
                            }
                        } ).start();

                    }

                }

            }
        } );

        // Opens the recharge screen directly, whatever the balance, passing the last balance
        // loaded.
        add_elephant.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( IncreaseMeetingtimeActivity.this,AddElephantActivity.class );
                intent.putExtra( "elephantnum",String.valueOf( elephantnum ) );
                startActivity( intent );
            }
        } );
    }

    /**
     * 延长会议时间失败时提示
     */
    private Runnable extendFailed = new Runnable() {
        @Override
        public void run() {
            Toast.makeText( IncreaseMeetingtimeActivity.this, "网络异常", Toast.LENGTH_SHORT ).show();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and is reported as handled, so the default back handling does
        // not run again; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the meeting by id from getMeetingLive; on status "0" it keeps the whole record and
     * copies the first element's end time and cloud activity id into fields.
     */
    private void getMeetingInfoThread() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    String meetinginfourl = YaYaApp.HTTP_SERVER + "/meetlive!getMeetingLive;jsessionid=" + jsessionid + "?";
                    RequestBody requestBody = new FormEncodingBuilder()
                            .add( "jsessionid", jsessionid )
                            .add( "meetingid", meetingid )
                            .build();
                    Request request = new Request.Builder()
                            .url( meetinginfourl )
                            .post( requestBody )
                            .build();
                    Response response = okhttp.newCall( request ).execute();
                    if (response.isSuccessful()){
                        final String result = response.body().string();
                        JSONObject object = new JSONObject( result );
                        Log.e( TAG, "通过id得到的会议信息: "+result );
                        // Any other status, a failed request or a JSON error leaves
                        // meetingInfobean null, so the cost never computes and confirm always
                        // shows the failure toast.
                        if (object.getString( "status" ).equals( "0" )){
                            // Written from this worker thread and read by UI listeners; nothing
                            // locks these fields, so a listener may still see null while the
                            // request is in flight.
                            meetingInfobean = gson.fromJson( result, MeetingInfo.class );
                            end_time = meetingInfobean.getContent().get( 0 ).getLive_end_time();
                            Log.e( TAG, "得到结束时间: "+end_time );
                            activityId = meetingInfobean.getContent().get( 0 ).getActivity_id();
                            Log.e( TAG, "活动ID: "+activityId );
                        }
                    }else {
                        Log.e( TAG, "获取会议信息返回码: "+response.code() );
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }
}
