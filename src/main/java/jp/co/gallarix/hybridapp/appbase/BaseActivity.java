/*
 * Hosts the app's single screen: it turns incoming intents into a URL to load, unpacks bundled or
 * downloaded web contents through the shared ContentsManager singleton, and shows them in a
 * ContentsFragment. On a cold start handleIntent stores the URL in pendingLoadUrl, and
 * showContentsFragment picks it up once contents are ready. A later intent sends the URL straight
 * to the live fragment. onStart asks the Google Play Services plugin to update the security
 * provider, and extractContents runs on success or failure. The class also routes window insets,
 * keyboard layout changes and hardware keys, and applies per-URL system bar rules from the
 * contents config.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

/**
 * ホスト アプリケーションの基底アクティビティ.
 * <p>
 * ホスト アプリケーションのメイン画面を表す単一アクティビティの基底クラスです。
 */
public class BaseActivity extends AppCompatActivity
  implements OnApplyWindowInsetsListener, SecurityProviderUpdateListener, NetworkConnectivityListener {

  /** 起動モード. */
  public enum LaunchMode {
    /**
     * Each viewModeId is written to the saved-state bundle and mapped back by the switch in
     * onCreate, so a new constant also needs a matching case there or a restore throws.
     */
    NORMAL(0),
    INTERNAL(1),
    LAUNCHER_API(2),
    NOTIFICATION(3);

    /** 復帰に利用する ID. */
    public final int viewModeId;

    /**
     * コンストラクタ.
     *
     * @param mode 復帰に利用する ID
     */
    LaunchMode(int mode) {
      viewModeId = mode;
    }
  }

  /** 起動モード のデフォルト値. */
  public LaunchMode launchMode = LaunchMode.NORMAL;

  /** 未処理の読み込みURL. */
  public String pendingLoadUrl = null;

  /** WebView 初期化パラメータ. */
  public ContentsWebViewOption webViewOption = null;

  /** 接続状態. */
  public final MutableLiveData<Boolean> connectionState = new MutableLiveData<>();

  /** Google Play Services セットアップ 済みフラグ. */
  public static boolean googlePlayServicesReady;

  /** コンテンツの読み込みを担うフラグメント. */
  public ContentsFragment contentsFragment;

  /** システムウィンドウ上端のインセット（dp単位）. */
  public float topInset;

  /** システムウィンドウ下端のインセット（dp単位）. */
  public float bottomInset;

  /** グローバル レイアウトの変更を受けとる リスナ. */
  public final KeyboardVisibilityListener globalLayoutListener;

  /** ソフトウェアキーボードの表示状態. */
  public final MutableLiveData<Boolean> keyboardState;

  /**
   * コンストラクタ.
   */
  public BaseActivity() {
    // The listener instance is created once so that onCreate and onDestroy add and remove the same
    // object on the view tree observer.
    globalLayoutListener = new KeyboardVisibilityListener(this);
    keyboardState = new MutableLiveData<>();
  }

  /**
   * 渡された {@link Intent} を解析する.
   * <p>
   * 起動時の解析結果は {@link BaseActivity#pendingLoadUrl} に設定されます。
   * <p>
   * 有効な {@link Intent#getData()} 、または 通知のクリック URL パラメータ が
   * あった場合、 そのURL文字列を保持します。
   * そうでない場合、 null を保持します。
   *
   * @see BaseActivity#onNewIntent(Intent)
   * @param intent 起動時または復帰時の {@link Intent}
   */
  public final void handleIntent(@Nullable Intent intent, boolean cold) {
    // A null intent returns before webViewOption is reset, so launchMode, pendingLoadUrl and
    // webViewOption all keep their previous values.
    if (null == intent) {
      return;
    }

    // NOTE:未使用のコード
    final boolean hasNotificationPreferencesCategory
      = intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES");

    // NOTE:渡された Intent に含まれる情報を取得する.
    final Set<String> categories = intent.getCategories();
    final Uri dataUri = intent.getData();
    final String action = intent.getAction();

    // NOTE:通知からの復帰の場合、パラメータとして渡された URL を取得する.
    @Nullable
    final String passthruUrl;
    // The click URL extra is accepted as either a String or a Uri. A missing bundle, a missing key
    // or any other type all give null.
    final Bundle extras = intent.getExtras();
    if (null != extras) {
      final Object object = extras.get("native_notification_click_url");
      if (object instanceof String) {
        passthruUrl = (String)object;

      } else if (object instanceof Uri) {
        passthruUrl = object.toString();

      } else {
        passthruUrl = null;
      }

    } else {
      passthruUrl = null;
    }

    // NOTE:コンテンツを読み込む URL文字列.
    @Nullable
    String loadUrl = null;

    // NOTE:WebView に適用する設定. 
    this.webViewOption = null;

    // webViewOption has just been cleared, so only a VIEW_LAUNCHER intent carrying options leaves
    // a value. Unrecognised actions end with a null loadUrl. Only the two custom actions change
    // launchMode, so the other branches keep whatever mode was already set.
    if ("action.VIEW_INTERNAL".equals(action)) {
      // NOTE:action.VIEW_INTERNAL の場合、 Intent#getData() に有効な URL が設定されている場合、その URL を読み込む.
      this.launchMode = LaunchMode.INTERNAL;
      loadUrl = dataUri != null ? dataUri.toString() : null;

    } else if ("action.VIEW_LAUNCHER".equals(action)) {
      // NOTE:action.VIEW_LAUNCHER の場合、 Intent#getData() に有効な URL が設定されている場合、その URL を読み込む.
      this.launchMode = LaunchMode.LAUNCHER_API;
      loadUrl = dataUri != null ? dataUri.toString() : null;

      // NOTE:WebView の設定が渡される場合がある.
      final Parcelable parcelData = intent.getParcelableExtra("webview_options");
      // A parcel of any other type is ignored, and the options stay null.
      if (parcelData instanceof ContentsWebViewOption) {
        this.webViewOption = (ContentsWebViewOption)parcelData;
      }

    } else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
      // NOTE:通知からの復帰の場合、 渡された passthruUrl パラメータがある場合、 そのURL を読み込む.
      loadUrl = passthruUrl;

    } else if (Intent.ACTION_VIEW.equals(action)
      && categories != null // @Nullable
      && categories.contains(Intent.CATEGORY_BROWSABLE)) {
      // NOTE:action.VIEW の場合、 URL が有効な場合のみ、その URL を読み込む.
      // NOTE:Intent#getData() から取得できなかった場合、 passthruUrl から取得する.
      loadUrl = dataUri != null ? dataUri.toString() : passthruUrl;

    } else if (Intent.ACTION_MAIN.equals(action)
      && categories != null // @Nullable
      && categories.contains(Intent.CATEGORY_LAUNCHER)) {
      // NOTE:ランチャーからの復帰の場合、 passthruUrl パラメータがある場合、 そのURL を読み込む.
      loadUrl = passthruUrl;
    }

    // On a cold start the URL, even when null, is only stored for showContentsFragment. On a warm
    // intent it reaches the fragment only if the fragment exists and its WebView is active;
    // otherwise the URL is dropped. The load itself runs through a DeferredFragmentRunnable posted
    // on the fragment's activity UI thread.
    if (cold) {
      // NOTE:起動時の場合、保留としてパラメータを保持し、コンテンツを表示するフラグメントを挿しこむ時に利用する.
      this.pendingLoadUrl = loadUrl;

    } else if (null != this.contentsFragment && this.contentsFragment.isWebViewActive) {
      // NOTE:復帰時の場合、コンテンツを表示しているフラグメントに対して URL を設定して読み込みを実行する.
      this.contentsFragment.loadUrl = loadUrl;

      final Activity activity = this.contentsFragment.getActivity();
      if (null != activity) {
        activity.runOnUiThread(new DeferredFragmentRunnable(0, this.contentsFragment));
      }
    }
  }

  /**
   * コンテンツをインストールします.
   * 
   * @param outFile 新しいコンテンツの zip ファイル
   * @param version 新しいコンテンツのバージョン
   * @param url 完了後の処理に渡す URL
   * @param listener 実行結果のリスナ
   */
  public final void installContents(
    @NonNull
    final File outFile,
    final int    version,
    @NonNull
    final String url,
    @Nullable
    final ContentsUpdateCallback listener) {
    // Wraps the optional listener in a callback that shuts down the local contents server before
    // the follow-up work runs.
    final ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;

    // Pending stop tasks are cancelled and the server is stopped and cleared, with port reset to
    // 0, before the new folder is used. listener.onCompleted is called directly on the callback's
    // thread, so it may run before the posted ContentsUpdateRunnable.
    final ContentsUpdateCallback callback = new ContentsUpdateCallback() {
      @Override
      public final void onCompleted() {
        // NOTE:フォルダを削除・作成する前に、ローカル コンテンツ サーバを停止する.
        mgr.handler.removeCallbacks(mgr.stopServerTask);
        final LocalContentsServer server = mgr.server;
        if (null != server) {
          if (server.isListening()) {
            mgr.server.stopListening();
          }
          mgr.server = null;
          mgr.port = 0;
        }

        // NOTE:ホスト アプリケーションの UI スレッドで 後続の処理を実行する
        runOnUiThread(new ContentsUpdateRunnable(BaseActivity.this, url));
        // NOTE:オプションとして実行されるコールバック
        if (null != listener) {
          listener.onCompleted();
        }
      }

      @Override
      public final void onFailed() {
        // NOTE:オプションとして実行されるコールバック
        if (null != listener) {
          listener.onFailed();
        }
      }
    };

    // NOTE:展開するコンテンツのバージョンを設定する.
    mgr.pendingVersion = version;

    // pendingVersion is set before the request is made. A false return is routed through the same
    // wrapper's onFailed, so the listener hears about a rejected request the same way as a failure
    // reported through the callback.
    if (!mgr.extractContents(this, outFile, callback)) {
      callback.onFailed();
    }
  }

  /**
   * ステータスバーとナビゲーションバーに スタイルを適用する.
   *
   * @param url 適用するスタイルのルールのURL文字列
   */
  public final void applySystemBars(@Nullable String url) {
    // onResume passes null when no WebView is active. status and navigation are used without null
    // checks, so the rule lookups must return a rule for every URL, including null.
    final ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;

    // NOTE:ルールに登録されている URL にマッチするための URL
    final String shortenUrl = mgr.stripLocalhost(url);

    // NOTE:URL に応じた ステータスバーとナビゲーションバー の設定内容の取得
    final ContentsConfig.StatusBarRule status = mgr.getStatusBarRule(shortenUrl);
    final ContentsConfig.NavigationBarRule navigation = mgr.getNavigationBarRule(shortenUrl);

    final Window window = getWindow();
    final View decorView = window.getDecorView();

    // NOTE:Android OS のステータスバーとナビゲーションバーの隠す・表示するの設定を行う.
    int show = 0;
    // Each bar type goes into exactly one of the two masks, and the colour is set only for visible
    // bars. For example, a visible status bar with a hidden navigation bar gives show =
    // statusBars() and hide = navigationBars().
    int hide = 0;
    if (!status.hidden) {
      show |= WindowInsetsCompat.Type.statusBars();

      window.setStatusBarColor(status.backgroundColor);

    } else {
      hide |= WindowInsetsCompat.Type.statusBars();
    }
    if (!navigation.hidden) {
      show |= WindowInsetsCompat.Type.navigationBars();

      window.setNavigationBarColor(navigation.backgroundColor);

    } else {
      hide |= WindowInsetsCompat.Type.navigationBars();
    }

    // NOTE:Android OS のステータスバーとナビゲーションバーの上にコンテンツを描画するかの設定を行う.
    final boolean fitsSystemWindows = !(status.overlay || navigation.overlay);

    // If either rule asks for overlay, the decor stops fitting system windows and content draws
    // behind both bars, not just the overlaid one.
    WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows);

    // NOTE:隠す・表示する ステータスバー と ナビゲーション の設定
    final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
    // No type is in both masks, so the order of show and hide does not matter. An empty mask
    // changes nothing.
    controller.show(show);
    controller.hide(hide);

    // NOTE:ステータスバーに表示される文字の色を設定する.
    controller.setAppearanceLightStatusBars(ContentsConfig.StatusBarStyle.LIGHT == status.style);
    // NOTE:ナビゲーションバーに表示される文字の色を設定する.
    controller.setAppearanceLightNavigationBars(ContentsConfig.NavigationBarStyle.LIGHT == navigation.style);

    // NOTE:いずれかのシステムバーを隠す場合、スワイプで一時的に表示できるようにする.
    controller.setSystemBarsBehavior(status.hidden || navigation.hidden
      ? WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      : WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
  }

  /**
   * ウィンドウインセットを 内部に含まれる コンテンツ ウィンドウに割り当てる際に呼び出されるイベントです.
   *
   * @param decorView ウィンドウ インセットが割り当てられているビュー
   * @param insets コンテンツ ウィンドウに割り当てられるインセット
   * @return イベントデリゲート Chain の 次のリスナに渡す "割り当てるウィンドウインセット"
   */
  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View decorView, WindowInsetsCompat insets) {
    // NOTE:インセットを dp 単位で保持する.
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    // Raw insets are in pixels and are stored in dp. For example, a 72 px top inset at density 3.0
    // gives topInset = 24.
    this.topInset = insets.getSystemWindowInsetTop() / dm.density;
    this.bottomInset = insets.getSystemWindowInsetBottom() / dm.density;

    final ContentFrameLayout contentView = findViewById(android.R.id.content);

    // NOTE:コンテンツ上端に設けるマージン.
    final int statusBarHeight;
    final int flags = decorView.getSystemUiVisibility();
    // A top margin is added only when the legacy flags lay out under the navigation bar but not
    // under the status bar. The margin is the pixel inset, not the dp value.
    if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0 && (flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
      // NOTE:ステータスバーの下にはレイアウトせずナビゲーションバーの下にレイアウトする場合、
      // システムウィンドウ上端のインセット分のマージンを設ける.
      statusBarHeight = insets.getSystemWindowInsetTop();

    } else {
      statusBarHeight = 0;
    }

    // The cast requires the content view's parent to be a LinearLayout. The bottom margin is
    // always reset to 0.
    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)contentView.getLayoutParams();
    layoutParams.topMargin = statusBarHeight;
    layoutParams.bottomMargin = 0;
    contentView.setLayoutParams(layoutParams);

    // The insets are passed on unchanged, so child views still receive them after the margin is
    // set.
    return ViewCompat.onApplyWindowInsets(decorView, insets);
  }

  @Override
  public final void onCreate(@Nullable Bundle savedInstanceState) {
    // The intent is parsed only on a fresh start, and before the mode is resolved, so the
    // launchMode it sets becomes the viewModeId. A recreated activity uses the saved value
    // instead, with the current mode as fallback.
    super.onCreate(savedInstanceState);

    // NOTE:初回起動時
    if (savedInstanceState == null) {
      handleIntent(getIntent(), true);
    }

    final int viewModeId;
    if (savedInstanceState != null) {
      // NOTE:復帰時 onSaveInstanceState() で記録したモード
      viewModeId = savedInstanceState.getInt("view_mode", launchMode.viewModeId);

    } else {
      // NOTE:初回起動時モード
      viewModeId = launchMode.viewModeId;
    }

    final LaunchMode mode;
    switch (viewModeId) {
    case 0:
      mode = LaunchMode.NORMAL;
      break;

    case 1:
      mode = LaunchMode.INTERNAL;
      break;

    case 2:
      mode = LaunchMode.LAUNCHER_API;
      break;

    case 3:
      mode = LaunchMode.NOTIFICATION;
      break;

    default:
      // Only ids 0 to 3 are valid. Anything else in the saved bundle aborts creation.
      throw new IllegalArgumentException("Unknown view mode.");
    }
    this.launchMode = mode;

    // NOTE:基底となるウィンドウのルート要素の内部のレイアウトの変更を購読する リスナを登録する.
    final View rootView = findViewById(android.R.id.content);
    if (null != rootView) {
      final ViewTreeObserver observer = rootView.getViewTreeObserver();
      if (null != observer && observer.isAlive()) {
        observer.addOnGlobalLayoutListener(this.globalLayoutListener);
      }
    }

    // NOTE:基底となるウィンドウのルートにウィンドウインセットのリスナを登録する.
    final View decorView = getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(decorView, this);

    // On a fresh start the fragment is shown now only if valid contents already exist; otherwise
    // the runnable posted after extraction shows it. On recreation the fragment restored by the
    // fragment manager is found by the same class-name tag that showContentsFragment uses.
    if (savedInstanceState == null) {
      if (ContentsManager.InstanceHolder.INSTANCE.hasValidContents(this)) {
        // NOTE:既にコンテンツが展開されている場合、コンテンツを表示するフラグメントを挿し込む.
        showContentsFragment(this.pendingLoadUrl);
      }

    } else {
      // NOTE:再構成時の場合、コンテンツを表示するフラグメントを取得する.
      final Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getName());
      if (fragment instanceof ContentsFragment) {
        this.contentsFragment = (ContentsFragment)fragment;
      }
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();

    // Removes the same listener instance that onCreate registered, if the observer is still alive.
    final View rootView = findViewById(android.R.id.content);
    if (null != rootView) {
      final ViewTreeObserver observer = rootView.getViewTreeObserver();
      if (null != observer && observer.isAlive()) {
        observer.removeOnGlobalLayoutListener(this.globalLayoutListener);
      }
    }
  }

  @Override
  public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
    // backHandled becomes true only when the first back-key rule whose pattern is found in the
    // shortened URL has enabled set. Any other key-up is sent to the contents as an event and
    // consumed by returning true, even when no case matches or apiBridge is null. For example, a
    // matching rule with enabled = false dispatches "backbutton" and the activity stays open. With
    // no fragment, normal handling applies.
    if (null != this.contentsFragment) {
      boolean backHandled = false;

      // NOTE:コンテンツの URL に応じた、Back button の挙動を取得する.
      if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
        if (this.contentsFragment.isWebViewActive) {
          final ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;

          // NOTE:URL に応じた Back button 設定の取得
          final String shortenUrl = mgr.stripLocalhost(this.contentsFragment.webView.getUrl());
          final ContentsConfig config = mgr.config;
          if (null != config && null != shortenUrl) {
            for (ContentsConfig.BackKeyRule rule : config.backKeyRules) {
              final Pattern pattern = rule.pattern;
              // find() accepts a match anywhere in the URL, and rules are tried in list order, so
              // an earlier broad pattern hides later ones.
              if (pattern != null && pattern.matcher(shortenUrl).find()) {
                backHandled = rule.enabled;
                break;
              }
            }
          }
        }
      }

      // NOTE:ルールで既定の処理が許可されていない場合、キーのイベントをコンテンツに通知する
      @Nullable
      final ApiBridge apiBridge = this.contentsFragment.apiBridge;
      if (!backHandled && apiBridge != null) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
          // NOTE:戻る ボタンをタッチすると イベントが発行される.
          apiBridge.dispatchEvent("backbutton", null);
          break;
        }

        case KeyEvent.KEYCODE_MENU: {
          // NOTE:MENU ボタンをタッチすると イベントが発行される.
          apiBridge.dispatchEvent("menubutton", null);
          break;
        }

        case KeyEvent.KEYCODE_SEARCH: {
          // NOTE:「検索」ボタンをタッチすると イベントが発行される.
          apiBridge.dispatchEvent("searchbutton", null);
          break;
        }

        case KeyEvent.KEYCODE_VOLUME_UP: {
          // NOTE:音量を上げるボタンをタッチすると イベントが発行される.
          apiBridge.dispatchEvent("volumeupbutton", null);
          break;
        }

        case KeyEvent.KEYCODE_VOLUME_DOWN: {
          // NOTE:音量を下げるボタンをタッチすると イベントが発行される.
          apiBridge.dispatchEvent("volumedownbutton", null);
          break;
        }
        }
      }

      // NOTE:イベントを消費したことで、ホスト Activity での 終了・普通のBACKの挙動を抑制する.
      if (!backHandled) {
        return true;
      }
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void onPause() {
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();

    // NOTE:何の状態であったとしても、システム バーの表示を更新する
    final ContentsFragment fragment = this.contentsFragment;
    final String url;
    // With no active WebView the bars are styled from the rules looked up for a null URL.
    if (null != fragment && fragment.isWebViewActive) {
      url = fragment.webView.getUrl();

    } else {
      url = null;
    }
    applySystemBars(url);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    handleIntent(intent, false);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Read back under the same key in onCreate to rebuild launchMode after recreation.
    outState.putInt("view_mode", launchMode.viewModeId);
  }

  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) {

  }

  @Override
  public final void onStart() {
    super.onStart();

    {
      // NOTE:ネットワーク接続状態の変更を購読する.
      final IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
      // Registration here is paired with removal in onStop, so connectionState updates only while
      // the activity is started.
      if (plugin instanceof INetworkConnectivityPlugin) {
        ((INetworkConnectivityPlugin)plugin).addListener(this);
      }
    }

    // NOTE:セキュリティ プロバイダの更新を行う.
    if (googlePlayServicesReady) {
      // NOTE:既に更新済みの場合は処理済みとする
      extractContents();

    } else {
      // NOTE:Google Play Services プラグインに対して、セキュリティ プロバイダの更新を要求する.
      final IPluginBase plugin = PluginManager.getInstance().getPlugin("google_play_services");
      if (plugin instanceof IGooglePlayServicesPlugin) {
        ((IGooglePlayServicesPlugin)plugin).installSecurityProvider(this, this);

      } else {
        extractContents();
      }
    }
  }

  @Override
  public final void onStop() {
    super.onStop();

    {
      // NOTE:ネットワーク接続状態の変更の購読を解除する.
      final IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
      if (plugin instanceof INetworkConnectivityPlugin) {
        ((INetworkConnectivityPlugin)plugin).removeListener(this);
      }
    }
  }

  /**
   * Google Play Services のセットアップ完了後処理.
   */
  @Override
  public final void onSuccess() {
    // The flag is set before extraction so that later onStart calls go straight to
    // extractContents.
    googlePlayServicesReady = true;
    extractContents();
  }

  /**
   * Google Play Services のセットアップ失敗時のリスナ処理
   */
  @Override
  public final void onFailure() {
    // NOTE:Google Play Services 利用に失敗した場合においても、処理を継続する.
    extractContents();
  }

  /**
   * Google Play Services のセットアップ失敗時のリスナ処理(リカバリ可能時).
   */
  @Override
  public final void onRecoverableError(@NonNull GooglePlayServicesPluginImpl plugin, int errorCode) {
    // NOTE:エラーに応じたダイアログをユーザに提示する.
    plugin.showErrorDialog(this, errorCode, new PlayServicesCancelListener(this, plugin));
  }

  /**
   * ネットワーク接続リスナの接続時のハンドリング.
   */
  @Override
  public final void onAvailable() {
    // postValue can be called from any thread, and observers receive the value on the main thread.
    // Several quick posts may deliver only the last one.
    this.connectionState.postValue(Boolean.TRUE);
  }

  /**
   * ネットワーク接続リスナの切断時のハンドリング.
   */
  @Override
  public final void onLost() {
    this.connectionState.postValue(Boolean.FALSE);
  }

  /**
   * 有効なコンテンツが無い場合、アプリに同梱されているコンテンツを展開する.
   * Google Play Services のセットアップができた等のタイミングでコールされる.
   */
  public final void extractContents() {
    // Does nothing when valid contents already exist, so calling it on every onStart does not
    // extract again.
    final ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;
    if (!mgr.hasValidContents(this)) {
      final ContentsUpdateCallback callback = new ContentsUpdateCallback() {
        // Stops the local server in the same way as installContents, then posts
        // DeferredFragmentRunnable(2, this) on the UI thread. onFailed does nothing, so only
        // failures detected here set EXTRACT_ERROR.
        @Override
        public final void onCompleted() {
          // NOTE:フォルダを削除・作成する前に、ローカル コンテンツ サーバを停止する.
          mgr.handler.removeCallbacks(mgr.stopServerTask);
          final LocalContentsServer server = mgr.server;
          if (null != server) {
            if (server.isListening()) {
              mgr.server.stopListening();
            }
            mgr.server = null;
            mgr.port = 0;
          }

          // NOTE:UI スレッドで後続の処理を実行する.
          runOnUiThread(new DeferredFragmentRunnable(2, BaseActivity.this));
        }

        @Override
        public final void onFailed() {
        }
      };

      // NOTE:アプリに含まれるコンテンツの zip を取得し、展開する.
      final ContentsManager.ContentsState state = ContentsManager.ContentsState.EXTRACT_ERROR;
      try {
        // NOTE:コンテンツ展開用の一時ファイル
        final File tempFile = File.createTempFile("contents", ".tmp", getCacheDir());

        // NOTE:同梱コンテンツを一時ファイルへ書き出す
        FileUtilities.copyAssetTo(this, tempFile);

        @Nullable
        final File sourceFile = tempFile.exists() ? tempFile : null;

        // A fixed version, 14, is set before the request, in the same way installContents sets its
        // version argument.
        mgr.pendingVersion = 14;

        // If the copy left no file or the request was refused, the temp file is deleted and the
        // state is set to EXTRACT_ERROR. Otherwise the manager keeps the file in tempFile for the
        // extraction. An IOException from creating or copying the file sets the same error state.
        if (null == sourceFile || !mgr.extractContents(this, sourceFile, callback)) {
          // NOTE:展開要求が失敗した場合、一時ファイルを削除する.
          tempFile.delete();

          mgr.setState(state);

        } else {
          // NOTE:展開に利用する一時ファイル
          mgr.tempFile = tempFile;
        }

      } catch (IOException ex) {
        mgr.setState(state);
      }
    }
  }

  /**
   * コンテンツをロードして表示する.
   * <p>
   * 新しい {@link ContentsFragment} をコンテンツ領域に追加します。
   * 既に {@link ContentsFragment} を保持している場合は置き換えます。
   *
   * @param url 表示する コンテンツ の URL 文字列
   */
  public final void showContentsFragment(@Nullable String url) {
    // Only non-null values are put into the arguments. The first call adds the fragment and later
    // calls replace it, always under the class-name tag that onCreate uses for lookup.
    ContentsWebViewOption option = this.webViewOption;

    final ContentsFragment fragment = new ContentsFragment();

    // NOTE:フラグメントに渡す引数.
    final Bundle pendingBundle = new Bundle();
    if (null != url) {
      pendingBundle.putString("BUNDLE_KEY_LOAD_URL", url);
    }
    if (null != option) {
      pendingBundle.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", option);
    }
    fragment.setArguments(pendingBundle);

    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setReorderingAllowed(true);

    if (null == this.contentsFragment) {
      // NOTE:まだフラグメントを保持していない場合は追加する.
      transaction.add(Window.ID_ANDROID_CONTENT, fragment, ContentsFragment.class.getName());

    } else {
      // NOTE:既にフラグメントを保持している場合は置き換える.
      transaction.replace(Window.ID_ANDROID_CONTENT, fragment, ContentsFragment.class.getName());
    }

    transaction.commit();

    // commit() is asynchronous, so the field points to the new fragment before its views exist.
    this.contentsFragment = fragment;
  }
}
