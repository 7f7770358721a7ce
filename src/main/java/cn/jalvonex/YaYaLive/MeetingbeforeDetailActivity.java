/*
 * Shows a meeting brief page in a WebView and lets the user share that meeting to WeChat or Weibo.
 * onCreate reads the meeting name and numeric id from the launching Intent, builds contentUrl from
 * HTTP_SERVER and the id, and registers both share SDK clients. onStart configures and loads the
 * WebView and wires the back and share buttons. The share Runnables read the fields meetingname,
 * contentUrl and subject set up earlier, so onCreate must have run before any of them, and each
 * builds its thumbnail from the same bundled drawable.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import cn.jalvonex.YaYaLive.utils.Utils;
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

public class MeetingbeforeDetailActivity extends Activity
{

	private ImageView  back_meetinglv,share;
	private WebView  meeting_web;
	private String meetingid;
	private String meetingname;
	private TextView meeting_name;
	private String contentUrl;
	private IWXAPI wxapi;
	/**
	 * Shared description text placed in every WeChat and Weibo share message built here.
	 */
	String  subject ="YaYa医师欢迎您，这里有您感兴趣的学术会议，寻找探讨专业知识的群体";
	private IWeiboShareAPI weiboAPI;







	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_before_item_detail);
		back_meetinglv=(ImageView) findViewById(R.id.back_meetingbflv);
		share= (ImageView) findViewById(R.id.sharebf);
		meeting_name= (TextView) findViewById(R.id.meetingbf_name);
		meeting_web=  (WebView) findViewById(R.id.meetingbf_web);

		Intent intent =getIntent();
		meetingname=intent.getStringExtra("meetingname");
		// A missing "meetingid" extra becomes 0, so both the loaded page and the shared link then
		// use meetingid=0 instead of failing.
		meetingid=String.valueOf(intent.getIntExtra("meetingid",0));
		meeting_name.setText(meetingname);
		// contentUrl is the link put into share messages; onStart builds the same address again to
		// load the page.
		contentUrl=YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid="+meetingid;

		//微信分享
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxapi.registerApp("YOUR_WECHAT_APP_ID");

		//微博分享
		weiboAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboAPI.registerApp();		//注册到新浪微博
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Settings are reapplied and the page is reloaded on every onStart, so coming back to this
		// activity from another app fetches the brief again.
		WebSettings settings=meeting_web.getSettings();
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setBlockNetworkImage(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setJavaScriptEnabled(true);
		// The server sees the fixed user agent "YaYaApp" instead of the WebView default string.
		settings.setUserAgentString("YaYaApp");
		meeting_web.setWebViewClient(new WebViewClient()
									 {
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
											 // A page with a certificate error is not shown:
											 // cancel() stops that load instead of proceeding.
											 handler.cancel();
										 }
									 }
		);
		meeting_web.loadUrl(YaYaApp.HTTP_SERVER + "/mt!getLiveMeetingBrief?meetingid="+meetingid);
		back_meetinglv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the WeChat timeline Runnable first and the WeChat chat
				// Runnable second and decides which one to run.
				ShareDialog.showShareDialog(MeetingbeforeDetailActivity.this,weixinFriendCircleRun,weixinFriendRun);
			}
		});
	}
	@Override
	public  boolean  onKeyDown(int  keyCode,KeyEvent  event){
		// Back finishes the activity and the method returns true, so the key is consumed; any
		// other key falls through to the default handling.
		if  (keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	private Runnable sinaRun = new Runnable() {
		@Override
		public void run() {
			// Without the Weibo client installed only a toast appears and nothing is recorded or
			// sent.
			if(weiboAPI.isWeiboAppInstalled()){

				//保存分享页面到本地
				int AccountId=0;
				int Type=2;
				int State=1;
				int AccountType=1;
				// Records the share with Type 2 before sending; the WeChat timeline path records
				// Type 1 and the WeChat chat path records nothing.
				Utils.setSharedSettings(AccountId,Type,State,AccountType);
				WeiboMessage weiboMessage = new WeiboMessage();
				weiboMessage.mediaObject = getWebpageObj();
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				// The current time in milliseconds serves as the transaction id that tags this
				// request.
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.message = weiboMessage;
				weiboAPI.sendRequest(MeetingbeforeDetailActivity.this,request);
			}else{
				Toast.makeText(MeetingbeforeDetailActivity.this,"没有安装微博客户端",Toast.LENGTH_SHORT).show();
			}
		}
	};
	private Runnable weixinFriendCircleRun = new Runnable() {
		@Override
		public void run() {
			if(wxapi.isWXAppInstalled()){

//保存分享页面到本地
			int AccountId=0;
			int Type=1;
			int State=1;
			int AccountType=1;
			Utils.setSharedSettings(AccountId,Type,State,AccountType);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = contentUrl;


			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title =meetingname;
			msg.description =subject;
			Bitmap thumb = getThumbImage();
			// The drawable is scaled to exactly 150x150, whatever its original aspect ratio,
			// before FileUtils turns it into the byte array the message carries.
			msg.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb,150, 150, true), true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// WXSceneTimeline posts to the user's moments, while weixinFriendRun below uses
			// WXSceneSession to send into a chat.
			req.scene =  SendMessageToWX.Req.WXSceneTimeline;


			wxapi.sendReq(req);
			}else{
				Toast.makeText(MeetingbeforeDetailActivity.this,"没有安装微信客户端",Toast.LENGTH_SHORT).show();
			}
		}
	};
	private Runnable weixinFriendRun = new Runnable() {
		@Override
		public void run() {
			if(wxapi.isWXAppInstalled()){
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl =contentUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title =meetingname;
				msg.description =subject;
				Bitmap thumb = getThumbImage();
				msg.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb,150, 150, true), true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene =  SendMessageToWX.Req.WXSceneSession;
				wxapi.sendReq(req);
			}else{
				Toast.makeText(MeetingbeforeDetailActivity.this,"没有安装微信客户端",Toast.LENGTH_SHORT).show();
			}
		}
	};
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A new GUID is generated on every call, so each Weibo share carries a distinct
		// identifier.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = meetingname;
		mediaObject.description = subject;
		Bitmap thumb = getThumbImage();
		mediaObject.thumbData = FileUtils.bmpToByteArray2(Bitmap.createScaledBitmap(thumb,150, 150, true), true);
		mediaObject.actionUrl = contentUrl;
		mediaObject.defaultText = "yaya会议消息";
		return mediaObject;
	}
	private Bitmap getThumbImage(){
		// Decodes the resource anew on each call, so every share builds its own full-size bitmap
		// before scaling.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.default_meeting);
		return thumb;
	}

}
