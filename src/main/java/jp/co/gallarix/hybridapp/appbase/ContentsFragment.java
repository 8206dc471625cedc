package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import j.d0_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

public class ContentsFragment
	extends androidx.fragment.app.n_2
	implements ApplicationLifecycleListener, ContentsManagerListener
{
	public static class MyLifeCycleObserver implements androidx.lifecycle.c_2 {

		public static final String ACTIVITY_RESULT_KEY_PREFIX = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult#";
		public static final String PERMISSION_KEY_PREFIX = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions#";

		public final androidx.activity.result.f_2 resultRegistry;
		public androidx.activity.result.d startActivityLauncher;
		public androidx.activity.result.d permissionLauncher;

		public OnActivityResultHandler activityResultHandler;
		public OnRequestPermissionsResultHandler permissionResultHandler;

		public MyLifeCycleObserver(androidx.activity.result.f_2 registry) {
			resultRegistry = registry;
		}

		@Override
		public void a(androidx.lifecycle.j_2 owner) {
			// The hashCode suffix keeps the keys of each observer instance distinct within the
			// shared registry.
			final String startKey = ACTIVITY_RESULT_KEY_PREFIX + hashCode();
			startActivityLauncher = resultRegistry.c(
				startKey, owner, new c.c_2(), (result) -> {
					if (null != activityResultHandler) {
						activityResultHandler.onActivityResult((androidx.activity.result.a_2) result);
					}
				});

			final String permissionKey = PERMISSION_KEY_PREFIX + hashCode();
			permissionLauncher = resultRegistry.c(
				permissionKey, owner, new c.b_2(), (permissions) -> {
					if (null != permissionResultHandler) {
						permissionResultHandler.onPermissionsResult((Map<String, Boolean>) permissions);
					}
				});
		}

		@Override public void c() {}
		@Override public void d() {}
		@Override public void e() {}
		@Override public void f() {}

		@Override
		public void g() {
			// Both launchers are unregistered here; they exist only between this callback and a().
			startActivityLauncher.l();
			permissionLauncher.l();
		}

	}

	public interface OnActivityResultHandler {
		void onActivityResult(androidx.activity.result.a_2 result);
	}

	public interface OnRequestPermissionsResultHandler {
		void onPermissionsResult(Map<String, Boolean> permissions);
	}

	public static class WebViewTitleView extends d0_2 implements androidx.lifecycle.o_2 {

		public WebViewTitleView(Context context) { super(context, null); }
		@Override public void d(Object title) { setText((String) title); }

	}

	public class WebViewToolBarButton
		extends j.p_2
		implements View.OnClickListener, androidx.lifecycle.o_2
	{
		public final ContentsWebViewToolBarButton buttonConfig;
		public final ArrayList<Pattern> urlPatterns;

		public WebViewToolBarButton(Context context, ContentsWebViewToolBarButton btnConfig) {
			super(context);
			buttonConfig = btnConfig;
			setId(View.generateViewId());

			final Bitmap normal = loadCachedBitmap(context, btnConfig.normalImage);
			final Bitmap pressed = loadCachedBitmap(context, btnConfig.pressedImage);
			final Bitmap disabled = loadCachedBitmap(context, btnConfig.disabledImage);

			float width = 0.0f, height = 0.0f;
			if (null != normal) {
				// The button's minimum size is taken from the largest of the available state
				// bitmaps.
				width = Math.max(width, normal.getWidth());
				height = Math.max(height, normal.getHeight());
			}
			if (null != pressed) {
				width = Math.max(width, pressed.getWidth());
				height = Math.max(height, pressed.getHeight());
			}
			if (null != disabled) {
				width = Math.max(width, disabled.getWidth());
				height = Math.max(height, disabled.getHeight());
			}
			// A positive configured size overrides the largest bitmap size; zero or a negative
			// size keeps the bitmap size.
			if (0.0f < btnConfig.width) { width = btnConfig.width; }
			if (0.0f < btnConfig.height) { height = btnConfig.height; }

			final StateListDrawable drawable = new StateListDrawable();
			// Normal requires not-pressed so that the pressed entry can be reached. Pressed
			// carries no enabled condition, so it also wins while the button is disabled.
			if (null != normal) {
				drawable.addState(
					new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed},
					new BitmapDrawable(getResources(), normal));
			}
			if (null != pressed) {
				drawable.addState(
					new int[] {android.R.attr.state_pressed},
					new BitmapDrawable(getResources(), pressed));
			}
			if (null != disabled) {
				drawable.addState(
					new int[] {-android.R.attr.state_enabled},
					new BitmapDrawable(getResources(), disabled));
			}
			setBackground(drawable);
			setClickable(true);
			setMinimumWidth((int) width);
			setMinimumHeight((int) height);

			final String[] urlRegexps = btnConfig.enabledUrlPatterns;
			if (null != urlRegexps) {
				urlPatterns = new ArrayList<Pattern>();
				final int numRegexps = urlRegexps.length;
				// Invalid expressions are dropped silently. If every one fails, the list is empty
				// and the button is disabled whenever a URL is known.
				for (int j = 0; j < numRegexps; ++j) {
					final String regexp = urlRegexps[j];
					try {
						urlPatterns.add(Pattern.compile(regexp));
					} catch (PatternSyntaxException e) {}
				}
			} else {
				urlPatterns = null;
			}

			setOnClickListener(this);
		}

		@Override
		public void d(Object value) {
			final String loadUrl = (String) value;
			boolean enabled = true;

			final String url = ContentsManager.InstanceHolder.instance.toContentsPath(loadUrl);
			// With no patterns, or a URL the manager cannot map, the button stays enabled.
			// Patterns use find(), so a match anywhere in the path is enough.
			if (null != url && null != urlPatterns) {
				enabled = false;
				for (Pattern p : urlPatterns) {
					if (p.matcher(url).find()) { enabled = true; break; }
				}
			}

			// Button type by ordinal: 1 = history back, 2 = history forward
			switch (buttonConfig.type.ordinal()) {
				case 1:
					// History state is read only while the WebView is live; otherwise only the URL
					// patterns decide.
					if (isWebViewActive) {
						enabled = enabled && webView.canGoBack();
					}
					break;
				case 2:
					if (isWebViewActive) {
						enabled = enabled && webView.canGoForward();
					}
					break;
				default:
					break;
			}
			setEnabled(enabled);
		}

		@Override
		public void onClick(View v) {
			final androidx.fragment.app.q_2 hostActivity = ContentsFragment.this.k();
			final Activity activity = (hostActivity instanceof BaseActivity) ? (BaseActivity) hostActivity : null;
			// Button type by ordinal: 0 = close, 1 = back, 2 = forward, 3 = reload, 4 = share
			switch (buttonConfig.type.ordinal()) {
				case 0:
					if ((null != activity) && isWebViewActive) {
						Intent intent = new Intent();
						String url = webView.getUrl();
						if (null != url) {
							Uri fileUri = Uri.parse(url);
							final String localRootUrl = ContentsManager.InstanceHolder.instance.getLocalRootUrl();
							// Local pages are returned without scheme and authority, so the result
							// holds a contents-relative path that does not depend on the server
							// port.
							if ((null != localRootUrl) && url.startsWith(localRootUrl)) {
								fileUri = fileUri.buildUpon().scheme(null).authority(null).build();
							}
							intent.setData(fileUri);
						}
						activity.setResult(Activity.RESULT_OK, intent);
						// The result carries the current page, or no data when the WebView has no
						// URL.
						activity.finish();
					}
					break;
				case 1:
					if (isWebViewActive && webView.canGoBack()) {
						webView.goBack();
					}
					break;
				case 2:
					if (isWebViewActive && webView.canGoForward()) {
						webView.goForward();
					}
					break;
				case 3:
					if (isWebViewActive) {
						webView.reload();
					}
					break;
				case 4:
					if (isWebViewActive) {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
						shareIntent.putExtra(Intent.EXTRA_TITLE, webView.getTitle());
						shareIntent.setType("text/plain");
						Intent chooserIntent = Intent.createChooser(shareIntent, null);
						ContentsFragment.this.T(chooserIntent);
					}
					break;
			}
		}

	}

	public static Bitmap loadCachedBitmap(Context context, String filename) {
		Bitmap bitmap = null;
		if (null != filename) {
			final File file = ContentsManager.InstanceHolder.instance.getContentsFile(context, filename, null);
			if (null != file && file.exists() && file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		return bitmap;
	}

	public static void launchPermissionRequest(
		ContentsFragment fragment,
		String[] permissions,
		OnRequestPermissionsResultHandler handler)
	{
		// Without an observer the request is dropped and the handler is never called.
		MyLifeCycleObserver lifeCycleObserver = fragment.lifeCycleObserver;
		if (null != lifeCycleObserver) {
			// Only one handler is kept; a second request made before the first result arrives
			// replaces the earlier handler.
			lifeCycleObserver.permissionResultHandler = handler;
			lifeCycleObserver.permissionLauncher.k(permissions);
		}
	};

	public String loadUrl;
	public String closedUrl;
	public ContentsWebViewOption webViewOption;

	public ContentsWebChromeClient23 chromeClient;
	public ApiBridge apiBridge;
	public int serverPort = -1;
	public WebView webView = null;
	public boolean isWebViewActive = false;
	public String pendingUrl = null;
	public String userAgent = null;
	public RelativeLayout overlayLayout;

	public MyLifeCycleObserver lifeCycleObserver;

	public void loadPage(String url) {
		final Context context = m();
		if (null == context) { return; }

		final ContentsManager contentMgr = ContentsManager.InstanceHolder.instance;

		// The config is loaded before the server starts, and loaded again afterwards only if it is
		// still missing while contents exist.
		contentMgr.loadConfig(context);
		serverPort = contentMgr.startServer(context);
		if (null == contentMgr.config && contentMgr.hasContents(context)) {
			contentMgr.loadConfig(context);
		}
		final ContentsConfig contentsConfig = contentMgr.config;
		final WebSettings webSettings = webView.getSettings();

		if (null != contentsConfig) {
			String userAgentOverride = contentsConfig.userAgent;
			if (null != userAgentOverride) {
				// Unless overriding is set, the configured string is appended to the default user
				// agent captured when the view was created.
				if (!contentsConfig.overrideUserAgent) { userAgentOverride = userAgent + " " + userAgentOverride; }
				webSettings.setUserAgentString(userAgentOverride);
			}
		}

		// A user gesture is required for playback unless the config allows either video or audio
		// autoplay.
		final boolean gesture =
			(null == contentsConfig) || (!contentsConfig.autoPlayVideo && !contentsConfig.autoPlayAudio);
		webSettings.setMediaPlaybackRequiresUserGesture(gesture);

		String loadUrl = url;
		if (null != loadUrl) {
			if (null != contentsConfig) {
				// Only the first rule whose pattern matches the whole URL is applied; matches()
				// rejects partial matches.
				for (final ContentsConfig.UrlModifierRule rule : contentsConfig.urlModifierRules) {
					final Matcher matcher = rule.pattern.matcher(loadUrl);
					if (matcher.matches()) {
						loadUrl = matcher.replaceAll(rule.replacement);
						break;
					}
				}
			}

			final Uri argUri = Uri.parse(loadUrl);
			if (null != argUri) {
				// A URL without a scheme is treated as a contents path and resolved by the
				// manager.
				if (null == argUri.getScheme()) {
					loadUrl = contentMgr.resolveUrl(loadUrl);
				}
			} else { loadUrl = null; }
		}

		String currentUrl = null;
		if (isWebViewActive) {
			currentUrl = webView.getUrl();
		}

		if ((null == loadUrl) && (null != currentUrl)) {
			Uri currentUri = Uri.parse(currentUrl);
			if (null != currentUri
				&& currentUri.getScheme().equals("http")
				&& currentUri.getHost().equals("localhost")
				&& (currentUri.getPort() != serverPort))
			{
				currentUri = currentUri.buildUpon().encodedAuthority("localhost:" + serverPort).build();
			}
			if (null != currentUri) {
				loadUrl = currentUri.toString();
			}
		}

		if (null == loadUrl) {
			loadUrl = contentMgr.resolveUrl(null);
		}

		// Nothing is loaded when the resolved URL equals the page already shown, so calling this
		// again does not reload the page.
		if ((null != loadUrl) && !loadUrl.equals(currentUrl)) {
			webView.loadUrl(loadUrl);
		}
	}

	public final void launchActivityForResult(Intent intent, OnActivityResultHandler handler) {
		MyLifeCycleObserver lifeCycleObserver = this.lifeCycleObserver;
		if (null == lifeCycleObserver) { return; }
		// As with permissions, a later launch replaces the handler of any launch still pending.
		lifeCycleObserver.activityResultHandler = handler;
		lifeCycleObserver.startActivityLauncher.k(intent);
	}

	private WebViewToolBarButton createToolBarButton(
		Context context,
		ContentsWebViewToolBarButton buttonConfig)
	{
		final WebViewToolBarButton button =
			new WebViewToolBarButton(context, buttonConfig);
		apiBridge.urlLiveData.d(apiBridge.fragment, button);
		return button;
	}

	public s.d createToolBar(Context context, ContentsWebViewToolBar toolBarConfig) {
		final float titleFontSize = toolBarConfig.titleFontSize;
		final ContentsWebViewToolBarButton[] buttonsConfig = toolBarConfig.buttons;
		// Returns null only when there is no title and no buttons.
		if (0.0 >= titleFontSize && buttonsConfig.length <= 0) { return null; }

		final s.d toolBar = new s.d(context);
		toolBar.setId(View.generateViewId());

		final s.e_2 layout = new s.e_2();
		layout.c(toolBar);

		final int[] backgroundColors = toolBarConfig.backgroundColors;
		final int numColors = backgroundColors.length;
		// No colors keeps the default background, one color gives a flat fill, and two or more
		// give a top-to-bottom gradient.
		if (0 < numColors) {
			if (1 < numColors) {
				toolBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColors));
			} else {
				toolBar.setBackgroundColor(backgroundColors[0]);
			}
		}

		WebViewTitleView title = null;
		if (0.0 < titleFontSize) {
			title = new WebViewTitleView(context);
			title.setId(View.generateViewId());
			toolBar.addView(title);

			title.setTextColor(toolBarConfig.titleColor);
			title.setTextSize(titleFontSize);
			// Ellipsize mode by ordinal: 1 = start, 2 = end, 3 = middle
			switch (toolBarConfig.titleEllipsize.ordinal()) {
				case 1:
					title.setEllipsize(TextUtils.TruncateAt.START);
					break;
				case 3:
					title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					break;
				case 2:
					title.setEllipsize(TextUtils.TruncateAt.END);
					break;
				default:
					break;
			}

			final int titleMaxLine = toolBarConfig.titleMaxLines;
			if (0 < titleMaxLine) {
				title.setMaxLines(titleMaxLine);
			}

			apiBridge.titleLiveData.d(apiBridge.fragment, title);

			layout.e(title.getId(), 3, 0, 3);
			layout.e(title.getId(), 4, 0, 4);
			layout.g(title.getId()).d.b = 0;
			layout.g(title.getId()).d.c = -2;
		}

		// Place buttons:
		final int numButtons = buttonsConfig.length;
		final int[] chainIds = new int[numButtons];
		View lastButton = null;
		final s.d barContainer = new s.d(context);
		barContainer.setId(View.generateViewId());
		toolBar.addView(barContainer);

		layout.e(barContainer.getId(), 3, 0, 3);
		layout.e(barContainer.getId(), 4, 0, 4);

		final s.e_2 barContainerLayout = new s.e_2();
		barContainerLayout.c(barContainer);
		for (int i = 0; i < numButtons; ++i) {
			final WebViewToolBarButton button =
				createToolBarButton(context, buttonsConfig[i]);
			barContainer.addView(button);
			chainIds[i] = button.getId();

			barContainerLayout.g(button.getId()).d.b = button.getMinimumWidth();
			barContainerLayout.g(button.getId()).d.c = button.getMinimumHeight();
			barContainerLayout.e(button.getId(), 3, 0, 3);
			barContainerLayout.e(button.getId(), 4, 0, 4);
			if (lastButton != null) {
				barContainerLayout.e(lastButton.getId(), 2, button.getId(), 1);
				barContainerLayout.e(button.getId(), 1, lastButton.getId(), 2);
			} else {
				barContainerLayout.e(button.getId(), 1, 0, 1);
			}
			lastButton = button;
		}
		if (null != lastButton) {
			barContainerLayout.e(lastButton.getId(), 2, 0, 2);
		}

		// Apply alignment: chain style chosen by the alignment's ordinal
		int chainStyle = Integer.MIN_VALUE;
		switch (toolBarConfig.buttonAlignment.ordinal()) {
			case 1:
				chainStyle = 2; break;
			case 3:
				chainStyle = 1; break;
			case 4:
				chainStyle = 0; break;
			default:
				break;
		}
		layout.g(barContainer.getId()).d.c = -2;
		if (Integer.MIN_VALUE != chainStyle) {
			// Alignments that pick a chain style require at least two buttons, otherwise this
			// throws.
			if (numButtons < 2) {
				throw new IllegalArgumentException("must have 2 or more widgets in a chain");
			}
			final int firstId = chainIds[0];
			barContainerLayout.g(firstId).d.V = chainStyle;
			barContainerLayout.d(firstId, 1, 0, 1);

			for (int j = 1; j < numButtons; ++j) {
				final int id = chainIds[j];

				barContainerLayout.d(id, 1, chainIds[j - 1], 2);
				barContainerLayout.d(chainIds[j - 1], 2, id, 1);
			}
			barContainerLayout.d(chainIds[numButtons - 1], 2, 0, 2);
		} else {
			// Without a chain, the container's width setting is changed in place of a chain style.
			layout.g(barContainer.getId()).d.b = -2;
		}
		barContainerLayout.a(barContainer);

		if (null != title) {
			switch (toolBarConfig.buttonAlignment) {
				case LEFT:
					layout.e(barContainer.getId(), 1, 0, 1);
					layout.e(barContainer.getId(), 2, title.getId(), 1);
					layout.e(title.getId(), 1, barContainer.getId(), 2);
					layout.e(title.getId(), 2, 0, 2);
					break;
				case RIGHT:
					layout.e(barContainer.getId(), 2, 0, 2);
					layout.e(barContainer.getId(), 1, title.getId(), 2);
					layout.e(title.getId(), 2, barContainer.getId(), 1);
					layout.e(title.getId(), 1, 0, 1);
					break;
				default:
					break;
			}
		} else {
			layout.e(barContainer.getId(), 6, 0, 6);
			layout.e(barContainer.getId(), 7, 0, 7);
		}

		layout.a(toolBar);

		return toolBar;
	}

	public ContentsFragment() {
		super();
		// Created and not kept
		new androidx.lifecycle.n_2<>();
	}

	@Override
	public void v(Context context) {
		super.v(context);
	}

	@Override
	public void w(Bundle savedInstanceState) {
		super.w(savedInstanceState);

		lifeCycleObserver = new MyLifeCycleObserver(P().i);
		M.a(lifeCycleObserver);

		final Context context = m();
		final Context applicationContext = (null != context) ? context.getApplicationContext() : null;
		if (applicationContext instanceof BaseApplication) {
			((BaseApplication) applicationContext).addLifecycleListener(this);
		}
		final ContentsManager contentsManager = ContentsManager.InstanceHolder.instance;
		// Held weakly so the manager does not keep the fragment alive; y() removes the entry by
		// identity.
		synchronized (contentsManager.listeners) { contentsManager.listeners.add(new WeakReference(this)); }

		if (null == savedInstanceState) {
			final Bundle arguments = g;
			if (null != arguments) {
				loadUrl = arguments.getString("BUNDLE_KEY_LOAD_URL");
				closedUrl = arguments.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
				webViewOption = arguments.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
			}
		} else {
			// Saved state takes precedence over the arguments, and a saved WebView URL replaces
			// loadUrl.
			loadUrl = savedInstanceState.getString("BUNDLE_KEY_LOAD_URL");
			closedUrl = savedInstanceState.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
			webViewOption = savedInstanceState.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
			final String writtenUrl = savedInstanceState.getString("webview_url");
			if (null != writtenUrl) {
				loadUrl = writtenUrl;
			}
			// getInt gives 0 when the key is absent, which happens when the WebView was inactive
			// at save time.
			serverPort = savedInstanceState.getInt("server_port");
		}
	}

	@Override
	public View x(Bundle savedInstanceState) {
		final Context context = m();

		View rootView = null;
		if (null != context) {
			rootView = new s.d(context);
			rootView.setId(View.generateViewId());

			final s.e_2 rootLayout = new s.e_2();
			rootLayout.c((s.d) rootView);
			final int parentId = ((s.d) rootView).getId();
			rootLayout.e(parentId, 6, 0, 6);    //START to START of parent
			rootLayout.e(parentId, 7, 0, 7);    //END to END of parent
			rootLayout.e(parentId, 3, 0, 3);    //TOP to TOP of parent
			rootLayout.e(parentId, 4, 0, 4);    //BOTTOM to BOTTOM of parent

			WebView newWebView = new WebView(context);
			if (null != savedInstanceState) {
				final ContentsManager contentsMgr = ContentsManager.InstanceHolder.instance;
				if (contentsMgr.hasContents(context)) {
					newWebView.restoreState(savedInstanceState);
					final String writtenUrl = newWebView.getUrl();
					if (null != writtenUrl) {
						Uri writtenUri = Uri.parse(writtenUrl);
						if (null != writtenUri) {
							final String scheme = writtenUri.getScheme();
							final String host = writtenUri.getHost();
							final int port = writtenUri.getPort();
							if ("http".equalsIgnoreCase(scheme)
							 && "localhost".equalsIgnoreCase(host))
							{
								// The local server is restarted on the port saved with the page.
								// If it comes back on another port, the restored history still
								// points at the old port, so the WebView is replaced with a fresh
								// one. The same URL on the new port is then queued in pendingUrl
								// and loaded later.
								final int newPort = contentsMgr.restartServer(context, port);
								// A non-positive result leaves serverPort as read from the saved
								// state and keeps the restored WebView as is.
								if (0 < newPort) {
									if (newPort != port) {
										newWebView.destroy();
										newWebView = new WebView(context);
										pendingUrl = writtenUri.buildUpon().encodedAuthority(host + ":" + newPort).build().toString();
									}
									serverPort = newPort;
								}
							}
						}
					}
				}
			}

			webView = newWebView;
			isWebViewActive = true;
			userAgent = newWebView.getSettings().getUserAgentString();
			webView.setId(View.generateViewId());

			((s.d) rootView).addView(webView);

			apiBridge = new ApiBridge(this, newWebView);

			s.d bottomToolBar = null, topToolBar = null;
			if (null != webViewOption) {
				if (null != webViewOption.topToolBar) {
					topToolBar = createToolBar(context, webViewOption.topToolBar);
					if (null != topToolBar) {
						((s.d) rootView).addView(topToolBar);
						rootLayout.g(topToolBar.getId()).d.c = -2;
						final int tbarId = topToolBar.getId();
						rootLayout.e(tbarId, 6, 0, 6);     // START edge
						rootLayout.e(tbarId, 7, 0, 7);     // END edge
						rootLayout.e(tbarId, 3, 0, 3);  // TOP
					}
				}
				if (null != webViewOption.bottomToolBar) {
					bottomToolBar = createToolBar(context, webViewOption.bottomToolBar);
					if (null != bottomToolBar) {
						((s.d) rootView).addView(bottomToolBar);
						rootLayout.g(bottomToolBar.getId()).d.c = -2;
						final int tbarId = bottomToolBar.getId();
						rootLayout.e(tbarId, 6, 0, 6);     // START edge
						rootLayout.e(tbarId, 7, 0, 7);     // END edge
						rootLayout.e(tbarId, 4, 0, 4);  // BOTTOM
					}
				}
			}

			// The WebView sits between whichever toolbars exist and falls back to the parent's
			// edges otherwise.
			if ((null != topToolBar) && (null != bottomToolBar)) {
				rootLayout.e(webView.getId(), 3,
					topToolBar.getId(), 4);     // TOP to BOTTOM of top tool bar
				rootLayout.e(webView.getId(), 4,
					bottomToolBar.getId(), 3);  // BOTTOM to TOP of bottom tool bar
			} else if (null != topToolBar) {
				rootLayout.e(webView.getId(), 3,
					topToolBar.getId(), 4);     // TOP to BOTTOM of top tool bar
				rootLayout.e(webView.getId(), 4,
					0, 4);  // BOTTOM to bottom of parent(fragment)
			} else if (null != bottomToolBar) {
				rootLayout.e(webView.getId(), 3,
					0, 3);  // TOP to top of parent(fragment)
				rootLayout.e(webView.getId(), 4,
					bottomToolBar.getId(), 3);  // BOTTOM to TOP of bottom tool bar
			} else {
				rootLayout.e(webView.getId(), 3,
					0, 3);  // TOP to top of parent(fragment)
				rootLayout.e(webView.getId(), 4,
					0, 4);  // BOTTOM to bottom of parent(fragment)
			}
			rootLayout.e(webView.getId(), 6,
				0, 6);  // START to start of parent(fragment)
			rootLayout.e(webView.getId(), 7,
				0, 7);  // END to end of parent(fragment)

			// The overlay is pinned to all four edges of the WebView, so it follows the WebView
			// when toolbars are shown.
			overlayLayout = new RelativeLayout(context);
			overlayLayout.setId(View.generateViewId());
			((s.d)rootView).addView(overlayLayout);
			rootLayout.e(overlayLayout.getId(), 3, webView.getId(), 3);
			rootLayout.e(overlayLayout.getId(), 4, webView.getId(), 4);
			rootLayout.e(overlayLayout.getId(), 6, webView.getId(), 6);
			rootLayout.e(overlayLayout.getId(), 7, webView.getId(), 7);

			rootLayout.a((s.d) rootView);
		}
		return rootView;
	}

	@Override
	public void H() {
		if (null == webView) { return; }
		final Context context = m();
		if (null == context) { return; }

		// Exposes the bridge to page scripts under the name "Bridge"; the clients below receive
		// the same bridge.
		webView.addJavascriptInterface(apiBridge, "Bridge");
		chromeClient =
			new ContentsWebChromeClient23(context, apiBridge);
		final ContentsWebViewClient23 viewClient;
		// Picks the newest client class supported by the running SDK level.
		if (Build.VERSION.SDK_INT >= 27) {
			viewClient = new ContentsWebViewClient27(context, apiBridge);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			viewClient = new ContentsWebViewClient26(context, apiBridge);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			viewClient = new ContentsWebViewClient24(context, apiBridge);
		} else {
			viewClient = new ContentsWebViewClient23(context, apiBridge);
		}
		webView.setWebViewClient(viewClient);
		webView.setWebChromeClient(chromeClient);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setGeolocationEnabled(true);
	}

	@Override
	public void I(Bundle savedInstanceState) {
		super.I(savedInstanceState);

		// pendingUrl is set only when a restore moved the server to a new port.
		final String url = pendingUrl;

		if (null != url) {
			webView.loadUrl(url);
		} else {
			// A WebView whose restored history already holds a page is left alone.
			if (null == webView.getUrl()) {
				loadPage(loadUrl);
			}
		}
	}

	@Override
	public void E(Bundle outState) {
		// Stash URL
		outState.putString("BUNDLE_KEY_LOAD_URL", loadUrl);
		outState.putString("BUNDLE_KEY_WEBVIEW_CLOSED_URL", closedUrl);
		outState.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", webViewOption);

		if (isWebViewActive) {
			webView.saveState(outState);
			String url = webView.getUrl();

			if (null != url) {
				final String localRootUrl = ContentsManager.InstanceHolder.instance.getLocalRootUrl();
				// Local URLs are saved without scheme and authority, so a restore does not depend
				// on the old server port.
				if (null != localRootUrl && url.startsWith(localRootUrl)) {
					Uri uri = Uri.parse(url);
					url = uri.buildUpon().scheme(null).authority(null).toString();
				}

				outState.putString("webview_url", url);
			}
			outState.putInt("server_port", serverPort);
		}
	}

	@Override
	public void C() {
		super.C();
		if (isWebViewActive) {
			webView.onPause();
		}
		if (null != apiBridge) { apiBridge.onPause(); }
	}

	@Override
	public void D() {
		super.D();
		if (isWebViewActive) {
			webView.onResume();
		}
		if (null != apiBridge) { apiBridge.onResume(); }
	}

	@Override
	public void F() {
		super.F();

		final Context context = m();
		if (null != context) {
			final IntentFilter batFilter = new IntentFilter();
			batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			batFilter.addAction(Intent.ACTION_BATTERY_LOW);
			batFilter.addAction(Intent.ACTION_BATTERY_OKAY);
			batFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			batFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			batFilter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
			// Registered here and unregistered in G(); the two must stay paired, or unregistering
			// throws for an unknown receiver.
			context.registerReceiver(batteryReceiver, batFilter);
		}

		final androidx.fragment.app.q_2 activity = k();
		final BaseActivity baseActivity = (activity instanceof  BaseActivity) ? (BaseActivity) activity : null;
		if (null != baseActivity) {
			// Observers added here are removed in G() by the same listener objects.
			baseActivity.activityState.d(baseActivity, activityStateListener);
			baseActivity.resumeState.d(baseActivity, activityResumeListener);
		}
	}

	@Override
	public void G() {
		super.G();

		final Context context = m();
		if (null != context) {
			context.unregisterReceiver(batteryReceiver);
		}

		final androidx.fragment.app.q_2 activity = k();
		final BaseActivity baseActivity = (activity instanceof  BaseActivity) ? (BaseActivity) activity : null;
		if (null != baseActivity) {
			baseActivity.activityState.h(activityStateListener);
			baseActivity.resumeState.h(activityResumeListener);
		}
	}

	@Override
	public void y() {
		super.y();
		final Context context = m();
		final Context applicationContext =
			(null != context) ? context.getApplicationContext() : null;
		if (applicationContext instanceof BaseApplication) {
			((BaseApplication) applicationContext).removeLifecycleListener(this);
		}
		final ContentsManager contentsManager = ContentsManager.InstanceHolder.instance;
		synchronized (contentsManager.listeners) {
			for (Iterator it = contentsManager.listeners.iterator(); it.hasNext(); ) {
				final ContentsManagerListener listener = (ContentsManagerListener) ((WeakReference) it.next()).get();
				if (listener == this) {
					it.remove();
				}
			}
		}
		// LiveData observers are removed before resources are released so that no late update
		// reaches the toolbar views.
		if (null != apiBridge) {
			apiBridge.titleLiveData.i(apiBridge.fragment);
			apiBridge.urlLiveData.i(apiBridge.fragment);
			apiBridge.releaseResources();
			apiBridge.clearCaches();
		}
		// The clients are detached before destroy so that no callback runs on a destroyed WebView.
		if (null != webView) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public void z() {
		// Cleared before super so buttons and handlers stop touching the WebView once its view is
		// gone.
		isWebViewActive = false;
		if (null != apiBridge) {
			apiBridge.active = false;
		}
		super.z();
	}

	@Override
	public void A() {
		super.A();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (null != apiBridge) { apiBridge.onOrientationChanged(true); }
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (null != apiBridge) { apiBridge.onOrientationChanged(false); }
				break;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (null != apiBridge) {
			apiBridge.releaseResources();
			apiBridge.clearCaches();
		}
	}

	/*==============================================
	 * implements + ContentsManagerListener
	 *----------------------------------------------*/
	@Override
	public void refreshOnUiThread() {
		final Activity activity = k();
		if (null != activity) {
			// Posts work to the UI thread; it is skipped when the fragment has no host activity.
			activity.runOnUiThread(new DeferredFragmentRunnable(1, this));
		}
	}
	/*----------------------------------------------
	 * - ContentsManagerListener
	 *=============================================*/

	public final BroadcastReceiver batteryReceiver =
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (null == apiBridge) { return; }

				final String action = intent.getAction();

				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					final int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					final int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					final int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					// A missing plugged extra defaults to 0 and reads as unplugged; only the
					// values 1, 2 and 4 count as plugged.
					final boolean isPlugged = (1 == status) || (2 == status) || (4 == status);

					// Converts the raw level to a percentage; integer division truncates, so level
					// 45 on scale 50 gives 90 and 2 on 3 gives 66. A scale of zero or less passes
					// the raw level through unchanged.
					final int level = (maxLevel > 0) ? (currentLevel * 100 / maxLevel) : currentLevel;
					final HashMap<String, Object> values = new HashMap<>();
					values.put("level", level);
					values.put("plugged", isPlugged);
					apiBridge.sendEvent("battery", values);
				} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
				} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
				} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				} else if (Intent.ACTION_POWER_USAGE_SUMMARY.equals(action)) {
				}
			}
		};

	/*==============================================
	 * implements + ApplicationLifecycleListener
	 *----------------------------------------------*/
	@Override
	public void onApplicationCreate(Context context) {
		if (null == apiBridge) { return; }
		apiBridge.sendEvent("foreground", null);
	}

	@Override
	public void onApplicationTerminate() {
		if (null == apiBridge) { return; }
		apiBridge.sendEvent("background", null);
	}

	/*----------------------------------------------
	 * - ApplicationLifecycleListener
	 *=============================================*/

	public final BridgeStateObserver activityStateListener = new BridgeStateObserver(this, 0);
	public final BridgeStateObserver activityResumeListener = new BridgeStateObserver(this, 1);

}
