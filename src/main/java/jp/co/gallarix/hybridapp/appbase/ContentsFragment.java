/*
 * Hosts a WebView in a fragment whose root ConstraintLayout holds the web view, optional top and
 * bottom toolbars built from webViewOption, and an overlay RelativeLayout covering the web view's
 * bounds. onCreate sets up result and permission launchers, joins the application and
 * ContentsManager listener lists, and reads the start URL and options from arguments or saved
 * state. onCreateView builds the views and may restore the WebView, restarting the local server if
 * its port changed. onViewCreated attaches ApiBridge and the clients, and onViewStateRestored
 * starts the first load. Toolbar widgets follow ApiBridge's title and URL LiveData, and battery,
 * application, orientation and keyboard/connection changes are forwarded to ApiBridge.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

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

/**
 * isWebViewActive is true only between onCreateView and onDestroyView, and every use of webView
 * outside construction checks it, because webView stays non-null after its view is gone until
 * onDestroy or the next onCreateView replaces it.
 */
public class ContentsFragment
	extends Fragment
	implements ApplicationLifecycleListener, ContentsManagerListener
{
	/**
	 * Registers one activity-result launcher and one permission launcher on the host activity's
	 * registry, and keeps the single handler for each that ActivityResultDispatcher reads when a
	 * result arrives, with selector 0 for activity results and 1 for permissions.
	 */
	public static class MyLifeCycleObserver implements DefaultLifecycleObserver {

		/**
		 * The full key appends the observer's hashCode, so each fragment sharing one activity
		 * registry gets its own registration.
		 */
		public static final String ACTIVITY_RESULT_KEY_PREFIX = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult#";
		public static final String PERMISSION_KEY_PREFIX = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions#";

		public final ActivityResultRegistry resultRegistry;
		public ActivityResultLauncher<Intent> startActivityLauncher;
		public ActivityResultLauncher<String[]> permissionLauncher;

		/**
		 * Only one handler per launcher is kept, so each launch replaces the previous one; if a
		 * second launch starts before the first result, the first result goes to the newer
		 * handler.
		 */
		public OnActivityResultHandler activityResultHandler;
		public OnRequestPermissionsResultHandler permissionResultHandler;

		public MyLifeCycleObserver(ActivityResultRegistry registry) {
			resultRegistry = registry;
		}

		@Override
		public void onCreate(LifecycleOwner owner) {
			// Registering with the owner ties the registration to the fragment's lifecycle, and
			// the keys stay the same for this observer across calls.
			final String startKey = ACTIVITY_RESULT_KEY_PREFIX + hashCode();
			startActivityLauncher = resultRegistry.register(
				startKey, owner, new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 0));

			final String permissionKey = PERMISSION_KEY_PREFIX + hashCode();
			permissionLauncher = resultRegistry.register(
				permissionKey, owner, new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultDispatcher(this, 1));
		}

		@Override
		public void onDestroy(LifecycleOwner owner) {
			// Both launchers are unregistered here; they exist only between this callback and
			// onCreate().
			startActivityLauncher.unregister();
			permissionLauncher.unregister();
		}

	}

	public interface OnActivityResultHandler {
		void onActivityResult(ActivityResult result);
	}

	public interface OnRequestPermissionsResultHandler {
		void onPermissionsResult(Map<String, Boolean> permissions);
	}

	/**
	 * onChanged casts the LiveData value to String, so the observed data must hold strings or
	 * null.
	 */
	public static class WebViewTitleView extends AppCompatTextView implements Observer {

		public WebViewTitleView(Context context) { super(context, null); }
		@Override public void onChanged(Object title) { setText((String) title); }

	}

	/**
	 * Being an inner class lets the button read the enclosing fragment's webView and
	 * isWebViewActive when it refreshes or is clicked.
	 */
	public class WebViewToolBarButton
		extends AppCompatImageView
		implements View.OnClickListener, Observer
	{
		public final ContentsWebViewToolBarButton buttonConfig;
		public final ArrayList<Pattern> urlPatterns;

		public WebViewToolBarButton(Context context, ContentsWebViewToolBarButton btnConfig) {
			super(context);
			buttonConfig = btnConfig;
			setId(View.generateViewId());

			final Bitmap normal = loadCachedBitmap(context, btnConfig.activeImage);
			final Bitmap pressed = loadCachedBitmap(context, btnConfig.pressedImage);
			final Bitmap disabled = loadCachedBitmap(context, btnConfig.disabledImage);

			// The button's minimum size is the largest width and height among the bitmaps that
			// loaded, and a positive configured width or height overrides that axis; e.g. normal
			// 40x30 and pressed 44x28 give 44x30, and a configured width of 50 makes it 50x30.
			float width = 0.0f, height = 0.0f;
			if (null != normal) {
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
			if (0.0f < btnConfig.width) { width = btnConfig.width; }
			if (0.0f < btnConfig.height) { height = btnConfig.height; }

			// StateListDrawable uses the first entry whose states match, so the normal image needs
			// enabled and not pressed, and a missing bitmap leaves that state without a drawable.
			final StateListDrawable drawable = new StateListDrawable();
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

			// A null regex array leaves urlPatterns null, which means the button is not limited by
			// URL. Invalid regexes are dropped silently, so an empty or all-invalid array gives an
			// empty list and the button is disabled for every non-null URL.
			final String[] urlRegexps = btnConfig.urlRegexps;
			if (null != urlRegexps) {
				urlPatterns = new ArrayList<Pattern>();
				final int numRegexps = urlRegexps.length;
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
		public void onChanged(Object value) {
			// Called with each URL published by apiBridge.urlLiveData. It starts enabled and
			// disables only if a URL exists, patterns exist and none matches.
			final String loadUrl = (String) value;
			boolean enabled = true;

			final String url = ContentsManager.InstanceHolder.INSTANCE.stripLocalhost(loadUrl);
			if (null != url && null != urlPatterns) {
				enabled = false;
				// find() matches anywhere in the URL, so a pattern needs ^ and $ to demand a whole
				// match.
				for (Pattern p : urlPatterns) {
					if (p.matcher(url).find()) { enabled = true; break; }
				}
			}

			// BACK and FORWARD also need history in that direction, but only while the web view is
			// active; otherwise the URL test alone decides.
			switch (buttonConfig.type) {
				case BACK:
					if (isWebViewActive) {
						enabled = enabled && webView.canGoBack();
					}
					break;
				case FORWARD:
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
			// CLOSE acts only when the host is a BaseActivity and the web view is active; the
			// other buttons need just an active web view.
			final FragmentActivity hostActivity = ContentsFragment.this.getActivity();
			final Activity activity = (hostActivity instanceof BaseActivity) ? (BaseActivity) hostActivity : null;
			switch (buttonConfig.type) {
				case CLOSE:
					if ((null != activity) && isWebViewActive) {
						Intent intent = new Intent();
						String url = webView.getUrl();
						if (null != url) {
							Uri fileUri = Uri.parse(url);
							final String localRootUrl = ContentsManager.InstanceHolder.INSTANCE.getLocalRootUrl();
							if ((null != localRootUrl) && url.startsWith(localRootUrl)) {
								fileUri = fileUri.buildUpon().scheme(null).authority(null).build();
							}
							intent.setData(fileUri);
						}
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
					break;
				case BACK:
					if (isWebViewActive && webView.canGoBack()) {
						webView.goBack();
					}
					break;
				case FORWARD:
					if (isWebViewActive && webView.canGoForward()) {
						webView.goForward();
					}
					break;
				case RELOAD:
					if (isWebViewActive) {
						webView.reload();
					}
					break;
				case SHARE:
					if (isWebViewActive) {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
						shareIntent.putExtra(Intent.EXTRA_TITLE, webView.getTitle());
						shareIntent.setType("text/plain");
						// A null title gives the chooser its default title.
						Intent chooserIntent = Intent.createChooser(shareIntent, null);
						ContentsFragment.this.startActivity(chooserIntent);
					}
					break;
			}
		}

	}

	/**
	 * Resolves the name through ContentsManager and decodes it. Returns null for a null name, an
	 * unresolved or missing path, a path that is not a regular file, or a file BitmapFactory
	 * cannot decode.
	 */
	public static Bitmap loadCachedBitmap(Context context, String filename) {
		Bitmap bitmap = null;
		if (null != filename) {
			final File file = ContentsManager.InstanceHolder.INSTANCE.resolveFile(context, filename, null);
			if (null != file && file.exists() && file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		return bitmap;
	}

	/**
	 * Does nothing if the fragment has no observer yet, that is before its onCreate; otherwise it
	 * replaces any earlier permission handler and launches the request.
	 */
	public static void launchPermissionRequest(
		ContentsFragment fragment,
		String[] permissions,
		OnRequestPermissionsResultHandler handler)
	{
		MyLifeCycleObserver lifeCycleObserver = fragment.lifeCycleObserver;
		if (null != lifeCycleObserver) {
			lifeCycleObserver.permissionResultHandler = handler;
			lifeCycleObserver.permissionLauncher.launch(permissions);
		}
	};

	/**
	 * Requested start URL, from arguments or, after a restore, from the saved local path of the
	 * page on screen.
	 */
	public String loadUrl;
	public String closedUrl;
	public ContentsWebViewOption webViewOption;

	public ContentsWebChromeClient chromeClient;
	public ApiBridge apiBridge;
	/**
	 * -1 until loadPage asks ContentsManager for the port or a restore sets it; a restore from a
	 * bundle without the key gives 0.
	 */
	public int serverPort = -1;
	public WebView webView = null;
	public boolean isWebViewActive = false;
	/**
	 * Set only when a restored localhost page must move to a new server port; onViewStateRestored
	 * loads it in place of loadPage.
	 */
	public String pendingUrl = null;
	/**
	 * The WebView's default user agent, read before any override, used as the base when a custom
	 * agent is appended.
	 */
	public String userAgent = null;
	public RelativeLayout overlayLayout;

	public MyLifeCycleObserver lifeCycleObserver;

	/**
	 * Picks the URL to load: a rewritten request, else the current page moved to the live port,
	 * else the local default; then loads it only if it differs from the page already shown.
	 * Returns early with no context.
	 */
	public void loadPage(String url) {
		final Context context = getContext();
		if (null == context) { return; }

		final ContentsManager contentMgr = ContentsManager.InstanceHolder.INSTANCE;

		// The config is loaded first, the server port is ensured, and the config is loaded again
		// if it was still missing while valid contents exist.
		contentMgr.loadConfig(context);
		serverPort = contentMgr.ensureServerPort(context);
		if (null == contentMgr.config && contentMgr.hasValidContents(context)) {
			contentMgr.loadConfig(context);
		}
		final ContentsConfig contentsConfig = contentMgr.config;
		final WebSettings webSettings = webView.getSettings();

		if (null != contentsConfig) {
			String userAgentOverride = contentsConfig.customUserAgent;
			if (null != userAgentOverride) {
				// With userAgentOverride false the custom string is appended to the default agent
				// after a space; with it true it replaces the agent.
				if (!contentsConfig.userAgentOverride) { userAgentOverride = userAgent + " " + userAgentOverride; }
				webSettings.setUserAgentString(userAgentOverride);
			}
		}

		// Playback needs a gesture unless the config allows video or audio autoplay; with no
		// config a gesture is always needed.
		final boolean gesture =
			(null == contentsConfig) || (!contentsConfig.allowVideoAutoPlay && !contentsConfig.allowAudioAutoPlay);
		webSettings.setMediaPlaybackRequiresUserGesture(gesture);

		String loadUrl = url;
		if (null != loadUrl) {
			if (null != contentsConfig) {
				// Only the first rule whose pattern matches the whole URL is applied, and
				// replaceAll lets the target use group references such as $1; later rules are not
				// tried.
				for (final ContentsConfig.UrlModifierRule rule : contentsConfig.urlModifierRules) {
					final Matcher matcher = rule.pattern.matcher(loadUrl);
					if (matcher.matches()) {
						loadUrl = matcher.replaceAll(rule.target);
						break;
					}
				}
			}

			final Uri argUri = Uri.parse(loadUrl);
			if (null != argUri) {
				// A URL with no scheme is taken as a path inside the local contents and is turned
				// into a full local URL.
				if (null == argUri.getScheme()) {
					loadUrl = contentMgr.getLocalUrl(loadUrl);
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

		// With no request and no current page, the local contents' default URL is used.
		if (null == loadUrl) {
			loadUrl = contentMgr.getLocalUrl(null);
		}

		// Comparing with the current URL avoids reloading a page that is already showing.
		if ((null != loadUrl) && !loadUrl.equals(currentUrl)) {
			webView.loadUrl(loadUrl);
		}
	}

	/**
	 * Does nothing before onCreate has made the observer; otherwise the handler replaces any
	 * earlier one and the intent is launched.
	 */
	public final void launchActivityForResult(Intent intent, OnActivityResultHandler handler) {
		MyLifeCycleObserver lifeCycleObserver = this.lifeCycleObserver;
		if (null == lifeCycleObserver) { return; }
		lifeCycleObserver.activityResultHandler = handler;
		lifeCycleObserver.startActivityLauncher.launch(intent);
	}

	/**
	 * Each button observes the URL LiveData with apiBridge.contentsFragment as owner, so onDestroy
	 * can remove all of them through that owner.
	 */
	private WebViewToolBarButton createToolBarButton(
		Context context,
		ContentsWebViewToolBarButton buttonConfig)
	{
		final WebViewToolBarButton button =
			new WebViewToolBarButton(context, buttonConfig);
		apiBridge.urlLiveData.observe(apiBridge.contentsFragment, button);
		return button;
	}

	/**
	 * Returns null when there is neither a title (text size of zero or less) nor any button. The
	 * buttons go in a nested ConstraintLayout, and the alignment decides how they are chained and
	 * where the title sits.
	 */
	public ConstraintLayout createToolBar(Context context, ContentsWebViewToolBar toolBarConfig) {
		final float titleFontSize = toolBarConfig.textSize;
		final ContentsWebViewToolBarButton[] buttonsConfig = toolBarConfig.buttons;
		if (0.0 >= titleFontSize && buttonsConfig.length <= 0) { return null; }

		final ConstraintLayout toolBar = new ConstraintLayout(context);
		toolBar.setId(View.generateViewId());

		final ConstraintSet layout = new ConstraintSet();
		layout.clone(toolBar);

		final int[] backgroundColors = toolBarConfig.backgroundColors;
		final int numColors = backgroundColors.length;
		// No colors leave the default background, one gives a solid color, and two or more give a
		// top-to-bottom gradient.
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

			title.setTextColor(toolBarConfig.textColor);
			title.setTextSize(titleFontSize);
			// Any other truncate value keeps the TextView's default ellipsizing.
			switch (toolBarConfig.textTruncate) {
				case START:
					title.setEllipsize(TextUtils.TruncateAt.START);
					break;
				case MIDDLE:
					title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					break;
				case END:
					title.setEllipsize(TextUtils.TruncateAt.END);
					break;
				default:
					break;
			}

			final int titleMaxLine = toolBarConfig.textMaxLines;
			if (0 < titleMaxLine) {
				title.setMaxLines(titleMaxLine);
			}

			apiBridge.titleLiveData.observe(apiBridge.contentsFragment, title);

			layout.connect(title.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
			layout.connect(title.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
			// MATCH_CONSTRAINT makes the title fill the space between its horizontal anchors,
			// which only the LEFT and RIGHT alignments set below.
			layout.constrainWidth(title.getId(), ConstraintSet.MATCH_CONSTRAINT);
			layout.constrainHeight(title.getId(), ConstraintSet.WRAP_CONTENT);
		}

		// Place buttons:
		final int numButtons = buttonsConfig.length;
		final int[] chainIds = new int[numButtons];
		View lastButton = null;
		final ConstraintLayout barContainer = new ConstraintLayout(context);
		barContainer.setId(View.generateViewId());
		toolBar.addView(barContainer);

		layout.connect(barContainer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		layout.connect(barContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

		final ConstraintSet barContainerLayout = new ConstraintSet();
		barContainerLayout.clone(barContainer);
		for (int i = 0; i < numButtons; ++i) {
			final WebViewToolBarButton button =
				createToolBarButton(context, buttonsConfig[i]);
			barContainer.addView(button);
			chainIds[i] = button.getId();

			// Each button gets a fixed size equal to the minimum worked out from its bitmaps and
			// config.
			barContainerLayout.constrainWidth(button.getId(), button.getMinimumWidth());
			barContainerLayout.constrainHeight(button.getId(), button.getMinimumHeight());
			barContainerLayout.connect(button.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
			barContainerLayout.connect(button.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
			// Linking neighbours in both directions and pinning the first to the left edge and the
			// last to the right edge is what makes the buttons a horizontal chain.
			if (lastButton != null) {
				barContainerLayout.connect(lastButton.getId(), ConstraintSet.RIGHT, button.getId(), ConstraintSet.LEFT);
				barContainerLayout.connect(button.getId(), ConstraintSet.LEFT, lastButton.getId(), ConstraintSet.RIGHT);
			} else {
				barContainerLayout.connect(button.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
			}
			lastButton = button;
		}
		if (null != lastButton) {
			barContainerLayout.connect(lastButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
		}

		// Apply alignment: chain style chosen by the alignment
		int chainStyle = Integer.MIN_VALUE;
		// CENTER packs the chain, SPACE_BETWEEN spreads it with the end buttons on the edges,
		// SPACE_AROUND spreads it with space at the ends; LEFT, RIGHT and any other value set no
		// chain style.
		switch (toolBarConfig.alignment) {
			case CENTER:
				chainStyle = ConstraintSet.CHAIN_PACKED; break;
			case SPACE_BETWEEN:
				chainStyle = ConstraintSet.CHAIN_SPREAD_INSIDE; break;
			case SPACE_AROUND:
				chainStyle = ConstraintSet.CHAIN_SPREAD; break;
			default:
				break;
		}
		layout.constrainHeight(barContainer.getId(), ConstraintSet.WRAP_CONTENT);
		if (Integer.MIN_VALUE != chainStyle && numButtons > 1) {
			// Alignments that pick a chain style chain two or more buttons; a single one stays
			// pinned to both sides.
			barContainerLayout.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
				ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, chainIds, null, chainStyle);
		} else {
			// Without a chain style, or with one button or none, the container is sized to its
			// content.
			layout.constrainWidth(barContainer.getId(), ConstraintSet.WRAP_CONTENT);
		}
		barContainerLayout.applyTo(barContainer);

		// LEFT puts the buttons at the left and lets the title fill the rest; RIGHT is the mirror
		// image; any other alignment adds no horizontal links between title and buttons.
		if (null != title) {
			switch (toolBarConfig.alignment) {
				case LEFT:
					layout.connect(barContainer.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
					layout.connect(barContainer.getId(), ConstraintSet.RIGHT, title.getId(), ConstraintSet.LEFT);
					layout.connect(title.getId(), ConstraintSet.LEFT, barContainer.getId(), ConstraintSet.RIGHT);
					layout.connect(title.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
					break;
				case RIGHT:
					layout.connect(barContainer.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
					layout.connect(barContainer.getId(), ConstraintSet.LEFT, title.getId(), ConstraintSet.RIGHT);
					layout.connect(title.getId(), ConstraintSet.RIGHT, barContainer.getId(), ConstraintSet.LEFT);
					layout.connect(title.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
					break;
				default:
					break;
			}
		} else {
			// Without a title the button container is centered between the toolbar's start and
			// end.
			layout.connect(barContainer.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
			layout.connect(barContainer.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		}

		layout.applyTo(toolBar);

		return toolBar;
	}

	public ContentsFragment() {
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adding the observer here runs its onCreate and registers both launchers while the
		// fragment is only created, since a lifecycle-bound registration is refused once the owner
		// is started.
		lifeCycleObserver = new MyLifeCycleObserver(requireActivity().getActivityResultRegistry());
		getLifecycle().addObserver(lifeCycleObserver);

		final Context context = getContext();
		final Context applicationContext = (null != context) ? context.getApplicationContext() : null;
		if (applicationContext instanceof BaseApplication) {
			((BaseApplication) applicationContext).addLifecycleListener(this);
		}
		final ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		// Held weakly so the manager does not keep the fragment alive; onDestroy() removes the entry by
		// identity.
		synchronized (contentsManager.listeners) { contentsManager.listeners.add(new WeakReference<>(this)); }

		// A first start reads the arguments. A restore reads the saved values and prefers the
		// saved page URL over the saved loadUrl, so the user returns to the page last shown.
		if (null == savedInstanceState) {
			final Bundle arguments = getArguments();
			if (null != arguments) {
				loadUrl = arguments.getString("BUNDLE_KEY_LOAD_URL");
				closedUrl = arguments.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
				webViewOption = arguments.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
			}
		} else {
			loadUrl = savedInstanceState.getString("BUNDLE_KEY_LOAD_URL");
			closedUrl = savedInstanceState.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
			webViewOption = savedInstanceState.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
			final String writtenUrl = savedInstanceState.getString("webview_url");
			if (null != writtenUrl) {
				loadUrl = writtenUrl;
			}
			serverPort = savedInstanceState.getInt("server_port");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getContext();

		View rootView = null;
		if (null != context) {
			rootView = new ConstraintLayout(context);
			rootView.setId(View.generateViewId());

			final ConstraintSet rootLayout = new ConstraintSet();
			rootLayout.clone((ConstraintLayout) rootView);
			final int parentId = ((ConstraintLayout) rootView).getId();
			rootLayout.connect(parentId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);    //START to START of parent
			rootLayout.connect(parentId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);    //END to END of parent
			rootLayout.connect(parentId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);    //TOP to TOP of parent
			rootLayout.connect(parentId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);    //BOTTOM to BOTTOM of parent

			// A WebView is restored from the bundle only when valid contents exist; otherwise the
			// new one starts empty and onViewStateRestored calls loadPage.
			WebView newWebView = new WebView(context);
			if (null != savedInstanceState) {
				final ContentsManager contentsMgr = ContentsManager.InstanceHolder.INSTANCE;
				if (contentsMgr.hasValidContents(context)) {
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
								final int newPort = contentsMgr.startServer(context, port);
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

			// A WebView left by an earlier view of this fragment is destroyed before it is replaced.
			if (null != webView) { webView.destroy(); }
			webView = newWebView;
			isWebViewActive = true;
			// Read before loadPage sets a custom agent, so appending always starts from the
			// default.
			userAgent = newWebView.getSettings().getUserAgentString();
			webView.setId(View.generateViewId());

			((ConstraintLayout) rootView).addView(webView);

			// A new ApiBridge is made for each created view and bound to that view's WebView.
			apiBridge = new ApiBridge(this, newWebView);

			ConstraintLayout bottomToolBar = null, topToolBar = null;
			if (null != webViewOption) {
				if (null != webViewOption.primaryToolBar) {
					topToolBar = createToolBar(context, webViewOption.primaryToolBar);
					if (null != topToolBar) {
						((ConstraintLayout) rootView).addView(topToolBar);
						rootLayout.constrainHeight(topToolBar.getId(), ConstraintSet.WRAP_CONTENT);
						final int tbarId = topToolBar.getId();
						rootLayout.connect(tbarId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);     // START edge
						rootLayout.connect(tbarId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);     // END edge
						rootLayout.connect(tbarId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);  // TOP
					}
				}
				if (null != webViewOption.secondaryToolBar) {
					bottomToolBar = createToolBar(context, webViewOption.secondaryToolBar);
					if (null != bottomToolBar) {
						((ConstraintLayout) rootView).addView(bottomToolBar);
						rootLayout.constrainHeight(bottomToolBar.getId(), ConstraintSet.WRAP_CONTENT);
						final int tbarId = bottomToolBar.getId();
						rootLayout.connect(tbarId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);     // START edge
						rootLayout.connect(tbarId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);     // END edge
						rootLayout.connect(tbarId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);  // BOTTOM
					}
				}
			}

			// The web view fills the space between whichever toolbars exist, or the parent's edges
			// where a toolbar is missing.
			if ((null != topToolBar) && (null != bottomToolBar)) {
				rootLayout.connect(webView.getId(), ConstraintSet.TOP,
					topToolBar.getId(), ConstraintSet.BOTTOM);     // TOP to BOTTOM of top tool bar
				rootLayout.connect(webView.getId(), ConstraintSet.BOTTOM,
					bottomToolBar.getId(), ConstraintSet.TOP);  // BOTTOM to TOP of bottom tool bar
			} else if (null != topToolBar) {
				rootLayout.connect(webView.getId(), ConstraintSet.TOP,
					topToolBar.getId(), ConstraintSet.BOTTOM);     // TOP to BOTTOM of top tool bar
				rootLayout.connect(webView.getId(), ConstraintSet.BOTTOM,
					ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);  // BOTTOM to bottom of parent(fragment)
			} else if (null != bottomToolBar) {
				rootLayout.connect(webView.getId(), ConstraintSet.TOP,
					ConstraintSet.PARENT_ID, ConstraintSet.TOP);  // TOP to top of parent(fragment)
				rootLayout.connect(webView.getId(), ConstraintSet.BOTTOM,
					bottomToolBar.getId(), ConstraintSet.TOP);  // BOTTOM to TOP of bottom tool bar
			} else {
				rootLayout.connect(webView.getId(), ConstraintSet.TOP,
					ConstraintSet.PARENT_ID, ConstraintSet.TOP);  // TOP to top of parent(fragment)
				rootLayout.connect(webView.getId(), ConstraintSet.BOTTOM,
					ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);  // BOTTOM to bottom of parent(fragment)
			}
			rootLayout.connect(webView.getId(), ConstraintSet.START,
				ConstraintSet.PARENT_ID, ConstraintSet.START);  // START to start of parent(fragment)
			rootLayout.connect(webView.getId(), ConstraintSet.END,
				ConstraintSet.PARENT_ID, ConstraintSet.END);  // END to end of parent(fragment)

			// The overlay is tied to the web view's four edges and added last, so it lies over the
			// web view.
			overlayLayout = new RelativeLayout(context);
			overlayLayout.setId(View.generateViewId());
			((ConstraintLayout) rootView).addView(overlayLayout);
			rootLayout.connect(overlayLayout.getId(), ConstraintSet.TOP, webView.getId(), ConstraintSet.TOP);
			rootLayout.connect(overlayLayout.getId(), ConstraintSet.BOTTOM, webView.getId(), ConstraintSet.BOTTOM);
			rootLayout.connect(overlayLayout.getId(), ConstraintSet.START, webView.getId(), ConstraintSet.START);
			rootLayout.connect(overlayLayout.getId(), ConstraintSet.END, webView.getId(), ConstraintSet.END);

			rootLayout.applyTo((ConstraintLayout) rootView);
		}
		return rootView;
	}

	/**
	 * Runs only if onCreateView built a WebView. ApiBridge is exposed to page JavaScript under the
	 * name Bridge, and from API 24 the newer client class is used, assigned through the
	 * ContentsWebViewClient23 type.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (null == webView) { return; }
		final Context context = getContext();
		if (null == context) { return; }

		webView.addJavascriptInterface(apiBridge, "Bridge");
		chromeClient =
			new ContentsWebChromeClient(context, apiBridge);
		final ContentsWebViewClient23 viewClient;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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

	/**
	 * Runs after the WebView may have been restored: a port-moved URL is loaded directly;
	 * otherwise loadPage runs only when restoring left the WebView empty.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		final String url = pendingUrl;

		if (null != url) {
			webView.loadUrl(url);
		} else {
			if (null == webView.getUrl()) {
				loadPage(loadUrl);
			}
		}
	}

	/**
	 * The saved loadUrl, closedUrl and option are read back in onCreate; WebView state, page URL
	 * and port are saved only while the web view is active.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stash URL
		outState.putString("BUNDLE_KEY_LOAD_URL", loadUrl);
		outState.putString("BUNDLE_KEY_WEBVIEW_CLOSED_URL", closedUrl);
		outState.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", webViewOption);

		if (isWebViewActive) {
			webView.saveState(outState);
			String url = webView.getUrl();

			if (null != url) {
				final String localRootUrl = ContentsManager.InstanceHolder.INSTANCE.getLocalRootUrl();
				// A local URL is saved without scheme and authority, so after a restore loadPage
				// resolves the path against the current server instead of an old port.
				if (null != localRootUrl && url.startsWith(localRootUrl)) {
					Uri uri = Uri.parse(url);
					url = uri.buildUpon().scheme(null).authority(null).toString();
				}

				outState.putString("webview_url", url);
			}
			outState.putInt("server_port", serverPort);
		}
	}

	/**
	 * The WebView and bridge APIs are paused while the fragment is not in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isWebViewActive) {
			webView.onPause();
		}
		if (null != apiBridge) { apiBridge.pauseApis(); }
	}

	/**
	 * Mirrors onPause, resuming the WebView and the bridge APIs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isWebViewActive) {
			webView.onResume();
		}
		if (null != apiBridge) { apiBridge.resumeApis(); }
	}

	/**
	 * Listens for battery and power broadcasts and for the host activity's keyboard and connection
	 * state while the fragment is started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		final Context context = getContext();
		if (null != context) {
			final IntentFilter batFilter = new IntentFilter();
			batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			batFilter.addAction(Intent.ACTION_BATTERY_LOW);
			batFilter.addAction(Intent.ACTION_BATTERY_OKAY);
			batFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			batFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			batFilter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
			// Registered here and unregistered in onStop(); the two must stay paired, or unregistering
			// throws for an unknown receiver.
			context.registerReceiver(batteryReceiver, batFilter);
		}

		final FragmentActivity activity = getActivity();
		final BaseActivity baseActivity = (activity instanceof  BaseActivity) ? (BaseActivity) activity : null;
		if (null != baseActivity) {
			// Observers added here are removed in onStop() by the same listener objects.
			baseActivity.keyboardState.observe(baseActivity, keyboardStateObserver);
			// These observers use the activity as owner, so without the removal in onStop each
			// start would add them again on the same LiveData.
			baseActivity.connectionState.observe(baseActivity, connectionStateObserver);
		}
	}

	/**
	 * Undoes onStart: the receiver is unregistered and both observers are removed from the
	 * activity's LiveData.
	 */
	@Override
	public void onStop() {
		super.onStop();

		final Context context = getContext();
		if (null != context) {
			context.unregisterReceiver(batteryReceiver);
		}

		final FragmentActivity activity = getActivity();
		final BaseActivity baseActivity = (activity instanceof  BaseActivity) ? (BaseActivity) activity : null;
		if (null != baseActivity) {
			baseActivity.keyboardState.removeObserver(keyboardStateObserver);
			baseActivity.connectionState.removeObserver(connectionStateObserver);
		}
	}

	/**
	 * Leaves the application and ContentsManager listener lists, detaches every title and URL
	 * observer owned by apiBridge.contentsFragment, releases bridge resources, then clears the
	 * clients before destroying the WebView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		final Context context = getContext();
		final Context applicationContext =
			(null != context) ? context.getApplicationContext() : null;
		if (applicationContext instanceof BaseApplication) {
			((BaseApplication) applicationContext).removeLifecycleListener(this);
		}
		final ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		synchronized (contentsManager.listeners) {
			// Entries are compared by identity with this fragment; entries whose reference has
			// been cleared return null and are left in the list.
			for (Iterator<WeakReference<ContentsManagerListener>> it = contentsManager.listeners.iterator(); it.hasNext(); ) {
				final ContentsManagerListener listener = it.next().get();
				if (listener == this) {
					it.remove();
				}
			}
		}
		if (null != apiBridge) {
			apiBridge.titleLiveData.removeObservers(apiBridge.contentsFragment);
			apiBridge.urlLiveData.removeObservers(apiBridge.contentsFragment);
			apiBridge.releaseResources();
			apiBridge.clearCaches();
		}
		if (null != webView) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Marks the web view inactive and disables the bridge before the views go, while the WebView
	 * object itself survives until onDestroy or the next onCreateView.
	 */
	@Override
	public void onDestroyView() {
		isWebViewActive = false;
		if (null != apiBridge) {
			apiBridge.enabled = false;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Portrait is reported to the bridge as true and landscape as false; other orientation values
	 * are ignored.
	 */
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

	/**
	 * Frees the bridge's resources and caches, the same clean-up onDestroy performs, without
	 * destroying the WebView.
	 */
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
	public void onServerPortChanged() {
		// The port change is handed to the UI thread as a DeferredFragmentRunnable with selector
		// 1; with no activity attached it is dropped.
		final Activity activity = getActivity();
		if (null != activity) {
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
					final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					// A missing plugged extra defaults to 0 and reads as unplugged; only AC, USB
					// and wireless count as plugged.
					final boolean isPlugged = (BatteryManager.BATTERY_PLUGGED_AC == plugged)
						|| (BatteryManager.BATTERY_PLUGGED_USB == plugged) || (BatteryManager.BATTERY_PLUGGED_WIRELESS == plugged);

					// The level is scaled to a percentage with integer division, e.g. level 45 of
					// scale 50 gives 90, and 1 of 3 gives 33; a missing scale counts as 100, and a
					// scale of zero or less passes the raw level through.
					final int level = (maxLevel > 0) ? (currentLevel * 100 / maxLevel) : currentLevel;
					final HashMap<String, Object> values = new HashMap<>();
					values.put("level", level);
					values.put("plugged", isPlugged);
					apiBridge.dispatchEvent("battery", values);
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
		// Sends a foreground event with no payload to the page, if a bridge exists.
		if (null == apiBridge) { return; }
		apiBridge.dispatchEvent("foreground", null);
	}

	@Override
	public void onApplicationTerminate() {
		// Sends a background event with no payload to the page, if a bridge exists.
		if (null == apiBridge) { return; }
		apiBridge.dispatchEvent("background", null);
	}

	/*----------------------------------------------
	 * - ApplicationLifecycleListener
	 *=============================================*/

	public final BridgeStateObserver keyboardStateObserver = new BridgeStateObserver(this, 0);
	/**
	 * These are final fields so onStop removes exactly the instances onStart added; the selectors
	 * 0 and 1 are passed to BridgeStateObserver for keyboard and connection state.
	 */
	public final BridgeStateObserver connectionStateObserver = new BridgeStateObserver(this, 1);

}
