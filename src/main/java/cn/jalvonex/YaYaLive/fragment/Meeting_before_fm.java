/*
 * Shows a pull-to-refresh list of meetings whose state is 1. Creating the view sets up the pull
 * gesture and a retry button, then starts a load. Every load rereads the session from preferences,
 * fetches the meeting list with OkHttp on a fresh thread, and posts the body back to the UI
 * thread. There status 0 fills the shared list with matching entries under a new adapter, and
 * status -1 shows the empty or failure layout or runs a silent login followed by a delayed retry.
 * An IOException from the request shows the failure layout.
 */
package cn.jalvonex.YaYaLive.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jalvonex.YaYaLive.R;
import cn.jalvonex.YaYaLive.SecretLogin;
import cn.jalvonex.YaYaLive.YaYaApp;
import cn.jalvonex.YaYaLive.adapter.LVadapter_meeting_before;
import cn.jalvonex.YaYaLive.bean.Meetinglv;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list instance lives for each created view; every adapter built by a successful load wraps
 * it, so clearing the list and notifying the current adapter removes the rows on screen.
 */
public class Meeting_before_fm extends Fragment {

    private ArrayList<Meetinglv.ContentBean> meeting_before_list;
    private OkHttpClient okhttp;
    private PullToRefreshListView ptr_lv;
    private LVadapter_meeting_before lVadapter_meeting_before;
    private String gzhuserid, jsessionid;
    private Activity activity;
    /**
     * Built at construction time, so the delayed refresh and the login retry run on the looper of
     * the thread that constructed the fragment.
     */
    private Handler handler = new Handler();
    private static final String TAG = "MainActivity";
    private LinearLayout meetingemptylayout,loadfaillayout;
    private Button loadagain;
    private Context context;
    /**
     * Set by each request on the calling thread, then read by the worker thread to build the
     * request.
     */
    private String url = "";

    /**
     * Keeps the activity for later use: onCreateView inflates with it, and requests use it for
     * preferences and to post results with runOnUiThread.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Any exception thrown during this setup is printed, and creation continues with the
        // fields assigned so far.
        View view = null;
        try {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_meetinglist, container, false);
            ptr_lv = (PullToRefreshListView) view.findViewById(R.id.ptrlv_meeting_being);
            meetingemptylayout = (LinearLayout) view.findViewById(R.id.meetingemptylayout);
            loadfaillayout = (LinearLayout) view.findViewById(R.id.loadfaillayout);
            loadagain = (Button) view.findViewById(R.id.loadagain);
            // Refresh is triggered only by pulling down from the start of the list.
            ptr_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            ILoadingLayout startLayout = ptr_lv.getLoadingLayoutProxy();
            startLayout.setPullLabel("下拉刷新");
            startLayout.setReleaseLabel("释放更新");
            startLayout.setRefreshingLabel("加载中......");

        } catch (Exception e) {
            e.printStackTrace();
        }
        meeting_before_list = new ArrayList<Meetinglv.ContentBean>();
        okhttp = new OkHttpClient();

        try {
            ptr_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The reload waits 800 ms, and onRefreshComplete runs right after the request
                    // thread is started rather than after its response is handled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Items only enter the list on a successful load, which also sets the
                            // adapter, so the adapter is never missing when notify runs. Only this
                            // path clears the list; the retry button and the login retry append to
                            // its current contents.
                            if (!meeting_before_list.isEmpty()) {
                                meeting_before_list.clear();
                                lVadapter_meeting_before.notifyDataSetChanged();
                            }
                            request_mtbf_data();
                            ptr_lv.onRefreshComplete();
                        }
                    }, 800);
                }
            });
            // Starts another load on the same list without clearing it.
            loadagain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    request_mtbf_data();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Initial load for this view, started once the listeners are attached.
        request_mtbf_data();
        return view;
    }

    private void request_mtbf_data() {
        // 每次请求时读取会话，静默登录后用新的会话再请求
        SharedPreferences preferences = activity.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        gzhuserid = preferences.getString("gzhuserid", "");
        jsessionid = preferences.getString("sessionid", "");
        Log.e(TAG, "bf fm  gzhuserid: " + gzhuserid);
        // For example, with gzhuserid 7 and session XYZ the address ends in
        // /meetlive!getMeetingListByApp;jsessionid=XYZ?gzhuserid=7, putting the session in a path
        // parameter ahead of the query.
        url = YaYaApp.HTTP_SERVER + "/meetlive!getMeetingListByApp;jsessionid=" + jsessionid + "?gzhuserid=" + gzhuserid;//gzhuserid 为查询参数
        // Each load gets its own thread, and execute blocks that thread, not the UI thread, until
        // the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = okhttp.newCall(request).execute();
                    Log.e(TAG, "being  fm:  " + response.code());
                    if (response.isSuccessful()) {
                        // The body is fully read on the worker thread; the UI runnable captures
                        // only the resulting string.
                        final String result = response.body().string();
                        Log.e(TAG, "before  fm: " + result);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final JSONObject jsonObject = new JSONObject(result);
                                    final String status = jsonObject.getString("status");
                                    // Content strings are compared exactly, so an unrecognized -1
                                    // message leaves both layouts unchanged.
                                    if (status.equals("-1")) {//如果status的值为-1,获取content
                                        String content = jsonObject.getString("content");
                                        if (content.equals("会议列表为空")) {
                                            meetingemptylayout.setVisibility(View.VISIBLE);
                                            loadfaillayout.setVisibility(View.GONE);
                                        }
                                        if (content.equals("查看会议列表失败")) {
                                            loadfaillayout.setVisibility(View.VISIBLE);
                                            meetingemptylayout.setVisibility(View.GONE);
                                        }
                                        if (content.equals("用户没有登录，请先登录")) {
                                            meetingemptylayout.setVisibility(View.GONE);
                                            loadfaillayout.setVisibility(View.GONE);
                                            //重新登录后再次请求
                                            SecretLogin.loginthread(activity);
                                            // The retry runs 800 ms after loginthread returns and
                                            // rereads preferences, picking up whatever session is
                                            // stored at that point; each new not-logged-in reply
                                            // repeats the cycle.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    request_mtbf_data();
                                                }
                                            }, 800);
                                        }
                                    }
                                    if (status.equals("0")) {//如果status的值为0,解析会议列表
                                        Gson gson = new Gson();
                                        // Gson parses the already-read body again into the typed
                                        // bean.
                                        Meetinglv meetinglv = gson.fromJson(result, Meetinglv.class);
                                        List<Meetinglv.ContentBean> content = meetinglv.getContent();

                                        //筛选出未开始的会议
                                        for (Meetinglv.ContentBean bean : content) {
                                            // The state is compared as a string, so a value of 1
                                            // matches whether it is stored as a number or as text;
                                            // matches are added to the list's existing contents.
                                            if (String.valueOf(bean.getState()).equals("1")) {
                                                meeting_before_list.add(bean);
                                            }
                                        }

                                        // Each success creates a new adapter over the same list
                                        // and sets it on the list view in place of the old one.
                                        lVadapter_meeting_before = new LVadapter_meeting_before(context, meeting_before_list);
                                        ptr_lv.setAdapter(lVadapter_meeting_before);
                                        // The empty layout follows the filtered list, so a status
                                        // 0 reply with no state-1 entries still shows it.
                                        if (meeting_before_list.isEmpty()) {
                                            meetingemptylayout.setVisibility(View.VISIBLE);
                                            loadfaillayout.setVisibility(View.GONE);
                                        } else {
                                            meetingemptylayout.setVisibility(View.GONE);
                                            loadfaillayout.setVisibility(View.GONE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // JSON parse errors are only logged; neither layout changes.
                                    e.printStackTrace();
                                    Log.e(TAG, "json解析异常: " + e.toString());
                                }
                            }
                        });
                    } else {
                        // A non-2xx response only has its body closed; nothing on screen changes.
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    //网络请求失败，显示加载失败
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadfaillayout.setVisibility(View.VISIBLE);
                            meetingemptylayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds nothing beyond the framework's onStart; loading is started from onCreateView instead.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
