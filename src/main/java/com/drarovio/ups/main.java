/*
 * Hosts a WebView front end for a local HTTP server started through appweb, and connects that page
 * to Android features. onCreate builds a config of "key = value" lines, starts appweb with it,
 * configures the WebView, then sets first so that the first window focus reads the server port and
 * loads localhost on it. The shared webport then drives URL rewriting in the WebViewClient and the
 * origin check for media grants. Lifecycle callbacks update the static running flag and send
 * background and foreground messages to appweb.
 */
package com.drarovio.ups;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.drarovio.api.appweb;
import com.drarovio.message.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class main extends AppCompatActivity {
	WebView webview;
	/**
	 * Set to 1 at the end of onCreate and cleared on the first focus gain, so the start page loads
	 * exactly once per activity instance.
	 */
	private int first = 0;
	/**
	 * Port of the local server; it stays 0 until the first window focus reads it from appweb, and
	 * every localhost URL and the permission check use it.
	 */
	private int webport  = 0;
	/**
	 * Static lifecycle state readable from other classes: 2 after onCreate or onResume, 1 after
	 * onPause, 0 after onDestroy.
	 */
	public static int running = 0;
	private JSBridge jsBridge;
	/**
	 * Pending file chooser callback, held from onShowFileChooser until the launcher result
	 * delivers it.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;

	private ActivityResultLauncher<Intent> fileChooserLauncher;

	/**
	 * Kept so onDestroy can remove this same listener instance from the view tree.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		running = 2;
		EdgeToEdge.enable(this);

		// 将状态栏图标/文字设为深色（true = 深色图标，适用于浅色背景）
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		if (controller != null) {
			controller.setAppearanceLightStatusBars(true);
		}

		// 初始化文件选择结果处理器
		fileChooserLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// 将结果传递给 WebChromeClient
					if (mFilePathCallback != null) {
						// parseResult turns the result code and intent into the Uri array; the
						// callback is then cleared so it is answered only once.
						Uri[] results = WebChromeClient.FileChooserParams.parseResult(
								result.getResultCode(), result.getData());
						mFilePathCallback.onReceiveValue(results);
						mFilePathCallback = null;
					}
				});

		setContentView(R.layout.main);

		webview = findViewById(R.id.webview);

		jsBridge = new JSBridge(this);
		jsBridge.init();

		String data_path = getFilesDir().getAbsolutePath();

		String packageName = getPackageName();
		// One "key = value" line per setting; optional lines are left out when their check fails.
		StringBuilder appinfo = new StringBuilder();
		appinfo.append("os = android\n");
		appinfo.append("appid = ayi9phone\n");
		if (isAlipayInstalled()) {
			appinfo.append("alipay = 1\n");
		}
		appinfo.append("webport = -6000\n");
		appinfo.append("update = https://update.example/download/pack\n");
		// If this package's own info cannot be read, the build and version lines are skipped and
		// startup continues.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
			appinfo.append("build = ").append(versionCode).append("\n");
			appinfo.append("version = ").append(packageInfo.versionName).append("\n");

		} catch (PackageManager.NameNotFoundException e) {
		}
		// Only the first locale in the user's list is used, giving a tag such as en-US.
		String language_tag = LocaleList.getDefault().get(0).toLanguageTag();
		appinfo.append("language = ").append(language_tag).append("\n");
		// The asset is copied to the files directory first; packwww is written only when that copy
		// succeeds.
		String pack_fname = get_assets_fname("pack.www");
		if (pack_fname != null) {
			appinfo.append("packwww = ").append(pack_fname).append("\n");
		}
		String ai = appinfo.toString();
		Log.v("applog", "appinfo = " + ai);
		// appweb must be started here, before the first focus, because onWindowFocusChanged asks
		// it for the port.
		appweb.start(data_path, ai);
		appweb.message("{\"fid\":\"start\"}");

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// ✅ 允许媒体自动播放（包括 WebRTC、getUserMedia）
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		// ✅ 允许文件访问
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);

		// 绑定 JS 接口
		webview.addJavascriptInterface(jsBridge, "Android");

		// 自定义 WebViewClient
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (url.contains("#external")) {
					String uri = url.replace("#external", "");
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {}
					return true;
				}
				if (url.contains("#internal")) {
					// The stripped URL is URL-encoded into the uri query parameter of the local
					// main.htm, so characters like ? and & in it stay one value.
					String uri = url.replace("#internal", "");
					try {
						// ✅ 将 uri 作为 query 参数，而不是路径
						String encodedUri = URLEncoder.encode(uri, "UTF-8");
						String targetUrl = "http://localhost:" + webport + "/resource/main.htm?uri=" + encodedUri;
						webview.loadUrl(targetUrl);
					} catch (Exception e) {}
					return true;
				}
				if (url.startsWith("call:")) {
					// substring(5) drops the five-character prefix, e.g. call:123 loads
					// /call/dial.htm?number=123 on the local server.
					String number = url.substring(5);
					String target = "http://localhost:" + webport + "/call/dial.htm?number=" + Uri.encode(number);
					webview.loadUrl(target);
					return true;
				}
				if (url.startsWith("chat:")) {
					String number = url.substring(5);
					String target = "http://localhost:" + webport + "/chat/chat.htm?number=" + Uri.encode(number);
					webview.loadUrl(target);
					return true;
				}
				return false; // 继续正常加载
			}
		});

		// ✅ 设置 WebChromeClient 以处理权限请求
		webview.setWebChromeClient(new WebChromeClient() {
			// 🎥 处理来自 getUserMedia 的权限请求
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// 仅为本地服务页面授予请求的权限
				Uri origin = request.getOrigin();
				if (origin != null
						&& "http".equalsIgnoreCase(origin.getScheme())
						&& "localhost".equalsIgnoreCase(origin.getHost())
						&& origin.getPort() == webport) {
					request.grant(request.getResources());
				} else {
					request.deny();
				}
			}

			// ✅ 处理 <input type="file"> 点击事件
			@Override
			public boolean onShowFileChooser(
					WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {

				// 保存回调
				mFilePathCallback = filePathCallback;

				try {
					// 创建 Intent 并启动文件选择器
					Intent intent = fileChooserParams.createIntent();
					// Returning true tells the WebView that the launcher result will answer the
					// callback later.
					fileChooserLauncher.launch(intent);
					return true;
				} catch (Exception e) {
					// On failure the stored callback is dropped and false is returned, so the
					// WebView does not wait on it.
					mFilePathCallback = null;
					return false;
				}
			}
		});

		setupKeyboardListener();

		message.create_notify_channel(this);
		message.register(this);

		requestPermissions();

		first = 1;
	}

	/**
	 * Returns true when the package manager finds the fixed package name, false when the lookup
	 * throws.
	 */
	private boolean isAlipayInstalled()
	{
		try {
			this.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone",0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void setupKeyboardListener() {
		keyboardListener = () -> {
			// ✅ 使用 AndroidX 的兼容 API
			WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webview);
			// Runs on every global layout pass; root insets are null while the view is detached,
			// so that pass is skipped.
			if (insets == null) return;

			// ✅ 使用 WindowInsetsCompat.Type.ime() 获取键盘高度
			int keypadHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

			if (keypadHeight > 0) {
				// 键盘弹出：调整 WebView 高度
				ViewGroup.LayoutParams params = webview.getLayoutParams();
				// Shrinks the WebView to the space above the keyboard, e.g. root height 2400 with
				// a 900 pixel keyboard gives 1500.
				params.height = webview.getRootView().getHeight() - keypadHeight;
				webview.setLayoutParams(params);

				// 确保输入框滚动到可见区域
				webview.postDelayed(() -> {
					// The 300 ms delay lets the resized layout settle; the ?. call does nothing if
					// the page defines no scrollToBottom.
					webview.evaluateJavascript("(function(){scrollToBottom?.()})();", null);
				}, 300);
			} else {
				// 键盘收起：恢复全屏
				ViewGroup.LayoutParams params = webview.getLayoutParams();
				// A zero IME inset means no keyboard, so the WebView returns to full height.
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webview.setLayoutParams(params);
			}
		};

		webview.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	private void requestPermissions() {
		String[] permissions = new String[]{
				Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
		};

		// All three permissions are requested together when any one is missing, and none when all
		// are granted.
		boolean need_request = false;
		// 检查通知权限
		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
				PackageManager.PERMISSION_GRANTED) {
			need_request = true;
		}

		// 检查摄像头和麦克风权限
		if (checkSelfPermission(Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			need_request = true;
		}

		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
				PackageManager.PERMISSION_GRANTED) {
			need_request = true;
		}

		if (need_request) {
			requestPermissions(permissions, 100);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (first == 1) {
				first = 0;
				// The port is read from appweb just before the first load rather than in onCreate.
				webport = appweb.getport();
				webview.loadUrl("http://localhost:" + webport);
			}
		}
	}

	@Override
	protected void onPause() {
		running = 1;
		super.onPause();
		webview.onPause();
		appweb.message("{\"fid\":\"background\"}");
	}

	@Override
	protected void onResume() {
		running = 2;
		super.onResume();
		webview.onResume();
		appweb.message("{\"fid\":\"foreground\"}");
		// The page's onForeground hook runs 100 ms after resume on the main thread, only if the
		// page defines it.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v("applog", "onForeground");
				webview.evaluateJavascript("window.onForeground && window.onForeground()", null);
			}
		}, 100);
		jsBridge.onResume();
		// Registration repeats on every resume as well as in onCreate.
		message.register(this);
	}


	@Override
	protected void onDestroy() {
		jsBridge.onDestroy();
		// The listener is removed before the WebView is destroyed, since it reads the WebView's
		// insets and layout params.
		if ((webview != null) && (keyboardListener != null)) {
			webview.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
		}
		appweb.stop();
		webview.destroy();
		running = 0;
		super.onDestroy();
	}

	private String get_assets_fname(String fname)
	{
		AssetManager am = getAssets();
		// Copies the asset into the files directory under the same name in 8 KB chunks,
		// overwriting any earlier copy; returns the name, or null if the asset is missing or a
		// read or write fails.
		try (InputStream in = am.open(fname);
			 FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fname))) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			return null;
		}
		return fname;
	}
}
