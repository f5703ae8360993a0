/*
 * Runs the app's interface as a web page inside a WebView and gives that page native features
 * through a script bridge object named K2Bridge. Page script calls K2Bridge methods, which use the
 * SDK singleton, the WiFi and Bluetooth utilities, and the photo, view and update services.
 * Results go back to the page as "javascript:" URLs that sendToView posts to the WebView. SDK
 * events arrive through onNotify, which updates cached login and provisioning state before
 * forwarding each event to the page's notify function. initView must run before any bridge call:
 * it creates webView and the speech engine and registers the SDK listener that onDestroy removes.
 */
package cn.cw.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.cw.app.constant.Config;
import cn.cw.app.constant.Constant;
import cn.cw.app.constant.DownCallback;
import cn.cw.app.constant.HttpCallback;
import cn.cw.app.constant.RequestCode;
import cn.cw.app.constant.WebNotify;
import cn.cw.app.domain.WiFiConfig;
import cn.cw.app.service.BleService;
import cn.cw.app.service.HttpRequest;
import cn.cw.app.service.PhotoService;
import cn.cw.app.service.ViewService;
import cn.cw.app.update.NotificationUtils;
import cn.cw.app.update.UpdateService;
import cn.cw.app.utils.BadgeUtil;
import cn.cw.app.utils.CacheUtil;
import cn.cw.app.utils.FileUtil;
import cn.cw.app.utils.GpsUtil;
import cn.cw.app.utils.K2Log;
import cn.cw.app.utils.StatusBarUtil;
import cn.cw.app.utils.Util;
import cn.cw.app.utils.WeChatUtil;
import cn.cw.app.utils.WifiUtil;
import cn.cw.sdk.ICallback;
import cn.cw.sdk.NotifyType;
import cn.cw.sdk.SDKManager;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is the SDK listener through ICallback and the speech engine's init listener through
 * OnInitListener. Subclasses can change the layout through initLayout and react to loaded pages
 * through onWebPageShow.
 */
public class BaseActivity extends FullScreenActivity implements ICallback, TextToSpeech.OnInitListener {
	protected WebView webView;
	private static final String TAG = "BaseActivity";
	/**
	 * Callback handed over by the older openFileChooser overloads. It is answered and cleared in
	 * onActivityResult under FILECHOOSER_RESULTCODE.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Callback handed over by onShowFileChooser. It is held until a REQUEST_SELECT_FILE result or
	 * cancel answers it, or until the next chooser call answers it with null.
	 */
	private ValueCallback<Uri[]> uploadMessage;
	/**
	 * Set by the page through canBack. While true, the back key is passed to the page's goBack()
	 * instead of the WebView history.
	 */
	private boolean canSubBack = false;
	/**
	 * Set only by login() and kept until NOTIFY_CONNECTED. At that point both values are written
	 * to the cache and cleared.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Created lazily by the album and camera bridge calls. onActivityResult and the permission
	 * results use the same instance.
	 */
	private PhotoService photoService = null;
	/**
	 * Non-null while AP or Bluetooth provisioning runs. onNotify, stopConfigWifi and onDestroy
	 * read it to restore WiFi or stop provisioning.
	 */
	private WiFiConfig wifiConfig = null;
	/**
	 * Replaced by every openDevicePage call, so a delayed LOAD_FOR_DEVICE permission result loads
	 * the most recently requested device.
	 */
	private ViewService viewService = null;
	private TextToSpeech mTextToSpeech;// TTS对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any layout is set, so the content view usually has
		// no child yet and the null check covers that. The status bar turns white, with dark icons
		// because of the true flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ViewGroup content = findViewById(android.R.id.content);
			View rootView = content.getChildAt(0);
			if (rootView != null) {
				rootView.setFitsSystemWindows(true);
			}
			StatusBarUtil.setStatusBarColor(this, R.color.white);
			StatusBarUtil.setLightStatusBar(this, true);
		}
		super.onCreate(savedInstanceState);
		// When App.APP_STATUS isn't 1, only an intent with a non-empty "channelId" extra
		// continues, and it sets the status to 1. Otherwise the app restarts and this activity
		// finishes without initView, which leaves webView null.
		if (App.APP_STATUS != 1) {
			if (!TextUtils.isEmpty(getIntent().getStringExtra("channelId"))) {
				K2Log.i(TAG, "非正常启动中消息触发");
				// 离线消息进入App，保存当前状态，但不需要重启app
				App.APP_STATUS = 1;
				initView();
			} else {
				K2Log.e(TAG, "非正常启动，重启应用");
				App.reStartApp(this);
				finish();
			}
		} else {
			K2Log.i(TAG, "正常启动");
			initView();
		}
	}

	/**
	 * Subclasses can override this hook to use another layout. That layout still needs a WebView
	 * with id webView, because initView looks it up right after.
	 */
	protected void initLayout(){
		setContentView(R.layout.web_main);
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	protected void initView() {
		initLayout();
		webView = findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLoadsImagesAutomatically(true);
		// The suffix is added straight onto the default user agent with no separating space.
		String ua = webSettings.getUserAgentString();
		webSettings.setUserAgentString(ua + "K2Android");
		// Every @JavascriptInterface method of K2Bridge can be called from page script under this
		// name. Those calls run on a WebView background thread, not the main thread.
		webView.addJavascriptInterface(new K2Bridge(), "K2Bridge");

		webView.setWebChromeClient(new WebChromeClient() {

			// These overloads match no public WebChromeClient method; older WebView versions look
			// them up by signature. All three ask for images and are answered under
			// FILECHOOSER_RESULTCODE.
			@SuppressWarnings("unused")
			protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), RequestCode.FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Browser"), RequestCode.FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Browser"), RequestCode.FILECHOOSER_RESULTCODE);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}
				uploadMessage = filePathCallback;
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
				startActivityForResult(intent, RequestCode.REQUEST_SELECT_FILE);
				return true;
			}
		});
		// Calling super on shouldOverrideUrlLoading returns false, so every link loads in this
		// same WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				K2Log.i(TAG, "URL:" + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				K2Log.e(TAG, "网页加载错误:" + error.getDescription());
				super.onReceivedError(view, request, error);
			}

			// Every finished load, including later navigations, calls the onWebPageShow hook.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				K2Log.e(TAG, "网页加载完成:" + url);
				onWebPageShow();
			}
		});

		CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookie acceptance only exists from Lollipop on, so older versions skip
			// it.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// The listener is registered last, after the WebView exists, so SDK events that arrive
		// through onNotify always find a page to call.
		initTextToSpeech();
		SDKManager.instance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		// The listener is removed first, so the SDK stops reaching this activity. The speech
		// engine is stopped, then shut down. Provisioning is stopped and the WiFi cache cleared
		// whenever wifiConfig is set, whatever its type. Setting webView to null makes later
		// sendToView calls do nothing.
		SDKManager.instance().removeListener(this);
		//释放TTS
		if(mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
		if (wifiConfig != null) {
			SDKManager.instance().stopConfig();
			WifiUtil.clearCache();
		}
		if (webView != null) {
			webView.destroy();
		}
		webView = null;
		super.onDestroy();
	}

	public WebView getWebView(){
		return webView;
	}

	/**
	 * data must be a full "javascript:" URL. post hands the load to the main thread, since bridge,
	 * HTTP and SDK callbacks may arrive on other threads. The check inside the task covers
	 * onDestroy running between post and run.
	 */
	public void sendToView(final String data) {
		// An answer that arrives after onDestroy has no page left to reach.
		if (webView != null) {
			webView.post(() -> {
				if (webView != null) webView.loadUrl(data);
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				if (canSubBack) {
					webView.loadUrl("javascript:goBack()");
					return true;
				} else if (!webView.getUrl().contains("/main.html")) {
					webView.goBack();
					return true;
				}
			} else {
				if (canSubBack) {
					webView.loadUrl("javascript:goBack()");
					return true;
				}
			}
			if (webView.getUrl().contains("/main.html")) {
				webView.loadUrl("javascript:confirmExit()");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the WiFi list WifiUtil holds now, without starting a scan. escapeJs keeps the text
	 * inside the single-quoted JS argument.
	 */
	protected void updateWifiList() {
		K2Log.i(TAG, "收到WiFi广播消息");
		String wifiList = WifiUtil.getWifiList(this);
		sendToView("javascript:wifiList('" + UpdateService.escapeJs(wifiList) + "')");
	}

	@Override
	public void onNotify(int code, String uid, String msg) {
		if (code == NotifyType.NOTIFY_CONNECTED) {
			K2Log.i(TAG, "与服务器连接成功！");
			App.uid = uid;
			CacheUtil.addCache(Constant.USER_ID, uid);
			try {
				JSONObject tokenObj = new JSONObject(msg);
				App.token = tokenObj.optString("token");
				if (Util.notEmpty(username) && Util.notEmpty(password)) {
					CacheUtil.addCache(Constant.USER_NAME, username);
					CacheUtil.addCache(Constant.USER_PWD, password);
					username = null;
					password = null;
					K2Log.i(TAG, "保存用户名和密码");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (code == NotifyType.NOTIFY_PWD_ERROR) {
			CacheUtil.remove(Constant.USER_NAME);
			CacheUtil.remove(Constant.USER_PWD);
		} else if (code == NotifyType.NOTIFY_AP_CONFIG_ACK
				|| code == NotifyType.NOTIFY_CONFIG_TIMEOUT) {
			if (wifiConfig != null) {
				String currentWifi = WifiUtil.getCurrentWifi(this);
				if (!currentWifi.equals(wifiConfig.getSsid())) {
					WifiUtil.switchWifi(this, wifiConfig.getSsid(), wifiConfig.getPwd());
				}
			}
		}
		sendToView("javascript:notify(" + code + ", '" + UpdateService.escapeJs(uid) + "', '" + UpdateService.escapeJs(msg) + "')");
	}

	/**
	 * Only empty strings stop here. The values stay in the fields until the SDK reports
	 * NOTIFY_CONNECTED.
	 */
	private void login(String username, String password) {
		if ("".equals(username) || "".equals(password)) {
			return;
		}
		this.username = username;
		this.password = password;
		SDKManager.instance().login(username, password, Config.PLATFORM_ID);
	}

	/**
	 * If any of the three permissions is missing, all three are requested and the WIFI_FOR_QUERY
	 * result sends the list later. Otherwise the list is read before startScan, so it holds the
	 * earlier scan's results.
	 */
	private void getWiFiList() {
		if (Util.noGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				|| Util.noGrant(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				|| Util.noGrant(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			}, RequestCode.WIFI_FOR_QUERY);
			return;
		}
		String wifiList = WifiUtil.getWifiList(this);
		WifiUtil.startScan(this);
		sendToView("javascript:wifiList('" + UpdateService.escapeJs(wifiList) + "')");
	}

	/**
	 * Expects JSON like {"devs":[{"did":"a","lanPin":"1"},{"did":"b","lanPin":"2"}]}, which gives
	 * "a,b" and "1,2". Both builders get a comma on every pass, so their positions line up and
	 * removing the last character drops the trailing comma. Missing keys add empty strings. An
	 * empty array sends ("",""); a missing "devs" key sends nothing.
	 */
	private void initDeviceList(String devList) {
		try {
			JSONObject devInfo = new JSONObject(devList);
			JSONArray devs = devInfo.optJSONArray("devs");
			if (devs == null) {
				return;
			}
			StringBuilder dids = new StringBuilder();
			StringBuilder lanPins = new StringBuilder();
			JSONObject dev;
			for (int i = 0; i < devs.length(); i++) {
				dev = devs.optJSONObject(i);
				if (dev != null) {
					dids.append(dev.optString("did"));
					dids.append(",");
					lanPins.append(dev.optString("lanPin"));
					lanPins.append(",");
				}
			}
			if (dids.length() > 0) {
				SDKManager.instance().initDevices(dids.deleteCharAt(dids.length()-1).toString(), lanPins.deleteCharAt(lanPins.length()-1).toString());
			} else {
				SDKManager.instance().initDevices("", "");
			}
		} catch (JSONException e) {
			K2Log.e(TAG, "设备列表转换失败：" + e.getMessage());
		}
	}

	/**
	 * Asks the system to turn Bluetooth on. onActivityResult shows a toast for BLE_REQUEST whether
	 * the request is accepted or cancelled.
	 */
	private void openBluetoothBle() {
		Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(openIntent, RequestCode.BLE_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (!Util.grantAll(grantResults)) {
			return;
		}
		if (requestCode == RequestCode.CAMERA_FOR_CODE) {
			ScanUtil.startScan(BaseActivity.this, RequestCode.CODE_REQUEST, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE).create());
		} else if (requestCode == RequestCode.CAMERA_FOR_TAKE) {
			if (photoService != null) {
				photoService.openCamera(this);
			}
		} else if (requestCode == RequestCode.ALBUM_FOR_OPEN) {
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentFromGallery, RequestCode.ALBUM_RESULT);
		} else if (requestCode == RequestCode.ALBUM_FOR_OPEN_VIDEO) {
			Intent intentFromGalleryVideo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentFromGalleryVideo, RequestCode.ALBUM_VIDEO_RESULT);
		} else if (requestCode == RequestCode.WIFI_FOR_QUERY) {
			String wifiList = WifiUtil.getWifiList(this);
			sendToView("javascript:wifiList('" + UpdateService.escapeJs(wifiList) + "')");
		} else if (requestCode == RequestCode.LOAD_FOR_DEVICE) {
			viewService.loadDevice(this);
		}
	}

	/**
	 * Both camera and storage are required. The scanner is limited to QR codes, and its result
	 * comes back as CODE_REQUEST.
	 */
	private void scanCode() {
		if (Util.noGrant(this, Manifest.permission.CAMERA)
				|| Util.noGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, RequestCode.CAMERA_FOR_CODE);
			return;
		}
		ScanUtil.startScan(BaseActivity.this, RequestCode.CODE_REQUEST, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE).create());
	}

	/**
	 * Loads the page for the viewService that openDevicePage just created, once storage read and
	 * write are granted.
	 */
	private void loadDevicePage() {
		if (Util.noGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				|| Util.noGrant(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, RequestCode.LOAD_FOR_DEVICE);
			return;
		}
		viewService.loadDevice(BaseActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == RequestCode.ALBUM_RESULT && data != null) {
				photoService.openAlbumResult(this, data);
			}
			// 多媒体
			else if (requestCode == RequestCode.ALBUM_VIDEO_RESULT && data != null) {
				photoService.openAlbumVideoResult(this, data);
			}
			else if (requestCode == RequestCode.CAMERA_RESULT) {
				photoService.takePhotoResult(this);
			}
			else if (requestCode == RequestCode.CLIP_RESULT) {
				photoService.clipResult(this);
			}
			else if (requestCode == RequestCode.CODE_REQUEST) {
				// A scan without a value becomes the text null in the JS call, for example
				// "javascript:scanResult('null')".
				HmsScan scan = data.getParcelableExtra("SCAN_RESULT");
				if (scan != null) {
					String res = scan.originalValue;
					if (res != null) {
						// 转义后再拼入JS字符串
						res = UpdateService.escapeJs(res);
					}
					sendToView("javascript:scanResult('" + res + "')");
				}
			} else if (requestCode == RequestCode.BLE_REQUEST) {
				Toast.makeText(this, "蓝牙已经开启", Toast.LENGTH_SHORT).show();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (requestCode == RequestCode.REQUEST_SELECT_FILE) {
					if (uploadMessage == null) return;
					uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
					uploadMessage = null;
				}
			} else {
				if (requestCode == RequestCode.FILECHOOSER_RESULTCODE) {
					if (null == mUploadMessage) return;
					Uri result = data == null ? null : data.getData();
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				} else {
					Toast.makeText(getBaseContext(), "Failed to Upload Image",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Any cancelled request removes photoService's temp file, not only photo requests.
			if (photoService != null) {
				photoService.deleteTempFile();
			}
			// The page's file input waits for an answer, an empty one when nothing was picked.
			if (requestCode == RequestCode.REQUEST_SELECT_FILE && uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}
			if (requestCode == RequestCode.BLE_REQUEST) {
				Toast.makeText(this, "没有蓝牙权限", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * progress is a percentage from uploadVideo. vid tells the page which upload it belongs to.
	 */
	public void updateVideoUpload(int progress, String vid) {
		sendToView("javascript:uploadStatus(" + progress + ", '" + vid + "')");
	}

	/**
	 * Methods here return nothing to script. Answers reach the page later through sendToView,
	 * usually as apiResult(callbackId, value).
	 */
	class K2Bridge {

		@JavascriptInterface
		public void guide() {
			CacheUtil.addCache(Constant.USER_GUIDE, true);
		}

		/**
		 * 检测版本号
		 * @param currentVersion 当前版本
		 */
		@JavascriptInterface
		public void checkVersion(String currentVersion) {
			UpdateService.instance().checkUpdate(BaseActivity.this, currentVersion);
		}

		/**
		 * 版本升级
		 */
		@JavascriptInterface
		public void upgrade() {
			UpdateService.instance().check(BaseActivity.this);
		}

		/**
		 * 获取缓存大小
		 * @param callbackId 回调ID
		 */
		@JavascriptInterface
		public void getCacheSize(String callbackId) {
			// Sends the size of files/k2 as a string. clearCache deletes that same folder.
			long length = FileUtil.getFolderSize(new File(getFilesDir().getPath() + "/k2"));
			sendToView("javascript:apiResult('" + callbackId + "', '" + length + "')");
		}

		/**
		 * 清理缓存
		 */
		@JavascriptInterface
		public void clearCache() {
			FileUtil.delFiles(new File(getFilesDir().getPath() + "/k2"));
		}

		@JavascriptInterface
		public void canBack(boolean back) {
			canSubBack = back;
		}

		/**
		 * web组件通知
		 * @param event 事件ID
		 * @param value 附加参数
		 */
		@JavascriptInterface
		public void webNotify(int event, String value) {
			if (event == WebNotify.WEB_NOTIFY_PHONE_CHANGE) {
				CacheUtil.remove(Constant.USER_NAME);
				CacheUtil.addCache(Constant.USER_NAME, value);
				SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(event), null);
			} else if (event == WebNotify.WEB_NOTIFY_PWD_CHANGE) {
				CacheUtil.remove(Constant.USER_PWD);
				CacheUtil.addCache(Constant.USER_PWD, value);
			} else if (event == WebNotify.WEB_NOTIFY_RECIPE_CHANGE) {
				K2Log.i(TAG, "菜谱状态发生了变化");
				SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(event), null);
			} else if (event == WebNotify.WEB_NOTIFY_READ_CHANGE) {
				K2Log.i(TAG, "未读消息数量变化了");
				SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(event), null);
			} else if (event == WebNotify.WEB_NOTIFY_COUNT_CHANGE) {
				K2Log.i(TAG, "用户统计信息发生变化，通知主页面刷新");
				SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(event), null);
			} else {
				SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(event), null);
			}
		}

		/**
		 * 打开新窗口
		 * @param url 链接地址
		 * @param isHide 是否隐藏当前窗口
		 */
		@JavascriptInterface
		public void openWindow(String url, String isHide) {
			Intent intent = new Intent(BaseActivity.this, WebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("position", "local");
			BaseActivity.this.startActivity(intent);
			if (isHide.equals("1")) {
				BaseActivity.this.finish();
			}
		}

		/**
		 * 关闭当前新窗口
		 */
		@JavascriptInterface
		public void closeWindow() {
			BaseActivity.this.finish();
		}

		/**
		 * 打开相册
		 * @param width 裁剪宽度
		 * @param height 裁剪高度
		 */
		@JavascriptInterface
		public void openAlbum(int width, int height) {
			// The service is created on first use and kept, so the ALBUM_RESULT or CLIP_RESULT
			// that follows reaches the same instance.
			if (photoService == null) photoService = new PhotoService();
			photoService.openAlbum(BaseActivity.this, width, height);
		}

		/**
		 * 打开相册
		 */
		@JavascriptInterface
		public void openAlbumVideo() {
			if (photoService == null) photoService = new PhotoService();
			photoService.openAlbumVideo(BaseActivity.this);
		}

		/**
		 * 拍照
		 * @param width 裁剪宽度
		 * @param height 裁剪高度
		 */
		@JavascriptInterface
		public void takeCamera(int width, int height) {
			if (photoService == null) photoService = new PhotoService();
			photoService.takeCamera(BaseActivity.this, width, height);
		}

		/**
		 * 条码扫描
		 */
		@JavascriptInterface
		public void scanCode() {
			BaseActivity.this.scanCode();
		}

		/**
		 * SDK请求转发
		 * @param id 回调ID
		 * @param method 请求方法
		 * @param url 请求路径
		 * @param param 请求参数
		 * @param isGet 是否为GET请求
		 * @param isServer 是否请求服务器
		 */
		@JavascriptInterface
		public void request(String id, String method, String url, String param, boolean isGet, boolean isServer) {
			HttpRequest.load(url, method, param, isGet, isServer, new HttpCallback() {
				@Override
				public void onResult(String result) {
					if (url.trim().equals("/user/devices")) {
						// 解析设备列表
						initDeviceList(result);
					}
					result = UpdateService.escapeJs(result);
					result = result.replace("\"", "\\\"");
					sendToView("javascript:apiResult('" + id + "', '" + result + "')");
				}
			});
		}

		/**
		 * 蓝牙开关状态
		 * @param callbackId 回调ID
		 */
		@JavascriptInterface
		public void isBleEnabled(String callbackId) {
			// Sends "0" only when an adapter exists and is off. With no adapter at all, the answer
			// stays "100".
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			String status = "100";
			if (adapter != null && !adapter.isEnabled()) {
				status = "0";
			}
			sendToView("javascript:apiResult('" + callbackId + "', '" + status + "')");
		}

		/**
		 * WiFi开关状态
		 * @param callbackId 回调ID
		 */
		@JavascriptInterface
		public void isWifiEnabled(String callbackId) {
			// The location check runs last, so "1" replaces "0". Example: WiFi and location both
			// off gives "1".
			String status = "100";
			if (!WifiUtil.isWifiEnabled(BaseActivity.this)) {
				status = "0";
			}
			if (!GpsUtil.isOpen(BaseActivity.this)) {
				status = "1";
			}
			sendToView("javascript:apiResult('" + callbackId + "', '" + status + "')");
		}

		/**
		 * 打开WiFi开关
		 */
		@JavascriptInterface
		public void openWifi() {
			WifiUtil.openWifi(BaseActivity.this);
		}

		/**
		 * 搜索WiFi列表
		 */
		@JavascriptInterface
		public void queryWifi() {
			BaseActivity.this.getWiFiList();
		}

		/**
		 * 开始配网
		 * @param ssid wifi名称
		 * @param pwd wifi密码
		 * @param pin 设备pin码
		 * @param type 配网类型：0智能配网，1AP配网，2蓝牙配网
		 */
		@JavascriptInterface
		public void startConfigWifi(String ssid, String pwd, String pin, int type) {
			if (type == 0) {
				K2Log.i(TAG, "开始智能配网");
			} else if (type == 1) {
				String apSSID = WifiUtil.getDeviceSSID(pin);
				if (apSSID == null) {
					SDKManager.instance().onNotify(NotifyType.NOTIFY_CONFIG_NO_DEVICE, null, null);
					BaseActivity.this.getWiFiList();
					return;
				}
				K2Log.i(TAG, "开始AP配网了:" + pin);
				wifiConfig = new WiFiConfig(ssid, pwd, pin, type);
				WifiUtil.connectWifi(BaseActivity.this, apSSID, null);
				SDKManager.instance().startConfig(App.uid, ssid, pwd, type);
			}
			if (type == 2) {
				wifiConfig = new WiFiConfig(ssid, pwd, pin, type);
				BleService.instance().startConfig(BaseActivity.this, wifiConfig);
			}
		}

		/**
		 * 停止配网
		 */
		@JavascriptInterface
		public void stopConfigWifi() {
			K2Log.i(TAG, "停止配网");
			if (wifiConfig != null) {
				if (wifiConfig.getType() == 0) {
					K2Log.i(TAG, "停止智能配网");
				} else if (wifiConfig.getType() == 1) {
					K2Log.i(TAG, "停止AP配网");
					String currentWifi = WifiUtil.getCurrentWifi(BaseActivity.this);
					if (!currentWifi.equals(wifiConfig.getSsid())) {
						WifiUtil.switchWifi(BaseActivity.this, wifiConfig.getSsid(), wifiConfig.getPwd());
					}
					WifiUtil.clearCache();
					SDKManager.instance().stopConfig();
				} else if (wifiConfig.getType() == 2) {
					K2Log.i(TAG, "停止蓝牙配网");
					BleService.instance().close();
				}
			}
			wifiConfig = null;
		}

		/**
		 * 显示本地通知
		 * @param title 通知标题
		 * @param msgId 消息ID
		 * @param content 通知内容
		 * @param des 通知描述
		 * @param deviceCategory 设备型号
		 * @param deviceName 设备名称
		 * @param time 设备时间
		 */
		@JavascriptInterface
		public void showNotification(String title, int msgId, String content, String des, long time, String deviceCategory, String deviceName) {
			NotificationUtils.showNotification(BaseActivity.this, title, msgId, content, des, time, deviceName, deviceCategory);
		}

		/**
		 * 设置桌面角标
		 * @param num 数量
		 */
		@JavascriptInterface
		public void showAppBadgeCount(int num) {
			BadgeUtil.setBadgeNumber(num);
		}

		/**
		 * 语音
		 * @param msg 信息
		 * @param pitch 音调
		 * @param speech 语速
		 * 音值范围从0.5到2.0，默认为1.0，设置为1.0正常音调，而低于1.0会使其更低，高于1.0会使其更高。
			0.5（比正常音调低一个八度）到2.0（比正常音调高一个八度）之间的任何内容都会产生影响。
			某些合成引擎可能允许使用更大的值。
		 */
		@JavascriptInterface
		public void speak(String msg, float pitch, float speech) {
			K2Log.i(TAG, "AAA:" + pitch + "  " + speech);
			if(mTextToSpeech.isSpeaking()) {
				mTextToSpeech.stop();
			}
			mTextToSpeech.setPitch(pitch);
			mTextToSpeech.setSpeechRate(speech);
			mTextToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
		}

		/**
		 * 打开设备页面
		 * @param did 设备ID
		 * @param productId 产品ID
		 * @param model 设备型号
		 * @param version 视图版本
		 */
		@JavascriptInterface
		public void openDevicePage(String did, int productId, String model, String version) {
			// A new ViewService replaces the last one before the permission check, which may
			// finish later in onRequestPermissionsResult.
			viewService = new ViewService(did, productId, model, version);
			K2Log.i(TAG, "打开型号:" + model + "的页面：" + version);
			loadDevicePage();
		}

		/**
		 * 程序退出
		 */
		@JavascriptInterface
		public void exit() {
			BaseActivity.this.finish();
		}

		/**
		 * 登录
		 * @param username 手机号码/邮箱
		 * @param password 用户密码
		 */
		@JavascriptInterface
		public void login(String username, String password) {
			BaseActivity.this.login(username, password);
		}

		/**
		 * 第三方登录
		 * @param type 登录类型：1微信
		 */
		@JavascriptInterface
		public void thirdLogin(int type) {
			if (type == 1) {
				WeChatUtil.sendAuth(BaseActivity.this);
			}
		}

		/**
		 * K2指令操作
		 * @param deviceId 设备号码
		 * @param cmd 指令功能号
		 * @param value 指令功能值
		 */
        @JavascriptInterface
        public void opt(String deviceId, String cmd, String value) {
			SDKManager.instance().opt(deviceId, cmd, value);
        }

		/**
		 * 数据查询
		 * @param serial 流水号
		 */
		@JavascriptInterface
		public void query(String serial) {
			SDKManager.instance().query(serial);
		}

		/**
		 * 退出登录
		 */
		@JavascriptInterface
		public void logout() {
			SDKManager.instance().logout();
			CacheUtil.remove(Constant.USER_NAME);
			CacheUtil.remove(Constant.USER_PWD);
			CacheUtil.remove(Constant.USER_ID);
			SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_NOTIFY_USER_EXIT), null);
			App.uid = null;
			App.token = null;
		}

		@JavascriptInterface
		public void uploadVideo(String path, String vid) {
			HttpRequest.upload("/video/upload/" + vid, path, new DownCallback() {
				@Override
				public void onProgress(long total, long current) {
					updateVideoUpload((int) (current * 100 / total), vid);
				}

				@Override
				public void onFinish(String result) {
					K2Log.i(TAG, "视频上传完成：" + vid);
				}

				@Override
				public void onFail(String msg) {
					runOnUiThread(() -> Toast.makeText(BaseActivity.this, "视频上传失败：" + msg, Toast.LENGTH_SHORT).show());
				}
			});
		}
	}

	/**
	 * Empty by default. Subclasses can override it to react after each onPageFinished.
	 */
	protected void onWebPageShow() {}

	/**
	 * The engine binds asynchronously and calls onInit when it is ready. Pitch and rate of 1.0 are
	 * set right away, and speak later changes them.
	 */
	private void initTextToSpeech() {
		// 初始化合成对象，这里传了TextToSpeech的监听器，可以时刻监听到语音合成状态
		mTextToSpeech = new TextToSpeech(this, this);

		// 设置声调，默认1.0f
		mTextToSpeech.setPitch(1.0f);
		// 设置语速，默认为1.0f
		mTextToSpeech.setSpeechRate(1.0f);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			//判断是否支持中文
			int result = mTextToSpeech.setLanguage(Locale.CHINA);
			if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(this,"数据丢失或不支持",Toast.LENGTH_SHORT).show();
			}
		}
	}
}
