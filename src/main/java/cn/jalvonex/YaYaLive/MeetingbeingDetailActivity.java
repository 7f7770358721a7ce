/*
 * Shows a meeting's brief page in a WebView and, in the background, makes sure the meeting has a
 * live activity whose push and pull addresses are saved on the app server. onCreate starts
 * getMeetingInfoThread, and on success it sends message 0 so the main-thread handler runs
 * createActivityMethod. When the meeting has no activity id yet, that method creates one through
 * the cloud live API and then queues getPushurlThread and getPullurlThread to run side by side.
 * Each of them stores its URL and sends message 1, and the handler calls sendData only once
 * activityId, pushurl and pullurl are all non-null. Every request runs on a three-thread pool, and
 * the create, push and pull requests are retried 800 ms later when the HTTP status is not
 * successful. The toolbar offers going back, sharing to WeChat, and entering LiveActivity once an
 * activity id exists.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.bean.MeetingInfo;
import cn.jalvonex.YaYaLive.bean.Pushurl;
import cn.jalvonex.YaYaLive.utils.FileUtils;
import cn.jalvonex.YaYaLive.utils.GetSign;
import cn.jalvonex.YaYaLive.utils.Utils;
import cn.jalvonex.YaYaLive.view.ShareDialog;

import com.google.gson.Gson;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pool threads write the fields below, and the handler and click listeners read them; the activity
 * id, push URL and pull URL stay null until their own requests succeed.
 */
public class MeetingbeingDetailActivity extends Activity {

    private WebView meeting_web;//会议详情web
    /**
     * Set in onCreate to the meeting brief page, and also the link that every share message points
     * to.
     */
    private String contentUrl;//webview 加载url
    private ImageView back_meetinglv;//返回按钮
    private TextView meeting_name;//会议名称
    private LinearLayout entry_live;//进入直播间
    private IWeiboShareAPI weiboAPI;
    private IWXAPI wxapi;
    private ImageView share;
    private String meetingname;//会议名称
    private String meetingid;//会议id
    /**
     * Parsed from the meeting info response, and only its first content entry is ever read; it is
     * assigned before activityId, so it is already set whenever activityId is.
     */
    private MeetingInfo meetingInfobean;//会议信息
    private Gson gson = new Gson();//数据解析
    private OkHttpClient okhttp = new OkHttpClient();//网络请求类
    /**
     * Fixed pool of three worker threads, created in onCreate before the first request needs it
     * and shut down in onDestroy.
     */
    private ExecutorService threadPoll;//线程池
    /**
     * Session id from the userinfo preferences, read again at the start of each
     * getMeetingInfoThread call so that a retry after the silent login uses the new session.
     */
    private String jsessionid;
    private String gzhuserid;
    private static final String TAG = "MeetingbeingDetail";//log tag
    /**
     * Taken from the meeting info or from the create response; the enter-live button treats both
     * null and empty as not created.
     */
    private String activityId;//直播间id
    /*创建活动需要的参数*/
    private String method;
    /**
     * Epoch milliseconds captured when the create request is signed, and taken again on each
     * retry.
     */
    private String timestamp;
    private String sign;
    /**
     * Epoch milliseconds as decimal text, converted from the meeting's live start time.
     */
    private String startTime;//活动开始时间
    private String endTime;//活动结束时间
    private int liveNum = 1;//直播个数
    private int needRecord = 1;//是否需要录制
    /**
     * Comma-separated list sent unchanged as the codeRateTypes form field.
     */
    private String codeRateTypes = "16,13";//码流支持
    private String activityCategory = "012";
    private int playMode = 0;
    /**
     * Header name and value put only on the create-activity POST; FormEncodingBuilder encodes the
     * body itself.
     */
    private String head = "Content-Type";
    private String headvalue = "application/x-www-form-urlencoded;charset=utf-8";
    /**
     * Filled by getPushurlThread and getPullurlThread respectively; sendData is not triggered
     * until both are non-null.
     */
    private String pushurl;
    private String pullurl;
    /**
     * Parses the meeting start and end times in the device's default time zone; only
     * createActivityMethod uses it, and that method always runs on the main thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Built while the activity is constructed on the main thread, so handleMessage and every
     * postDelayed retry run there. Message 0 means the meeting info is ready; message 1 means one
     * of the two stream URLs has arrived.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    createActivityMethod();
                    break;
                case 1:
                    // The push and pull results each send message 1 in whichever order they
                    // finish, so the first arrival fails this check and the upload waits for the
                    // second.
                    if (is_all_have()) {
                        sendData();
                    }
                    break;
            }
        }
    };

    /**
     * 判断所有数据是否都获取到
     */
    private boolean is_all_have() {
        // Only null counts as missing here; an empty string counts as present.
        return activityId != null && pushurl != null && pullurl != null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_being_item_detail);
        //初始化控件
        back_meetinglv = (ImageView) findViewById(R.id.back_meetinglv);
        share = (ImageView) findViewById(R.id.share);
        meeting_name = (TextView) findViewById(R.id.meeting_name);
        meeting_web = (WebView) findViewById(R.id.meeting_web);
        entry_live = (LinearLayout) findViewById(R.id.entry_live);
        threadPoll = Executors.newFixedThreadPool(3);
        Intent intent = getIntent();

        /*获得会议id和名称*/
        meetingname = intent.getStringExtra("meetingname");
        // The meeting id arrives as an int extra and is kept as text, so a missing extra becomes
        // "0".
        meetingid = String.valueOf(intent.getIntExtra("meetingid",0));
        meeting_name.setText(meetingname);
        contentUrl = YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid=" + meetingid;
        // Both the session id and the user id default to empty text when the userinfo preferences
        // lack them.
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        jsessionid = sp.getString("sessionid", "");
        gzhuserid = sp.getString("gzhuserid", "");
        //**************服务端流程和数据***************
        getMeetingInfoThread();//获得所有数据

        /**********微信分享**************/
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Registers the WeChat and Weibo share clients for this activity instance; the share
        // runnables below depend on wxapi and weiboAPI being set here.
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        weiboAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weiboAPI.registerApp();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Settings and listeners are applied again on every start, and the brief page reloads each
        // time the activity becomes visible again.
        initWebView();//初始化web
        meeting_web.loadUrl(YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid=" + meetingid);

        /*返回*/
        back_meetinglv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the default back handling and then finish to close this screen.
                MeetingbeingDetailActivity.this.onBackPressed();
                finish();
            }
        });

        /*分享*/
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "点击分享按钮: ");
                // Passes ShareDialog the WeChat Moments runnable first and the WeChat chat
                // runnable second.
                ShareDialog.showShareDialog(MeetingbeingDetailActivity.this, weixinFriendCircleRun, weixinFriendRun);
            }
        });

        /*进入直播间*/
        entry_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty id means no activity exists yet, so a toast is shown instead;
                // when the id is set, meetingInfobean has already been parsed, so reading the
                // title below is valid.
                if (activityId != null&&!activityId.equals("")) {
                    Intent intent = new Intent(MeetingbeingDetailActivity.this, LiveActivity.class);
                    intent.putExtra("meetingid", meetingid);
                    // The live screen receives the live title from the first content entry, not
                    // the meeting name from the launching intent.
                    intent.putExtra("meetingname",meetingInfobean.getContent().get(0).getLive_title());
                    intent.putExtra("activityId", activityId);
                    startActivity(intent);
                } else {
                    Log.e("点击了进入直播间按钮", "进不去，活动没创建成功   activityId=" + activityId);
                    Toast.makeText(MeetingbeingDetailActivity.this, "活动创建失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //页面关闭后不再发起请求，线程池执行完已有任务后结束
        ((ThreadPoolExecutor) threadPoll).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        threadPoll.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes directly without onBackPressed and returns true to consume the key; every
        // other key falls through to the default handling and returns whatever super returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * 创建直播间
     */
    private void createActivityMethod() {
        // Read again from the parsed info on every call, including the 800 ms retries. A meeting
        // that already has an activity id therefore skips creation, and no push or pull request is
        // started from here.
        activityId = meetingInfobean.getContent().get(0).getActivity_id();
        Log.e(TAG, "activityId:       " + activityId);
        if (activityId == null) {
            Log.e(TAG, "开始创建直播活动: ");
            /*转换时间*/
            try {
                String start = meetingInfobean.getContent().get(0).getLive_start_time();
                String end = meetingInfobean.getContent().get(0).getLive_end_time();
                // Each time string, in yyyy-MM-dd HH:mm:ss form, becomes epoch milliseconds as
                // text; if either fails to parse, the stack trace is printed and creation stops
                // without a retry.
                startTime = String.valueOf(dateFormat.parse(start).getTime());
                endTime = String.valueOf(dateFormat.parse(end).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            method = "lecloud.cloudlive.activity.create";
            // A fresh timestamp on every attempt means the sign below is also recomputed on every
            // retry.
            timestamp = String.valueOf(System.currentTimeMillis());
            HashMap<String, String> map = new HashMap<>();
            map.put("method", method);
            map.put("ver", "4.0");
            map.put("userid", "YOUR_LECLOUD_USER_ID");
            map.put("timestamp", timestamp);
            map.put("activityName", meetingname);
            map.put("startTime", startTime);
            map.put("endTime", endTime);
            map.put("liveNum", String.valueOf(liveNum));
            map.put("codeRateTypes", codeRateTypes);
            map.put("needRecord", String.valueOf(needRecord));
            map.put("activityCategory", activityCategory);
            map.put("playMode", String.valueOf(playMode));
            // The sign is computed over every other parameter, so it has to be added after them
            // and is not part of its own input.
            sign = GetSign.getSign(map);
            Log.e(TAG, "创建活动的sign: "+sign);
            map.put("sign", sign);
            // The worker captures the finished map and sends its entries as form fields in HashMap
            // iteration order.
            threadPoll.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "创建活动线程: ");
                    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                    Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        formEncodingBuilder.add(key, value);
                    }
                    RequestBody requestBody = formEncodingBuilder.build();
                    // POSTs the signed form to the execute endpoint of the cloud live API, with
                    // the form content type set explicitly.
                    Request request = new Request.Builder().header(head, headvalue).url(YaYaApp.LECLOUD_API + "/live/execute").post(requestBody).build();
                    try {
                        Response response = okhttp.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String createacres = response.body().string();
                            JSONObject jsonObject = new JSONObject(createacres);
                            // A successful body must contain activityId; if the key is missing,
                            // getString throws JSONException, which is only logged, and the flow
                            // stops there.
                            activityId = jsonObject.getString("activityId");
                            Log.e(TAG, "activityId: " + jsonObject.getString("activityId"));
                            // Both URL requests are queued from the main thread and then run side
                            // by side on the pool, each reading the activityId written just above.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getPushurlThread();
                                    getPullurlThread();

                                }
                            });
                        } else {
                            Log.e(TAG, "创建活动返回码: " + response.code());
                            response.body().close();
                            // On a non-success status the body is closed, and 800 ms later the
                            // whole method runs again on the main thread, re-parsing the times and
                            // re-signing; this repeats for as long as the status stays
                            // unsuccessful. An IOException or JSONException is only logged and is
                            // not retried.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("创建活动失败", "稍后重新创建活动");
                                    createActivityMethod();
                                }
                            }, 800);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "异常1: " + e.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "异常2: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        WebSettings settings = meeting_web.getSettings();

        /*WebView Settings*/
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript is enabled, and the whole user agent is replaced by the fixed string YaYaApp
        // for every request the page makes.
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("YaYaApp");

        // The page start, finish and error callbacks only call the defaults, while the SSL
        // callback cancels the load so a page with a certificate error is not shown.
        meeting_web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书无效时不继续加载
                handler.cancel();
            }
        });
    }

    /**
     * 获取会议相关信息:会议活动id
     */
    private void getMeetingInfoThread() {
        //每次请求时读取会话，静默登录后用新的会话再请求
        jsessionid = getSharedPreferences("userinfo", MODE_PRIVATE).getString("sessionid", "");
        // The session id is sent twice, once as a ;jsessionid= path parameter in the URL and once
        // as a form field.
        threadPoll.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String meetinginfourl = YaYaApp.HTTP_SERVER + "/meetlive!getMeetingLive;jsessionid=" + jsessionid + "?";
                    RequestBody requestBody = new FormEncodingBuilder().add("jsessionid", jsessionid).add("meetingid", meetingid).build();
                    Request request = new Request.Builder().url(meetinginfourl).post(requestBody).build();
                    Response response = okhttp.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject object = new JSONObject(result);
                        Log.e(TAG, "会议信息: " + result);
                        //判断是否登录
                        if (object.get("content").equals("没有登录，请先登录")) {
                            //重新登录
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs the silent login on the main thread and then, after a
                                    // fixed 800 ms, repeats the whole info request, which reads
                                    // the session id from preferences again; the retry is
                                    // scheduled by time alone.
                                    SecretLogin.loginthread(MeetingbeingDetailActivity.this);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getMeetingInfoThread();
                                        }
                                    }, 800);
                                }
                            });
                        }
                        // Only status "0" counts as success: Gson maps the full response into
                        // MeetingInfo, and the first entry's activity id is copied out before
                        // message 0 is sent. Any other status ends here, and a missing status or
                        // content key throws JSONException, which is printed.
                        if (object.getString("status").equals("0")) {
                            meetingInfobean = gson.fromJson(result, MeetingInfo.class);
                            activityId = meetingInfobean.getContent().get(0).getActivity_id();
                            Message message = new Message();
                            message.what = 0;
                            handler.sendMessage(message);
                        }
                    } else {
                        // The status code is logged and the body closed; unlike the create, push
                        // and pull requests, this one is not retried.
                        Log.e(TAG, "获取会议信息返回码: " + response.code());
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取推流地址.
     */
    private void getPushurlThread() {
        // The sign covers method, ver, userid, timestamp and activityId, and the same values plus
        // the sign are then joined into a GET query string.
        threadPoll.execute(new Runnable() {
            @Override
            public void run() {
                /*拼装接口需要的参数*/
                String methodpush = "lecloud.cloudlive.activity.getPushUrl";
                String pushtimestamp = String.valueOf(System.currentTimeMillis());
                HashMap<String, String> pushmap = new HashMap<>();
                pushmap.put("method", methodpush);
                pushmap.put("ver", "4.0");
                pushmap.put("userid", "YOUR_LECLOUD_USER_ID");
                pushmap.put("timestamp", pushtimestamp);
                pushmap.put("activityId", activityId);
                String sign = GetSign.getSign(pushmap);
                pushmap.put("sign", sign);

                String getpushurl = YaYaApp.LECLOUD_API + "/live/execute?method=" + methodpush + "&ver=4.0&userid=YOUR_LECLOUD_USER_ID" +
                        "&sign=" + sign + "&timestamp=" + pushtimestamp + "&activityId=" + activityId;
                try {
                    Request pushurlrequest = new Request.Builder().url(getpushurl).build();
                    Response responsepush = okhttp.newCall(pushurlrequest).execute();
                    if (responsepush.isSuccessful()) {
                        String pushjson = responsepush.body().string();
                        Pushurl pushurlbean = gson.fromJson(pushjson, Pushurl.class);
                        // Only the first entry of lives is used; its push address is stored before
                        // message 1 asks the handler whether the upload can start.
                        pushurl = pushurlbean.getLives().get(0).getPushUrl();
                        Log.e(TAG, "pushurl: " + pushurlbean.getLives().get(0).getPushUrl());
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        Log.e(TAG, "推流返回码: " + responsepush.code());
                        responsepush.body().close();
                        // A non-success status repeats this whole request after 800 ms with a new
                        // timestamp and sign; an IOException is only logged.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("获取推流地址失败", "稍后重新获取");
                                getPushurlThread();
                            }
                        }, 800);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "异常3: " + e.toString());
                }
            }
        });
    }

    /**
     * 获取拉流地址
     */
    private void getPullurlThread() {
        // Uses the same signing and GET query scheme as the push request, with a different method
        // name.
        threadPoll.execute(new Runnable() {
            @Override
            public void run() {
                /*拼装接口需要的参数*/
                String methodpull = "lecloud.cloudlive.activity.playerpage.getUrl";
                String pulltimestamp = String.valueOf(System.currentTimeMillis());
                HashMap<String, String> pullmap = new HashMap<>();
                pullmap.put("method", methodpull);
                pullmap.put("ver", "4.0");
                pullmap.put("userid", "YOUR_LECLOUD_USER_ID");
                pullmap.put("timestamp", pulltimestamp);
                pullmap.put("activityId", activityId);
                String sign = GetSign.getSign(pullmap);
                pullmap.put("sign", sign);
                String getpullurl = YaYaApp.LECLOUD_API + "/live/execute?method=" + methodpull + "&ver=4.0&userid=YOUR_LECLOUD_USER_ID" +
                        "&sign=" + sign + "&timestamp=" + pulltimestamp + "&activityId=" + activityId;
                try {
                    Request pullurlrequest = new Request.Builder().url(getpullurl).build();
                    Response responsepull = okhttp.newCall(pullurlrequest).execute();
                    if (responsepull.isSuccessful()) {
                        String pulljson = responsepull.body().string();
                        JSONObject pullobj = new JSONObject(pulljson);
                        // The pull address is the response's playPageUrl field; if that key is
                        // missing, a JSONException is printed and pullurl stays null, so no upload
                        // starts from this request.
                        pullurl = pullobj.getString("playPageUrl");
                        Log.e(TAG, "pullurl: " + pullobj.getString("playPageUrl"));
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        Log.e(TAG, "拉流返回码: " + responsepull.code());
                        responsepull.body().close();
                        // A non-success status repeats this whole request after 800 ms with a new
                        // timestamp and sign.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("获取拉流地址失败", "稍后重新获取拉流地址");
                                getPullurlThread();
                            }
                        }, 800);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 提交数据
     */
    private void sendData() {
        Log.e(TAG, "上传数据: ");
        threadPoll.execute(new Runnable() {
            @Override
            public void run() {
                // The log line below cuts the path at ;jsessionid=, so for
                // .../meetlive!saveMeetingLive;jsessionid=abc? only .../meetlive!saveMeetingLive
                // is printed.
                String upurl = YaYaApp.HTTP_SERVER + "/meetlive!saveMeetingLive;jsessionid=" + jsessionid + "?";
                //日志中不输出sessionid
                Log.e(TAG, "上传路径: " + upurl.substring(0, upurl.indexOf(";jsessionid=")));
                // Posts the meeting id, user id, activity id and both stream URLs; when the
                // handler calls this, is_all_have has already ensured that the last three are
                // non-null.
                RequestBody requestBody = new FormEncodingBuilder().add("jsessionid", jsessionid).add("gzhuserid", gzhuserid).add("meetingid", meetingid)
                        .add("pullurl", pullurl)
                        .add("actid", activityId)
                        .add("pushurl", pushurl)
                        .build();
                Request request = new Request.Builder().url(upurl).post(requestBody).build();
                try {
                    Response response = okhttp.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject jsonObject = new JSONObject(result);
                        String content = jsonObject.getString("content");
                        // Only a content value equal to success counts as saved; either outcome is
                        // just logged, and nothing is retried.
                        if (content.equals("success")) {
                            Log.e(TAG, "content:  成功" + content);
                        } else {
                            Log.e(TAG, "content:  失败" + content);
                        }
                    } else {
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * ***********************************************************************
     **************************分享********************************************
     ************************************************************************
     */

    private WebpageObject getWebpageObj() {
        // Builds the Weibo webpage card: a random GUID identifies it, the meeting name is its
        // title, and the brief page is its link.
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = meetingname;
        mediaObject.description = subject;

        // 设置缩略图
        Bitmap thumb = getThumbImage();
        // The default meeting drawable is scaled to 150 by 150 pixels before being turned into the
        // thumbnail bytes.
        mediaObject.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb, 150, 150, true), true);
        mediaObject.actionUrl = contentUrl;
        mediaObject.defaultText = "yaya会议消息";
        return mediaObject;
    }

    private Bitmap getThumbImage() {
        // Decodes a new bitmap from the bundled drawable on each call.
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_meeting);
    }

    /**
     * Description text shared by the Weibo message and both WeChat messages.
     */
    String subject = "YaYa医师欢迎您，这里有您感兴趣的学术会议，寻找探讨专业知识的群体";

    /*微博分享*/
    private Runnable sinaRun = new Runnable() {
        @Override
        public void run() {
            // Sends only when the Weibo client is installed, and otherwise shows a toast.
            if (weiboAPI.isWeiboAppInstalled()) {
                Utils.setSharedSettings(0, 2, 1, 1);
                WeiboMessage weiboMessage = new WeiboMessage();
                weiboMessage.mediaObject = getWebpageObj();
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                // The current time in milliseconds serves as the request's transaction label.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;
                weiboAPI.sendRequest(MeetingbeingDetailActivity.this, request);
            } else {
                Toast.makeText(MeetingbeingDetailActivity.this, "没有安装微博客户端", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*微信朋友圈分享*/
    private Runnable weixinFriendCircleRun = new Runnable() {
        @Override
        public void run() {
            // Builds a webpage message pointing at the brief page, with the meeting name as title
            // and a 150 by 150 thumbnail, but only if WeChat is installed.
            if (wxapi.isWXAppInstalled()) {
                Log.e(TAG, "微信朋友圈分享开始: ");
                Utils.setSharedSettings(0, 1, 1, 1);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = contentUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = meetingname;
                msg.description = subject;
                Bitmap thumb = getThumbImage();
                msg.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb, 150, 150, true), true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneTimeline posts to Moments; the chat runnable below differs only in its
                // scene and in skipping the log line and the Utils.setSharedSettings call.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                wxapi.sendReq(req);
            } else {
                Toast.makeText(MeetingbeingDetailActivity.this, "没有安装微信客户端", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /*微信朋友分享*/
    private Runnable weixinFriendRun = new Runnable() {
        @Override
        public void run() {
            // Apart from its scene, this runnable builds the same message as the Moments runnable,
            // and it likewise shows a toast when WeChat is missing.
            if (wxapi.isWXAppInstalled()) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = contentUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = meetingname;
                msg.description = subject;
                Bitmap thumb = getThumbImage();
                msg.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb, 150, 150, true), true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneSession sends the message to a chat instead of the timeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxapi.sendReq(req);
            } else {
                Toast.makeText(MeetingbeingDetailActivity.this, "没有安装微信客户端", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
