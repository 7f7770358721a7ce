/*
 * Hosts three meeting-list fragments in a ViewPager under three tab labels and a sliding indicator
 * bar. A tab click only moves the pager, and the pager's page-selected callback calls
 * updateViewArea, which recolors the tabs and animates the bar from the index stored in
 * beforeItem. A connectivity receiver is registered in onCreate and unregistered in onDestroy. The
 * exit label opens a confirm popup; confirming posts the stored username and sessionid to the
 * logout endpoint on a worker thread, and a "success" reply clears autologin and opens
 * LoginActivity. Back needs two presses within 1.5 seconds to close the screen.
 */
package cn.jalvonex.YaYaLive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.adapter.VPadapter;
import cn.jalvonex.YaYaLive.broadcast.NetStateBroadcastReceiver;
import cn.jalvonex.YaYaLive.fragment.Meeting_after_fm;
import cn.jalvonex.YaYaLive.fragment.Meeting_before_fm;
import cn.jalvonex.YaYaLive.fragment.Meeting_being_fm;
import cn.jalvonex.YaYaLive.view.AlertPopupWindow;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Time in milliseconds of the last back press that showed the hint; it starts at 0, so the
	 * first press always shows the hint.
	 */
	private long mEixt;
	private static final String TAG = "MainActivity";
	private LinearLayout nonetworklayout;
	private TextView meeting_after;
	private TextView meeting_being;
	private TextView meeting_before;
	private View meeting_slider;
	private ViewPager meeting_viewpager;
	/** 标识当前界面 */
	private int beforeItem;
	/** 手机的分辨率宽度 */
	private int screenWidth;
	private NetStateBroadcastReceiver netStateBroadcastReceiver;
	/**
	 * viewPager数据源
	 */
	private ArrayList<Fragment> fms;
	private TextView exit;
	private OkHttpClient okhttp;
	private View parentlayout;
	private int text_check_color;
	private int text_nocheck_color;
	private Animation animationOfMiddleToLeft;
	private Animation animationOfRightToLeft;
	private Animation animationOfLeftToMiddle;
	private Animation animationOfRightToMiddle;
	private Animation animationOfLeftToRight;
	private Animation animationOfMiddleToRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		parentlayout = this.findViewById(R.id.parentlayout);
		meeting_being = (TextView) findViewById(R.id.meeting_being);
		meeting_being.setOnClickListener(meetingClickListener);
		meeting_before = (TextView) findViewById(R.id.meeting_before);
		meeting_before.setOnClickListener(meetingClickListener);
		meeting_after = (TextView) findViewById(R.id.meeting_after);
		meeting_after.setOnClickListener(meetingClickListener);

		nonetworklayout = (LinearLayout) findViewById(R.id.nonetworklayout);

		exit = (TextView) findViewById(R.id.exit);

		meeting_slider = findViewById(R.id.meeting_slider);
		meeting_viewpager = (ViewPager) findViewById(R.id.meeting_viewpager);

		text_check_color = getResources().getColor(R.color.text_meeting_check);
		text_nocheck_color = getResources().getColor(
				R.color.text_meeting_nocheck);

		// 获取手机分辨率参数
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Converts 2dp to whole pixels with rounding, e.g. density 3.0 gives 6.5, truncated to 6
		// px.
		int mHeigh = (int) (2 * dm.density + 0.5f);
		// Each tab and the bar get one third of the screen, e.g. 1080 px wide gives 360 px.
		int mWidth = screenWidth / 3;

		// 滑动条布局参数调整(宽)
		ViewGroup.LayoutParams mlp = meeting_slider.getLayoutParams();
		mlp.width = mWidth;
		mlp.height = mHeigh;
		meeting_slider.setLayoutParams(mlp);
		// 会议之间切换滑动距离
		int offsetRight = screenWidth / 3;

		// TranslateAnimation offsets are relative to the bar's laid-out spot at the left tab, so
		// 0, offsetRight and offsetRight * 2 stand for the left, middle and right slots.
		// setFillAfter keeps the bar drawn where the animation ends, because its layout never
		// moves.
		animationOfMiddleToLeft = new TranslateAnimation(offsetRight, 0, 0, 0);// 创建动画，从中到左
		animationOfMiddleToLeft.setFillAfter(true);
		animationOfMiddleToLeft.setDuration(300);

		// Moves across two slots get 400 ms instead of 300 ms, so they look about as fast as
		// one-slot moves.
		animationOfRightToLeft = new TranslateAnimation(offsetRight * 2, 0, 0, 0);// 创建动画，从右到左
		animationOfRightToLeft.setFillAfter(true);
		animationOfRightToLeft.setDuration(400);

		animationOfLeftToMiddle = new TranslateAnimation(0, offsetRight, 0, 0);// 创建动画，从左到中
		animationOfLeftToMiddle.setFillAfter(true);
		animationOfLeftToMiddle.setDuration(300);

		animationOfRightToMiddle = new TranslateAnimation(offsetRight * 2, offsetRight, 0,
				0);// 创建动画，从右到中
		animationOfRightToMiddle.setFillAfter(true);
		animationOfRightToMiddle.setDuration(300);

		animationOfLeftToRight = new TranslateAnimation(0, offsetRight * 2, 0, 0);// 创建动画，从左到右
		animationOfLeftToRight.setFillAfter(true);
		animationOfLeftToRight.setDuration(400);

		animationOfMiddleToRight = new TranslateAnimation(offsetRight, offsetRight * 2, 0,
				0);// 创建动画，从中到右
		animationOfMiddleToRight.setFillAfter(true);
		animationOfMiddleToRight.setDuration(300);

		// 无网络状态下的监听广播
		netStateBroadcastReceiver = new NetStateBroadcastReceiver(
				nonetworklayout);
		// 初始化三个fragment实例 将他们加入到viewpager数据源里
		fms = new ArrayList<Fragment>();
		fms.add(new Meeting_being_fm());
		fms.add(new Meeting_before_fm());
		fms.add(new Meeting_after_fm());

		// With only three pages, a limit of 3 keeps every fragment alive while the user switches
		// tabs.
		meeting_viewpager.setOffscreenPageLimit(3);
		// 获取当前的fragment manager
		meeting_viewpager.setAdapter(new VPadapter(getSupportFragmentManager(),
				fms));
		// This is the only place where the indicator and colors are updated, and it covers both
		// swipes and tab clicks, since setCurrentItem also fires onPageSelected.
		meeting_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateViewArea(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The client must exist before the exit confirm uses it.
		initokhttps();
		// 注册无网络状态下的网络监听
		IntentFilter filter = new IntentFilter();
		// Must stay paired with the unregisterReceiver call in onDestroy.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(netStateBroadcastReceiver, filter);
		// 退出按钮点击事件
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertPopupWindow exitalertpop = new AlertPopupWindow(
						MainActivity.this, "是否退出当前账号", "取消",
						new AlertPopupWindow.onAlertCancelListener() {
							@Override
							public void cancel() {
							}
						}, "确定", new AlertPopupWindow.onAlertConfirmListener() {
							@Override
							public void confirm() {
								// execute() blocks, so the request runs off the main thread and
								// every UI change goes back through runOnUiThread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											// Missing credentials are sent as empty strings rather
											// than skipping the request.
											SharedPreferences userinfo = getSharedPreferences(
													"userinfo",
													Context.MODE_PRIVATE);
											final String username = userinfo
													.getString("username", "");
											String sessionid = userinfo
													.getString("sessionid", "");
											// 测试输出
											Log.e(TAG, "username: " + username);
											RequestBody requestBody = new FormEncodingBuilder()
													.add("sessionid", sessionid)
													.add("username", username)
													.build();
											Request request = new Request.Builder()
													.url(YaYaApp.HTTPS_SERVER + "/login!userLoginOut;")
													.post(requestBody).build();
											Response response = okhttp
													.newCall(request).execute();
											// 测试输出
											Log.e(TAG, "response.code(): "
													+ response.code());
											// A non-2xx reply only closes the body, and the user
											// sees no message.
											if (response.isSuccessful()) {
												String exitjson = response
														.body().string();
												// 测试输出
												Log.e(TAG, "exitjson: "
														+ exitjson);
												// A reply that is not JSON, or has no "content" key,
												// throws JSONException and ends in the logoutFailed
												// toast.
												JSONObject exitobject = new JSONObject(
														exitjson);
												final String content = exitobject
														.getString("content");
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Only the exact text "success" signs out; any other
														// content string is shown to the user as a toast.
														if (content
																.equals("success")) {
															SharedPreferences spf = getSharedPreferences(
																	"userinfo",
																	Context.MODE_PRIVATE);
															SharedPreferences.Editor spfedit = spf
																	.edit();
															// Turning autologin off makes the next launch stop
															// at the login screen; commit() writes to disk
															// before LoginActivity starts.
															spfedit.putBoolean(
																	"autologin",
																	false);
															spfedit.commit();
															Intent intent = new Intent(
																	MainActivity.this,
																	LoginActivity.class);
															startActivity(intent);
															// Finishing removes this screen, so going back from
															// the login screen does not return here.
															finish();
														} else {
															Toast.makeText(
																	MainActivity.this,
																	content,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												});
											} else {
												response.body().close();
											}
										} catch (IOException e) {
											e.printStackTrace();
											runOnUiThread(logoutFailed);
										} catch (JSONException e) {
											e.printStackTrace();
											runOnUiThread(logoutFailed);
										}
									}
								}).start();
							}
						});
				exitalertpop.show(parentlayout);
			}
		});
	}
	/** 退出登录请求失败时提示 */
	private Runnable logoutFailed = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(MainActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	/** 初始化okhttps连接 */
	private void initokhttps() {
		okhttp = new OkHttpClient();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// this relies on the registration in onCreate.
		unregisterReceiver(netStateBroadcastReceiver);
	}
	private View.OnClickListener meetingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks on the already selected tab do nothing; otherwise the page change triggers
			// updateViewArea through the listener.
			switch (v.getId()) {
			case R.id.meeting_being:
				if (beforeItem != 0) {
					meeting_viewpager.setCurrentItem(0);
				}
				break;
			case R.id.meeting_before:
				if (beforeItem != 1) {
					meeting_viewpager.setCurrentItem(1);
				}
				break;
			case R.id.meeting_after:
				if (beforeItem != 2) {
					meeting_viewpager.setCurrentItem(2);
				}
				break;
			}
		}
	};
	/**
	 * 界面按键监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// E.g. a press at t shows the hint; another press at t+1000 ms finishes, but one at
			// t+2000 ms shows the hint again and restarts the window.
			if ((System.currentTimeMillis() - mEixt) > 1500) {
				Toast exitapp = Toast.makeText(this, "再按一次退出程序",
						Toast.LENGTH_SHORT);
				exitapp.setGravity(Gravity.CENTER, 0, 0);
				exitapp.show();
				mEixt = System.currentTimeMillis();
			} else {
				finish();
			}
		}
		// The back key is always consumed (true), so the default back handling never runs; other
		// keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * 改变viewpager指示区域的位置 和 tv的颜色
	 * 
	 * @param currentItem
	 */
	private void updateViewArea(int currentItem) {
		// beforeItem starts at 0, which matches the pager's first page and the bar's starting spot
		// at the left tab.
		if (beforeItem != currentItem) {
			// The signed step from the old tab to the new one picks the animation, e.g. moving
			// from 2 to 0 gives -2, so the bar slides right to left.
			int mchang = currentItem - beforeItem;
			switch (currentItem) {
			case 0:
				meeting_being.setTextColor(text_check_color);
				meeting_before.setTextColor(text_nocheck_color);
				meeting_after.setTextColor(text_nocheck_color);
				if (mchang == -1) {// 中到左
					meeting_slider.startAnimation(animationOfMiddleToLeft);
				} else if (mchang == -2) {// 右到左
					meeting_slider.startAnimation(animationOfRightToLeft);
				}
				break;
			case 1:
				meeting_being.setTextColor(text_nocheck_color);
				meeting_before.setTextColor(text_check_color);
				meeting_after.setTextColor(text_nocheck_color);
				if (mchang == -1) {// 右到中
					meeting_slider.startAnimation(animationOfRightToMiddle);
				} else if (mchang == 1) {// 左到中
					meeting_slider.startAnimation(animationOfLeftToMiddle);
				}
				break;
			case 2:
				meeting_being.setTextColor(text_nocheck_color);
				meeting_before.setTextColor(text_nocheck_color);
				meeting_after.setTextColor(text_check_color);
				if (mchang == 1) {// 中到右
					meeting_slider.startAnimation(animationOfMiddleToRight);
				} else if (mchang == 2) {// 左到右
					meeting_slider.startAnimation(animationOfLeftToRight);
				}
				break;
			}
			// Stored only after the animation is chosen, so the next step is measured from this
			// tab.
			beforeItem = currentItem;
		}
	}
}
