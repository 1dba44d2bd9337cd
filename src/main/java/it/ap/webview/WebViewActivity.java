/*
 * Hosts a WebView that loads a URL named by a configuration, read either from the app's assets or
 * from a folder passed in the launching intent, and exposes optional Java objects to the page's
 * JavaScript. onCreate reads the configuration to set window flags before the layout is inflated,
 * wires the WebView clients and the three toggle buttons, then calls loadWebView. loadWebView
 * re-reads the configuration, rebuilds the help text, registers the enabled interfaces in intfs
 * and starts loading. When a page finishes, each registered interface gets init with the WebView;
 * reload and onDestroy dispose and clear them. Log text from interfaces and the page goes to an
 * on-screen console.
 */
package it.ap.webview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.velbetec.webview.viral.R;
import it.ap.webview.j2j.AndroidInterface;
import it.ap.webview.j2j.AudioInterface;
import it.ap.webview.j2j.IRInterface;
import it.ap.webview.j2j.JSInterface;
import it.ap.webview.j2j.SensorInterface;
import it.ap.webview.j2j.SocketInterface;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Activity {
	/**
	 * Log sink that drops every message; config loading gets it so its diagnostics never reach the
	 * console.
	 */
	public static final ILogFacility DEV_NULL_FACILITY = new ILogFacility() {
		@Override
		public void log(String txt) {
			// nothing
		}
	};
	
	/**
	 * Interfaces registered by the latest loadWebView; each gets init after a page finishes, and
	 * all are disposed and removed on reload and on destroy.
	 */
	private List<JSInterface> intfs = new ArrayList<JSInterface>();

	/**
	 * Android interface of a load, kept apart from intfs so key events can be forwarded to it;
	 * stays null unless the configuration enables it.
	 */
	private AndroidInterface androidIntf = null;
	
	private WebView webview;
	private ProgressDialog progressDialog;
	private ToggleButton btnConsole;
	private ToggleButton btnHelp;
	private ToggleButton btnView;
	private LinearLayout buttons;
	private LinearLayout console;
	private LinearLayout consoleContainer;
	private ScrollView helpScroll;
	private TextView help;
	/**
	 * Path from the FOLDER_PARAM extra; when it equals FolderMgmt.ASSETS_FAKE the configuration
	 * comes from assets and confFolder is not used.
	 */
	private String folder;
	private File confFolder;
	public static final String FOLDER_PARAM = "folder";
	
	/** Applies WebView settings, picking the variant matching the running API level. */
	private static class WebViewConfiguration {
		private static final WebViewConfiguration sInstance = new WebViewConfiguration();

		/**
		 * Picks the most specific variant for the running API level: from JELLY_BEAN the JellyBean
		 * variant, which chains through HoneyComb to the base; e.g. on HONEYCOMB up to JELLY_BEAN
		 * excluded, the base settings plus the hardware flags.
		 */
		public static WebViewConfiguration get() {
			return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN?WebViewConfigurationJellyBean.sInstance:
				Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?WebViewConfigurationHoneyComb.sInstance:
				sInstance;
		}

		/**
		 * Base settings for every level: JavaScript and DOM storage on, cache off so each load
		 * fetches fresh content, zoom per the two config flags, and a wide viewport in overview
		 * mode so pages fit the screen width.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public void apply(Window window, WebView webview, boolean zoomAllowed, boolean builtinZoom, boolean perfFix) {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.getSettings().setBuiltInZoomControls(builtinZoom);
			webview.getSettings().setSupportZoom(zoomAllowed);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setLoadWithOverviewMode(true);
		}

		private static class WebViewConfigurationHoneyComb extends WebViewConfiguration {
			private static final WebViewConfigurationHoneyComb sInstance = new WebViewConfigurationHoneyComb();
			@SuppressLint("NewApi")
			@Override
			public void apply(Window window, WebView webview, boolean zoomAllowed, boolean builtinZoom, boolean perfFix) {
				super.apply(window, webview, zoomAllowed, builtinZoom, perfFix);
				// With perfFix set, the window is flagged for hardware acceleration and the
				// WebView gets a hardware layer; otherwise both keep their defaults.
				if (perfFix) {
					window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					webview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
				}
			}
		}

		private static class WebViewConfigurationJellyBean extends WebViewConfigurationHoneyComb {
			private static final WebViewConfigurationJellyBean sInstance = new WebViewConfigurationJellyBean();
			@SuppressLint("NewApi")
			@Override
			public void apply(Window window, WebView webview, boolean zoomAllowed, boolean builtinZoom, boolean perfFix) {
				super.apply(window, webview, zoomAllowed, builtinZoom, perfFix);
				// After all inherited settings, pages loaded from file URLs may not read other
				// file URLs or any other origin.
				webview.getSettings().setAllowFileAccessFromFileURLs(false);
				webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
		}
	}

	public static class ActivityConfiguration {
		private static final ActivityConfiguration sInstance = new ActivityConfiguration();
		public static ActivityConfiguration get() {
			// The action bar only exists from HONEYCOMB, so older levels get the empty base apply.
			return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?ActivityConfigurationHoneyComb.sInstance:sInstance;
		}
		public void apply(Activity activity) { }

		private static class ActivityConfigurationHoneyComb extends ActivityConfiguration {
			private static final ActivityConfigurationHoneyComb sInstance = new ActivityConfigurationHoneyComb();
			@SuppressLint("NewApi")
			@Override
			public void apply(Activity activity) {
				super.apply(activity);
				ActionBar actionBar = activity.getActionBar();
				if (actionBar!=null) actionBar.hide();
			}
		}
	}

	/**
	 * Routes interface log messages to the console; going through runOnUiThread lets callers log
	 * from any thread.
	 */
	private final ILogFacility logFacility = new ILogFacility() {
		@Override
		public void log(final String txt) {
			WebViewActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.createConsoleLine(txt);
				}
			});
		}
	};

	/**
	 * Appends each text as a new line of the help view; after the view is cleared the first call
	 * yields a leading newline, e.g. "" then "A" gives "\nA".
	 */
	private final ILogFacility helpFacility = new ILogFacility() {
		@Override
		public void log(final String txt) {
			WebViewActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.help.setText(WebViewActivity.this.help.getText().toString()+"\n"+txt);
				}
			});
		}
	};


	/**
	 * Background colours cycled through by createConsoleLine so neighbouring console lines can be
	 * told apart; colPtr is the index of the next one.
	 */
	private static final int [] colors = new int [] {
		Color.WHITE,
		0xFFC0C0C0,
	};
	private int colPtr = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityConfiguration.get().apply(this);

		folder = null;
		confFolder = null;
		Intent intent = getIntent();
		if (intent.hasExtra(FOLDER_PARAM)) {
			folder = intent.getExtras().getString(FOLDER_PARAM);
			confFolder = folder==null?null:new File(folder);
		}
		
		// The configuration is read here, before setContentView, because requestWindowFeature only
		// takes effect before content is set; without the intent extra, folder and confFolder stay
		// null.
		FolderMgmt.Config conf = loadCfg();
		if (conf!=null && conf.url!=null) {
			// fullscreen is graded: above 1 removes the title and goes full screen here, above 0
			// hides the buttons, console and help in loadWebView; so 1 only hides the in-app
			// controls, 2 does both.
			if (conf.fullscreen>1) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			if (conf.keepScreenOn>0) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if (conf.orientation!=null) {
				setRequestedOrientation(conf.orientation);
			}
		}
		
		setContentView(R.layout.webview);

		
		webview = (WebView) findViewById(R.id.webview);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		console = (LinearLayout) findViewById(R.id.console);
		consoleContainer = (LinearLayout) findViewById(R.id.console_container);
		webview.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Only GET requests reach the string overload below; others get default handling.
				// Concatenating with "" turns the Uri into a string.
				return "GET".equals(request.getMethod()) ? shouldInterceptRequest(view, ""+request.getUrl()) : super.shouldInterceptRequest(view, request);
			}
			
			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse response = null;
				// Asset URLs are answered here with a type chosen from the extension, e.g.
				// "app.css" gives text/css and an unlisted ".svg" stays text/plain; any other URL
				// returns null so the WebView fetches it itself.
				if (FolderMgmt.isAsset(url)) {
					String mime = "text/plain";

					if (url.endsWith(".js")) {
						mime = "application/javascript";
                    } else if (url.endsWith(".html")) {
                        mime = "text/html";
                    } else if (url.endsWith(".htm")) {
                        mime = "text/html";
					} else if (url.endsWith(".css")) {
						mime = "text/css";
					} else if (url.endsWith(".woff")) {
						mime = "application/font-woff";
					} else if (url.endsWith(".woff2")) {
						mime = "application/font-woff2";
					} else if (url.endsWith(".png")) {
						mime = "image/png";
					} else if (url.endsWith(".jpg")) {
						mime = "image/jpeg";
					}

					InputStream is = FolderMgmt.openAsset(getAssets(), url);
					// The encoding is always UTF-8, also for images and fonts.
					response = new WebResourceResponse(mime, "UTF-8", is);
				}
				return response;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				// createConsoleLine moves to the UI thread itself, so this callback may run on any
				// thread.
				createConsoleLine("Loading URL: "+url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the loading dialog, hands the WebView to every registered interface, then
				// re-enables the view that loadWebView disabled; having no guard, this repeats on
				// every finished page, including later navigations.
				WebViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						for (JSInterface intf: intfs) {
							intf.init(webview);
						}
						
						webview.setEnabled(true);
					}
				});
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebViewActivity.this, "Connection Error ("+errorCode+"): " + description, Toast.LENGTH_LONG).show();
			}

		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String aMessage, int aLine, String aSourceId) {
				// Each page console message goes to logcat under the tag "APWebView" and to the
				// console with source and line on a second line.
				Log.d("APWebView", aMessage+" -- "+aSourceId+":"+aLine);
				createConsoleLine(aMessage+"\n"+aSourceId+":"+aLine);
			  }
		});
		
		
		
		Button clear = (Button) findViewById(R.id.btn_clear_console);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.this.console.removeAllViews();
				// Resetting colPtr makes the next console line start from white again.
				WebViewActivity.this.colPtr = 0;
			}
		});
		
		Button reload = (Button) findViewById(R.id.btn_reload);
		reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disposes the current interfaces before loadWebView registers fresh ones, so
				// intfs holds only those of the new load.
				for (JSInterface intf: intfs) {
					intf.dispose();
				}
				intfs.clear();
				loadWebView();
			}
		});
				
		
		help = (TextView) findViewById(R.id.help);
		helpScroll = (ScrollView) findViewById(R.id.help_scroll);
		
		btnConsole = (ToggleButton) findViewById(R.id.btn_console);
		btnView = (ToggleButton) findViewById(R.id.btn_webview);
		btnHelp = (ToggleButton) findViewById(R.id.btn_help);
		
		// the three toggles behave as a group: checking one unchecks the others
		OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only check events act; tapping a checked button to uncheck it fires nothing
				// here, so the panes keep their last visibility.
				if (isChecked) {
					if (buttonView.equals(btnConsole)) {
						btnView.setChecked(false);
						btnHelp.setChecked(false);
						refreshVisibility();
					} else if (buttonView.equals(btnView)) {
						btnConsole.setChecked(false);
						btnHelp.setChecked(false);
						refreshVisibility();
					}else {
						btnConsole.setChecked(false);
						btnView.setChecked(false);
						refreshVisibility();
					}
				}
			}
		};
		
		btnConsole.setOnCheckedChangeListener(checkListener);
		btnView.setOnCheckedChangeListener(checkListener);
		btnHelp.setOnCheckedChangeListener(checkListener);
		clear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				console.removeAllViews();
				colPtr = 0;
			}
		});
		

		loadWebView();
	}
    
	
	/**
	 * Keys go to the Android interface only while the web view pane is checked; if it does not
	 * consume the key, Back finishes the activity and default handling follows. E.g. Back with the
	 * console shown finishes at once.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (btnView.isChecked() && null!=androidIntf) {
			res = androidIntf.onKeyDown(keyCode,event);
		}
		if (!res) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same gating as onKeyDown; the short-circuit means super runs only when the interface did
		// not handle the key.
		return (btnView.isChecked() && null!=androidIntf?androidIntf.onKeyUp(keyCode,event):false) || super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the interfaces of the last load once the activity is destroyed.
		for (JSInterface intf: intfs) {
			intf.dispose();
		}
		intfs.clear();
	}
	
	/**
	 * Runs in onCreate and again on each load, so a reload picks up configuration changes; reads
	 * assets when folder is the assets marker, otherwise confFolder, which may be null.
	 */
	private FolderMgmt.Config loadCfg() {
		FolderMgmt.Config conf;
		if (FolderMgmt.ASSETS_FAKE.equals(folder)) {
			conf = FolderMgmt.getAssetConfig(getAssets(), DEV_NULL_FACILITY);
		} else {
			conf = FolderMgmt.getConfig(confFolder, DEV_NULL_FACILITY);
		}
		
		return conf;
	}

	private void loadWebView() {
		FolderMgmt.Config conf = loadCfg();
		// The help text is rebuilt from scratch each load, as each section header is followed by
		// the static help of that interface.
		help.setText("");
		FolderMgmt.fillHelp(helpFacility);
		helpFacility.log("");
		helpFacility.log("");
		helpFacility.log("Socket interface (available to javascript as Socket object):");
		helpFacility.log("");
		SocketInterface.fillHelp(helpFacility);
		helpFacility.log("");
		helpFacility.log("Android interface (available to javascript as Android object):");
		helpFacility.log("");
		AndroidInterface.fillHelp(helpFacility);
		helpFacility.log("");
		helpFacility.log("IR interface (available to javascript as IR object):");
		helpFacility.log("");
		IRInterface.fillHelp(helpFacility);
		helpFacility.log("");
		helpFacility.log("Audio interface (available to javascript as Player object):");
		helpFacility.log("");
		AudioInterface.fillHelp(helpFacility);
		helpFacility.log("");
		helpFacility.log("Sensors interface (available to javascript as Sensor object):");
		helpFacility.log("");
		SensorInterface.fillHelp(helpFacility);

		// Without a configuration or URL nothing loads: no dialog, settings or interfaces; only
		// the help text is filled.
		if (conf!=null && conf.url!=null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.show();
			
			WebViewConfiguration.get().apply(getWindow(), webview, conf.zoom, conf.builtinZoom, conf.perfFix);
			webview.clearCache(true);
			// The view stays disabled until onPageFinished re-enables it, so it takes no input
			// during the first load.
			webview.setEnabled(false);
			
			// Each enabled interface is exposed under its JavaScript name and added to intfs,
			// which is how it later gets init and dispose.
			if (conf.socketIf) {
				SocketInterface intf = new SocketInterface(logFacility);
				webview.addJavascriptInterface(intf, "Socket");
				intfs.add(intf);
			}
			
			if (conf.androidIf) {
				AndroidInterface intf = new AndroidInterface(logFacility, this);
				webview.addJavascriptInterface(intf, "Android");
				intfs.add(intf);
				androidIntf = intf;
			}
			
			if (conf.irIf) {
				IRInterface intf = new IRInterface(logFacility, this);
				webview.addJavascriptInterface(intf, "IR");
				intfs.add(intf);
			}
			
			if (conf.sensorIf) {
				SensorInterface intf = new SensorInterface(logFacility, this);
				webview.addJavascriptInterface(intf, "Sensor");
				intfs.add(intf);
			}
			
			if (conf.audioIf) {
				AudioInterface intf = new AudioInterface(this.logFacility, this, conf.url);
				webview.addJavascriptInterface(intf, "Player");
				intfs.add(intf);
				// With the audio interface on, hardware volume keys control the music stream;
				// otherwise the default stream choice applies.
				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			} else {
				this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			}
			
			if (conf.fullscreen>0) {
				buttons.setVisibility(View.GONE);
				consoleContainer.setVisibility(View.GONE);
				help.setVisibility(View.GONE);
			}
			
			webview.loadUrl(conf.url);
		}
	}
	
	protected void refreshVisibility() {
		// Each pane is shown exactly when its toggle is checked and removed from layout otherwise.
		consoleContainer.setVisibility(btnConsole.isChecked()?View.VISIBLE:View.GONE);
		webview.setVisibility(btnView.isChecked()?View.VISIBLE:View.GONE);
		helpScroll.setVisibility(btnHelp.isChecked()?View.VISIBLE:View.GONE);
	}
	
	protected void createConsoleLine(final String itemText) {
		// Off the main thread the call re-enters itself on the UI thread, since views may only be
		// changed there.
		if (Looper.getMainLooper().getThread()!=Thread.currentThread()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createConsoleLine(itemText);
				}
			});
		} else {
			TextView tv = new TextView(this);
			tv.setText(itemText);
			tv.setTextSize(12);
			tv.setTextColor(Color.BLACK);
			// colPtr advances and wraps, so with two colours lines alternate white, grey, white.
			tv.setBackgroundColor(colors[colPtr++]);
			if (colPtr>=colors.length) colPtr = 0;
			console.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Returns null if called before onCreate has looked up the view.
	 */
	public WebView getWebView() { return webview; }
}
