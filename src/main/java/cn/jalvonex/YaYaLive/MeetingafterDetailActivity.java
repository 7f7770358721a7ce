/*
 * Shows one finished meeting: the name and id come from the launching Intent, the meeting brief
 * loads into a web view, and the share button offers WeChat chat or timeline sharing. onCreate
 * binds views, builds the brief URL and registers the WeChat and Weibo APIs; onStart sets up the
 * web view, loads the page and attaches the listeners. Each share runnable builds a web-page
 * message from meetingname, subject, contentUrl and a 150x150 thumbnail of a bundled drawable, and
 * shows a toast when the client app is not installed.
 */
package cn.jalvonex.YaYaLive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.utils.FileUtils;
import cn.jalvonex.YaYaLive.view.CrossDomainWebView;
import cn.jalvonex.YaYaLive.view.ShareDialog;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MeetingafterDetailActivity extends Activity {

	private CrossDomainWebView meeting_web;
	private ImageView back_meetinglv;
	private String meetingname;
	private TextView meeting_name;
	private String meetingid;
	private static final String TAG = "meetingafterdetail";
	private ImageView share;
	private IWeiboShareAPI weiboAPI;
	private IWXAPI wxapi;
	/**
	 * Description text reused by every share message.
	 */
	String subject = "YaYa医师欢迎您，这里有您感兴趣的学术会议，寻找探讨专业知识的群体";
	/**
	 * The link put into shared messages; it is the same URL the web view loads.
	 */
	private String contentUrl;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_after_item_detail);
		back_meetinglv = (ImageView) findViewById(R.id.back_meetingaflv);
		share = (ImageView) findViewById(R.id.shareaf);
		meeting_name = (TextView) findViewById(R.id.meetingaf_name);
		meeting_web = (CrossDomainWebView) findViewById(R.id.meetingaf_web);
		Intent intent = getIntent();
		meetingname = intent.getStringExtra("meetingname");
		// A missing extra becomes the id "0".
		meetingid = String.valueOf(intent.getIntExtra("meetingid", 0));
		meeting_name.setText(meetingname);
		contentUrl = YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid="
				+ meetingid;
		// The app must be registered with the WeChat API before sendReq is called from the share
		// runnables.
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxapi.registerApp("YOUR_WECHAT_APP_ID");
		weiboAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboAPI.registerApp();
	}

	/**
	 * onStart runs each time the screen becomes visible, so the settings, the client and loadUrl
	 * are applied again and the page reloads on return. TargetApi covers
	 * setAllowUniversalAccessFromFileURLs, which was added in API 16.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onStart() {
		super.onStart();

		WebSettings settings = meeting_web.getSettings();
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setBlockNetworkImage(false);
		// 允许JavaScript自动打开窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 支持多窗口
		settings.setSupportMultipleWindows(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString("YaYaApp");

		meeting_web.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url,
					android.graphics.Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
		});
		meeting_web
				.loadUrl(YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid="
						+ meetingid);
		
		// 返回点击事件
		back_meetinglv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});

		// 分享点击事件
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog receives the timeline runnable first and the chat runnable second.
				ShareDialog.showShareDialog(MeetingafterDetailActivity.this,
						weixinFriendCircleRun, weixinFriendRun);
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes at once and returns true, so the superclass never sees it.
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	// ///////////新浪分享///////////////
	private Runnable sinaRun = new Runnable() {

		@Override
		public void run() {
			// Sends a Weibo web-page message keyed by the current time in milliseconds; it shows a
			// toast if the client app is missing.
			if (weiboAPI.isWeiboAppInstalled()) {
				WeiboMessage weiboMessage = new WeiboMessage();
				weiboMessage.mediaObject = getWebpageObj();
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				request.transaction = String.valueOf(System
						.currentTimeMillis());
				request.message = weiboMessage;
				weiboAPI.sendRequest(MeetingafterDetailActivity.this, request);
			} else {
				Toast.makeText(MeetingafterDetailActivity.this, "没有安装微博客户端",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private String buildTransaction(final String type) {
		// A null type gives only the millisecond count; otherwise the type is prefixed to it.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = meetingname;
		mediaObject.description = subject;

		// 设置网页对象的缩略图
		Bitmap icon = getThumbImage();

		// The thumbnail is scaled with filtering to 150x150 before it is converted to bytes.
		mediaObject.thumbData = FileUtils.bmpToByteArray2(
				Bitmap.createScaledBitmap(icon, 150, 150, true), true);
		mediaObject.actionUrl = contentUrl;
		mediaObject.defaultText = "yaya会议消息";
		return mediaObject;
	}

	// /////////////////////微信分享//////////////////////////////////
	private Runnable weixinFriendCircleRun = new Runnable() {

		@Override
		public void run() {
			if (wxapi.isWXAppInstalled()) {
				Log.e(TAG, "微信朋友圈分享开始: ");
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = contentUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = meetingname;
				msg.description = subject;
				Bitmap thumb = getThumbImage();
				msg.thumbData = FileUtils.bmpToByteArray2(
						Bitmap.createScaledBitmap(thumb, 150, 150, true), true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// The timeline scene posts to moments; weixinFriendRun differs only in using the
				// chat scene.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				wxapi.sendReq(req);
			} else {
				Toast.makeText(MeetingafterDetailActivity.this, "没有安装微信客户端",
						Toast.LENGTH_SHORT).show();
			}
		}
	};// 微信朋友圈分享线程

	private Runnable weixinFriendRun = new Runnable() {

		@Override
		public void run() {
			if (wxapi.isWXAppInstalled()) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = contentUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = meetingname;
				msg.description = subject;
				Bitmap thumb = getThumbImage();
				msg.thumbData = FileUtils.bmpToByteArray2(
						Bitmap.createScaledBitmap(thumb, 150, 150, true), true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// The session scene sends to a single chat.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				wxapi.sendReq(req);
			} else {
				Toast.makeText(MeetingafterDetailActivity.this, "没有安装微信客户端",
						Toast.LENGTH_SHORT).show();
			}
		}
	};// 微信朋友分享线程

	/**
	 * Decodes a new bitmap from the resource on every call; it is not cached.
	 */
	private Bitmap getThumbImage() {
		return BitmapFactory.decodeResource(this.getResources(),
				R.drawable.default_meeting);
	}
}
