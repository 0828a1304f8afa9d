/*
 * Shows one post and its comments. onCreate reads the post JSON from the launching intent into
 * mItem, mPostId, the author id, the content and the coordinates, then builds the nav bar, a
 * pull-to-refresh comment list, the comment and private-message buttons, and a map of the post's
 * location. RefreshHelper reports list loads through onRefreshBegin, onRefreshCallBack and
 * onRefreshFailed, which share mProgressDialog and update the remaining-count label and the
 * empty-list view. canComment gates writing a comment, and a comment result comes back through
 * onValueChanged, which reloads the first page and notifies the static mHandler. setupWeibo and
 * setupRenren share the content to Weibo or Renren, and Weibo results come back through
 * onActivityResult and onNewIntent.
 */
package com.soldadex.murmur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.soldadex.adapter.CommentListAdapter;
import com.soldadex.adapter.MurListAdapter;
import com.soldadex.helper.AlarmDialog;
import com.soldadex.helper.RefreshCallBack;
import com.soldadex.helper.RefreshHelper;
import com.soldadex.helper.ValueChangeCallBack;
import com.soldadex.utils.Constants;
import com.soldadex.utils.CustomToast;
import com.soldadex.utils.Utils;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.PutFeedParam;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RefreshCallBack for the comment list, ValueChangeCallBack for the comment dialog's
 * result, and IWeiboHandler.Response for Weibo share results.
 */
public class CommentActivity extends Activity implements RefreshCallBack,
		ValueChangeCallBack, IWeiboHandler.Response {
	private String TAG = "CommentActivity";
	private RefreshHelper mRefreshHelper;

	// parse json data
	JSONObject mItem;
	/**
	 * Post id from the intent JSON, empty if the field is missing; it goes into the list and
	 * report URLs and to the comment and message dialogs.
	 */
	private String mPostId;
	private String mAuthorUdid;

	/**
	 * Sent as the count parameter of each comment-list request.
	 */
	final int countPerPage = 15;
	private String mUrlPrefix = Constants.HOST + "get_comment?";

	// for share
	private int mCounter = 500;
	/**
	 * Post text shown, possibly shortened, in the header and used as the Weibo and Renren share
	 * text.
	 */
	private String mContent;

	/**
	 * Shared by all instances; onValueChanged posts MurListAdapter.COMMENT_CHANGED with the object
	 * "commented" to it.
	 */
	public static Handler mHandler;

	/**
	 * Created only in setupWeibo; onNewIntent passes Weibo's reply intent to it, which then calls
	 * onResponse.
	 */
	private IWeiboShareAPI mWeiboShareAPI;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Error codes other than 0, 1 and 2 are ignored.
		switch (baseResp.errCode) {
		case 0: // success
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.share_weibo_success, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
		case 1: // canceled
			Log.d(TAG, "weibo share cancel");
			break;
		case 2: // failed
			Log.w(TAG, "weibo share fail: " + baseResp);
			break;
		}
	}

	// 微博认证授权回调类。
	// 1. SSO 授权时，需要在 onActivityResult 中调用 SsoHandler.authorizeCallBack 后，
	// 该回调才会被执行。
	private class AuthListener implements WeiboAuthListener {

		/**
		 * The parsed token is kept in mAccessToken; an invalid session only logs the returned
		 * code, with no retry.
		 */
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (!mAccessToken.isSessionValid()) {
				// 以下几种情况，您会收到 Code：
				// 1. 当您未在平台上注册的应用程序的包名与签名时；
				// 2. 当您注册的应用程序包名与签名不正确时；
				// 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
				String code = values.getString("code", "");
				Log.w(TAG, "weibo AuthListener code: " + code);
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
		}
	}

	private Oauth2AccessToken mAccessToken;
	/**
	 * Set in setupWeibo; onActivityResult forwards SSO results to it only once it exists.
	 */
	private SsoHandler mSsoHandler;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检取Intent中的message字段
		Intent intent = getIntent();

		// If parsing fails partway, every field not yet assigned keeps its Java default: null for
		// the strings and 0.0 for the coordinates.
		try {
			// A missing field reads as "" or, for a coordinate, 0.0 (no location).
			mItem = new JSONObject(intent.getStringExtra(Constants.POSTDATA));
			mPostId = mItem.optString("postid");
			mGpsX = mItem.optDouble("gps_x", 0);
			mGpsY = mItem.optDouble("gps_y", 0);
			mAuthorUdid = mItem.optString("authorudid");
			mContent = mItem.optString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// comment
		setContentView(R.layout.comment);

		// Setup runs after parsing because the list URL needs mPostId, the header needs mContent
		// and the map needs the coordinates.
		setupNaviBar();
		setupPullRefresh();
		setupOtherViews();

		mHumanCount = (TextView) findViewById(R.id.human_count);
		setupMap();
		initRenren();

		GuideDialog.show(this, "post");
	}

	private RennClient mRennClient = null;

	private ProgressDialog mProgressDialog;

	protected void onDestroy() {
		// The map is destroyed, paused or resumed only when setupMap left it visible, that is,
		// when neither post coordinate was 0.0.
		if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
			mMapView.destroy();
		}

		// Closes any progress dialog still showing so it is not left attached to the finished
		// activity.
		dismissDialog();

		super.onDestroy();
	}

	protected void onPause() {
		if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
			mMapView.onPause();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
			mMapView.onResume();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void setupNaviBar() {
		TextView title = ((TextView) this.findViewById(R.id.textview_title));
		title.setText(R.string.comment_title);
		title.setTextColor(Color.WHITE);

		Button leftBtn = (Button) this.findViewById(R.id.btn_left);
		leftBtn.setBackgroundResource(R.drawable.white_backbtn);
		leftBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button rightBtn = (Button) this.findViewById(R.id.btn_right);
		rightBtn.setBackgroundResource(R.drawable.nav_share);
		rightBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareToSNS();
			}
		});
	}

	private void shareToSNS() {
		// Hands the whole post JSON to the share dialog.
		ShareDialog dlg = new ShareDialog(this, mItem);
		dlg.show();
	}

	public void reportPost() {
		// Builds a GET of the form report_post?postid=<id>&udid=<device id>; the response body is
		// only logged.
		String url = Constants.HOST + "report_post?";
		url += "postid=" + mPostId;
		url += "&udid=" + Utils.getUdid();

		RequestQueue mQueue = MurApplication.getQueue();
		JsonObjectRequest objReq = new JsonObjectRequest(
				com.android.volley.Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i(TAG, "response : " + response.toString());
						onPostDone(getResources().getString(
								R.string.report_success));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "report error : " + error);

						onPostDone(getResources().getString(
								R.string.report_fail));
					}
				});
		mQueue.add(objReq);
		mQueue.start();

		// Volley delivers responses on the main thread, so a callback runs only after this method
		// returns, and onPostDone then finds this dialog to dismiss.
		mProgressDialog = ProgressDialog.show(CommentActivity.this,
				"Loading...", getResources()
						.getString(R.string.progress_content), true, false);
	}

	/**
	 * Both report outcomes end here: the progress dialog closes and the given message is shown
	 * centred.
	 */
	private void onPostDone(String title) {
		dismissDialog();

		Toast toast = Toast.makeText(getApplicationContext(), title,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void setupPullRefresh() {
		// The adapter starts with no items and is handed to RefreshHelper along with the list URL.
		CommentListAdapter adapter = new CommentListAdapter(this, null);
		mRefreshHelper = new RefreshHelper(this);

		// The prefix already ends in "?", so the result reads
		// get_comment?&count=15&postid=<id>&udid=<device id>.
		String urlStr = mUrlPrefix;
		urlStr += "&count=" + countPerPage;
		urlStr += "&postid=" + mPostId;
		urlStr += "&udid=" + Utils.getUdid();

		mRefreshHelper.setupPullRefresh(this, adapter, urlStr);
	}

	public void setupWeibo() {
		// 创建微博实例
		WeiboAuth mWeiboAuth = new WeiboAuth(this, Constants.WEIBO_KEY,
				Constants.WEIBO_REDIRECT_URL, Constants.WEIBO_SCOPE);
		// SSO 授权, ALL IN ONE
		// 如果手机安装了微博客户端则使用客户端授权,没有则进行网页授权
		mSsoHandler = new SsoHandler(this, mWeiboAuth);

		// SSO authorization finishes in onActivityResult, which hands the result to mSsoHandler
		// and from there to AuthListener.
		mSsoHandler.authorize(new AuthListener());
		// The share API is registered and a text-only message is sent straight away, without
		// waiting for authorization to finish.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				Constants.WEIBO_KEY);
		mWeiboShareAPI.registerApp();

		weiboSendMultiMessage(true, false, false, false, false, false);
	}

	public String getShareTitle() {
		// Wraps mCounter between two string resources; until a list response sets it, mCounter is
		// 500.
		return getResources().getString(R.string.share_prefix) + mCounter
				+ getResources().getString(R.string.share_postfix);
	}

	private void initRenren() {
		// The login listener set below makes a successful login go straight on to shareRenren.
		mRennClient = RennClient.getInstance(this);
		mRennClient.init(Constants.RENREN_APPID, Constants.RENREN_APPKEY,
				Constants.RENREN_APPSECRET);
		mRennClient.setScope("publish_share publish_feed");
		mRennClient.setLoginListener(new RennClient.LoginListener() {

			@Override
			public void onLoginSuccess() {
				shareRenren();
			}

			@Override
			public void onLoginCanceled() {
				Log.w(TAG, "renren login canceled");
			}
		});
	}

	public void setupRenren() {
		// When not logged in, login runs first and shareRenren follows from onLoginSuccess;
		// otherwise sharing starts at once.
		if (!mRennClient.isLogin()) {
			mRennClient.login(this);
		} else {
			shareRenren();
		}
	}

	private void shareRenren() {
		PutFeedParam param = new PutFeedParam();
		param.setTitle(getShareTitle());
		param.setMessage("来自Murmur：" + mContent);
		param.setDescription("来自火爆的murmur");
		param.setTargetUrl("http://murmur-site.example");
		param.setActionName("Murmur公共主页");
		param.setActionTargetUrl("http://murmur-page.example/home");
		param.setSubtitle("Murmur");

		// A missing midimageurl makes getString throw and leaves null, so the fixed default image
		// is used.
		String midImageUrl = null;
		try {
			midImageUrl = mItem.getString("midimageurl");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (null == midImageUrl) {
			midImageUrl = "http://murmur-images.example/share_default.jpg";
		}

		param.setImageUrl(midImageUrl);

		try {
			// The result arrives asynchronously and both outcomes show a toast and log; a
			// RennException thrown while sending is only printed.
			mRennClient.getRennService().sendAsynRequest(param,
					new RennExecutor.CallBack() {

						@Override
						public void onSuccess(RennResponse response) {
							CustomToast.showSimple(CommentActivity.this, "分享成功",
									Toast.LENGTH_SHORT, Gravity.CENTER);
							Log.i(TAG, "renren send success: " + response);
						}

						@Override
						public void onFailed(String errorCode,
								String errorMessage) {
							CustomToast.showSimple(CommentActivity.this, "分享失败，请稍后重试",
									Toast.LENGTH_SHORT, Gravity.CENTER);
							Log.w(TAG, "renren send failed: " + errorMessage);
						}
					});
		} catch (RennException e) {

			e.printStackTrace();

		}

	}

	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = mContent + " via@murmur官博";
		return textObject;
	}

	private void weiboSendMultiMessage(boolean hasText, boolean hasImage,
			boolean hasWebpage, boolean hasMusic, boolean hasVideo,
			boolean hasVoice) {
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		// Text is the only part this method attaches to the message.
		if (hasText) {
			weiboMessage.textObject = getTextObj();
		}

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(request);
	}

	/**
	 * @see {@link Activity#onActivityResult}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Post coordinates from the intent, where 0.0 means no location; setupMap uses gps_x as
	 * latitude and gps_y as longitude.
	 */
	private double mGpsX, mGpsY;

	/*
	 * return: true for can, false for cannot
	 */
	public boolean canComment() {
		Dialog dlg = null;
		String title = "";
		boolean show = false;

		// The do-while(false) block lets the checks break out at the first decision: no own fix,
		// post without a location, or post too far away.
		do {
			// If either of the device's own coordinates is 0.0 it counts as no fix, and commenting
			// is refused with the no_gps dialog.
			if (Utils.getGPSX() == 0.0 || Utils.getGPSY() == 0.0) {
				title = getResources().getString(R.string.no_gps);
				show = true;
				break;
			}

			// A post with both coordinates 0.0 has no location, so the distance check is skipped
			// and commenting is allowed.
			if (mGpsX == 0.0 && mGpsY == 0.0) {
				break;
			}

			// Otherwise Utils.getDist must not exceed 10000; a result of 12000, for example, shows
			// dist_toomuch and returns false.
			if (Utils.getDist(mGpsX, mGpsY) > 10000.0F) {
				title = getResources().getString(R.string.dist_toomuch);
				show = true;
				break;
			}
		} while (false);

		if (show) {
			dlg = new AlarmDialog(this, title);
			dlg.show();

			return false;
		}

		return true;
	}

	/**
	 * Compares against this device's udid; a match also shows the sendself toast, so callers only
	 * need to return on true.
	 */
	public boolean isSelf(String targetUdid) {
		if (targetUdid.equals(Utils.getUdid())) {
			Toast toast = Toast.makeText(CommentActivity.this,
					getResources().getString(R.string.sendself),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return true;
		}

		return false;
	}

	private void clickWriteComment() {
		CommentDialog dlg = null;

		// 1. check whether the post is close enough
		if (!canComment()) {
			return;
		}

		// This activity becomes the dialog's ValueChangeCallBack delegate, and onValueChanged
		// handles the result.
		dlg = new CommentDialog(CommentActivity.this, mPostId);
		dlg.setDelegate(CommentActivity.this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.show();
	}

	private void clickPrivateMessage() {
		SendMsgDialog msgdlg = null;

		// Messaging the author of one's own post is refused with the toast shown by isSelf.
		if (isSelf(mAuthorUdid)) {
			return;
		}

		msgdlg = new SendMsgDialog(this);
		msgdlg.setReceiver(mAuthorUdid);
		msgdlg.setPostId(mPostId);
		msgdlg.show();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupOtherViews() {
		// The outer row and its inner button both open the same dialog, so a tap on either one
		// works.
		View write_comment = findViewById(R.id.write_comment);
		Button write_comment_inner = (Button) findViewById(R.id.write_comment_inner);
		write_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickWriteComment();
			}
		});
		write_comment_inner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickWriteComment();
			}
		});

		View private_msg = findViewById(R.id.private_msg);
		Button private_msg_inner = (Button) findViewById(R.id.private_msg_inner);
		private_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickPrivateMessage();
			}
		});
		private_msg_inner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickPrivateMessage();
			}
		});

		TextView textView = (TextView) findViewById(R.id.content);
		// Content longer than 42 characters is cut to 42 plus "...", so a 50-character post shows
		// 45 characters.
		textView.setText(mContent.length() > 42 ? (mContent.substring(0, 42) + "...")
				: mContent);
	}

	MapView mMapView = null;

	private void setupMap() {
		mMapView = (MapView) findViewById(R.id.bmapsView);
		// If either coordinate is 0.0, the map is hidden and the noloc view shown instead; the
		// lifecycle methods then leave the map alone.
		if (mGpsX == 0.0 || mGpsY == 0.0) {
			mMapView.setVisibility(View.GONE);
			View noloc = findViewById(R.id.noloc);
			noloc.setVisibility(View.VISIBLE);
			return;
		}

		mMapView.setBuiltInZoomControls(false);
		MapController mMapController = mMapView.getController();
		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(mMapView);
		LocationData locData = new LocationData();
		Log.d(TAG, "gpx: " + mGpsX + "," + mGpsY);
		locData.latitude = mGpsX;
		locData.longitude = mGpsY;

		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();

		// GeoPoint takes integer microdegrees, so a latitude of 31.25 becomes 31250000; the int
		// cast drops any fraction beyond that.
		mMapController.setCenter(new GeoPoint(
				(int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
		mMapController.setZoom(18);
	}

	@Override
	public void onValueChanged(Object value) {
		// new comment
		mRefreshHelper.refreshFirstPage();
		// A missing result key leaves result empty, which still counts as success; only "failure",
		// in any letter case, stops the notice.
		JSONObject data = (JSONObject) value;
		String result = "";
		try {
			result = data.getString("result");
		} catch (JSONException e) {
		}

		if (!result.equalsIgnoreCase("failure")) {
			Message msg = Message.obtain(CommentActivity.mHandler,
					MurListAdapter.COMMENT_CHANGED, "commented");
			CommentActivity.mHandler.sendMessage(msg);
		}
	}

	private void dismissDialog() {
		// Runs on the UI thread so callbacks can call it from any thread; clearing the field makes
		// later calls do nothing.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}

	/*
	 * refresh business
	 */
	public void onRefreshBegin() {
		// Uses the same field that dismissDialog clears, so list loading and reporting share one
		// dialog slot.
		mProgressDialog = ProgressDialog.show(CommentActivity.this,
				"Loading...", getResources()
						.getString(R.string.progress_main), true, false);
	}

	private TextView mHumanCount;

	@Override
	public void onRefreshCallBack(final JSONObject response) {
		try {
			// counter and items are read in that order; if one is missing the steps after it are
			// skipped, so a missing items key leaves the nocomment view as it was.
			mCounter = response.getInt("counter");
			mHumanCount.setText("还有" + mCounter + "次围观机会");
			int count = response.getInt("items");
			View nocomment = findViewById(R.id.nocomment);
			// An items value of 0 shows the nocomment placeholder, and any other count hides it.
			if (count == 0) {
				nocomment.setVisibility(View.VISIBLE);
			} else {
				nocomment.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			Log.d(TAG, "pasre counter and initvalue error : " + e);
		}

		// The dialog is dismissed whether or not parsing succeeded.
		dismissDialog();
	}

	@Override
	public void onRefreshFailed() {
		// The loading dialog closes before the long failure toast appears.
		dismissDialog();

		Toast toast = Toast.makeText(
				getApplicationContext(),
				getResources().getString(R.string.dingcai_fail),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
