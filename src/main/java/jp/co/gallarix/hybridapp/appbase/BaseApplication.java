/*
 * Sets up process-wide singletons at startup and tears them down at termination. The static block
 * loads a native library and registers an ApiClassSpec per bridge API name before any instance
 * exists. onCreate then configures ContentsManager from preferences and the theme, creates each
 * enabled registered plugin through its no-argument constructor and attaches it, and runs each
 * spec's onCreate hook. It also observes ProcessLifecycleOwner and counts starts and stops, so
 * registered ApplicationLifecycleListeners hear when the process enters the foreground and leaves
 * it. onTerminate reverses this setup.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.components.AppServiceHandler;
import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * アプリケーション の基底クラス.
 * <p>
 * ホスト アプリケーションでは このクラスを拡張することで、プラグインや API のインスタンス生成・破棄を行うことが可能となります。
 * <p>
 * アプリケーションレベルのライフサイクル管理の共有を行います。
 */
public abstract class BaseApplication extends Application implements DefaultLifecycleObserver {

  /** プロセスの開始状態の数. */
  public final AtomicInteger startedActivityCount;

  /** アプリケーション ライフサイクル イベントに登録されたリスナ. */
  public final ArrayList<ApplicationLifecycleListener> lifecycleListeners;

  /**
   * アプリケーション の状態.
   */
  public enum AppState {
    LAUNCHING,
    FOREGROUND_FIRST_TIME,
    FOREGROUND,
    BACKGROUND;
  }

  /**
   * コンストラクタ.
   */
  public BaseApplication() {
    // The counter is atomic. The listener list is guarded by synchronizing on the list itself in
    // add, remove and both notification loops.
    this.startedActivityCount = new AtomicInteger();
    this.lifecycleListeners = new ArrayList<>();
  }

  @Override
  public final void onStart(@NonNull LifecycleOwner owner) {
    // Only the 0 to 1 transition notifies listeners. For example, a second onStart without a stop
    // raises the count to 2 and notifies no one. Listeners must not add or remove listeners from
    // inside the callback, because the list is iterated directly.
    if (1 == this.startedActivityCount.incrementAndGet()) {
      // NOTE:開始状態になった場合は、アプリケーションがフォアグランドになった
      synchronized (this.lifecycleListeners) {
        for (ApplicationLifecycleListener l : this.lifecycleListeners) {
          l.onApplicationCreate(this);
        }
      }

    }
  }

  @Override
  public final void onStop(@NonNull LifecycleOwner owner) {
    // Only the 1 to 0 transition calls onApplicationTerminate on each listener.
    if (this.startedActivityCount.decrementAndGet() == 0) {
      // NOTE:停止状態になった場合は、アプリケーションがバックグランドになった
      synchronized (this.lifecycleListeners) {
        for (ApplicationLifecycleListener l : this.lifecycleListeners) {
          l.onApplicationTerminate();
        }
      }
    }
  }

  /**
   * アプリケーションの ライフサイクル が生成状態に遷移した時に発行されるイベント.
   */
  @Override
  public final void onCreate() {
    super.onCreate();

    // NOTE:プロセスのライフサイクルを購読する.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    // NOTE:コンテンツ管理の初期化を行う.
    final ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
    // ContentsManager receives foreground and background callbacks as a lifecycle listener.
    addLifecycleListener(contentsManager);
    contentsManager.bundledDigest = "acd70481485addd1941c0f6c7f247e01ac61411e39bd56b6efc605158b3f0ff0";
    final SharedPreferences preferences = getSharedPreferences("contents_manager", MODE_PRIVATE);
    // A fixed digest is stored next to the current digest and version read from preferences. If
    // nothing has been saved, these are null and -1.
    contentsManager.currentDigest = preferences.getString("current_contents_digest", null);
    contentsManager.currentVersion = preferences.getInt("current_contents_version", -1);
    final TypedArray array = getTheme()
      .obtainStyledAttributes(jp.co.caldetor.app.via.R.style.AppTheme, new int[]{android.R.attr.statusBarColor});
    // If the theme has no statusBarColor, the default of 0 is used. The TypedArray is recycled
    // right after the read.
    contentsManager.defaultBarColor = array.getColor(0, 0);
    array.recycle();
    // The no-argument Handler binds to the Looper of the thread running onCreate, which is the
    // main thread.
    contentsManager.handler = new Handler();
    if (contentsManager.hasValidContents(this)) {
      contentsManager.setState(ContentsManager.ContentsState.READY);
    }

    // NOTE:プラグインマネージャの初期化を行う.
    final PluginManager pluginManager = PluginManager.getInstance();
    pluginManager.application = new WeakReference<>(this);
    synchronized (pluginManager.plugins) {
      for (Map.Entry<String, PluginClassSpec> entry : PluginManager.registry.entrySet()) {
        final PluginClassSpec value = entry.getValue();
        // Disabled specs and specs without a class are skipped. A reflection failure is swallowed,
        // so that plugin is simply absent from the map.
        if (value.disabled || value.pluginClass == null) {
          continue;
        }
        final String key = entry.getKey();
        final Class<? extends IPluginBase> pluginClass = value.pluginClass;
        IPluginBase plugin = null;
        try {
          plugin = pluginClass.getConstructor().newInstance();
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
        }
        if (plugin != null) {
          pluginManager.plugins.put(key, plugin);
        }
      }
      // attach runs only after every instance is in the map, all under the same lock.
      for (IPluginBase plugin : pluginManager.plugins.values()) {
        plugin.attach(this);
      }
    }

    // NOTE:API マネージャの初期化を行う.
    final ApiManager apiManager = ApiManager.getInstance();
    // The null check makes the spec onCreate hooks run only while no application is set.
    // onTerminate clears the reference again.
    if (apiManager.application == null) {
      apiManager.application = new WeakReference<>(this);
      for (ApiClassSpec spec : ApiManager.specs.values()) {
        final ApiClassSpec.OnApplicationCreate onCreate = spec.onCreate;
        if (onCreate != null) {
          onCreate.onCreate(this);
        }
      }
    }
  }

  /**
   * アプリケーションの ライフサイクル から 破棄状態に遷移した時に発行されるイベント.
   */
  @Override
  public final void onTerminate() {
    super.onTerminate();

    // NOTE:プロセスのライフサイクルの購読を解除する.
    ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

    // NOTE:ローカル コンテンツ サーバを停止し、コンテンツ管理のリスナを解除する
    final ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
    // Stops the local contents server in the same way as the activity's extraction callbacks, then
    // unregisters the manager.
    contentsManager.handler.removeCallbacks(contentsManager.stopServerTask);
    final LocalContentsServer server = contentsManager.server;
    if (server != null) {
      if (server.isListening()) {
        contentsManager.server.stopListening();
      }
      contentsManager.server = null;
      contentsManager.port = 0;
    }
    removeLifecycleListener(contentsManager);

    // NOTE:プラグインマネージャの初期化されたプラグインを破棄する.
    final PluginManager pluginManager = PluginManager.getInstance();
    // Every plugin is detached before the map is cleared, under the same lock used during
    // creation.
    synchronized (pluginManager.plugins) {
      for (IPluginBase plugin : pluginManager.plugins.values()) {
        plugin.detach(this);
      }
      pluginManager.plugins.clear();
    }
    pluginManager.application = null;

    // NOTE:API マネージャの終了処理を行う.
    final ApiManager apiManager = ApiManager.getInstance();
    for (ApiClassSpec spec : ApiManager.specs.values()) {
      final ApiClassSpec.OnApplicationTerminate onTerminate = spec.onTerminate;
      if (onTerminate != null) {
        onTerminate.onTerminate();
      }
    }
    apiManager.application = null;
  }

  /**
   * プロセスの ライフサイクル が生成状態に遷移したイベント. 未実装.
   */
  @Override
  public final void onCreate(@NonNull LifecycleOwner owner) {
  }

  /**
   * プロセスの ライフサイクル が再開状態に遷移したイベント. 未実装.
   */
  @Override
  public final void onResume(@NonNull LifecycleOwner owner) {

  }

  /**
   * プロセスの ライフサイクル が休止状態に遷移したイベント. 未実装.
   */
  @Override
  public final void onPause(@NonNull LifecycleOwner owner) {

  }

  /**
   * プロセスの ライフサイクル が破棄状態に遷移したイベント. 未実装.
   */
  @Override
  public final void onDestroy(@NonNull LifecycleOwner owner) {

  }

  /**
   * リスナを登録する.
   *
   * @param listener 登録するリスナ
   */
  public final void addLifecycleListener(@NonNull ApplicationLifecycleListener listener) {
    synchronized (this.lifecycleListeners) {
      // ArrayList allows duplicates, so adding a listener twice notifies it twice. remove deletes
      // only the first occurrence.
      this.lifecycleListeners.add(listener);
    }
  }

  /**
   * 登録した リスナ を削除する.
   *
   * @param listener 削除するリスナ
   */
  public final void removeLifecycleListener(@NonNull ApplicationLifecycleListener listener) {
    synchronized (this.lifecycleListeners) {
      this.lifecycleListeners.remove(listener);
    }
  }

  static {
    // Runs when the class is initialised, before any instance exists. A missing library throws
    // UnsatisfiedLinkError at that point.
    System.loadLibrary("native_jni");

    // NOTE:API のインスタンスの生成・破棄のために参照するリスナを登録する
    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(
        jp.co.gallarix.hybridapp.appbase.api.application.Application.class, "application").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Console.class, "console").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Contents.class, "contents").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Device.class, "device").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Event.class, "event").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(FileSystem.class, "filesystem").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Globalization.class, "globalization").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Launcher.class, "launcher").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec.Builder builder = new ApiClassSpec.Builder(LocalNotification.class, "localnotification");
      // Only localnotification and localstorage set hooks on their builders, so the loops in
      // onCreate and onTerminate call hooks only for these two.
      builder.onCreate = new AppServiceHandler(19);
      final ApiClassSpec spec = builder.build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec.Builder builder = new ApiClassSpec.Builder(LocalStorage.class, "localstorage");
      builder.onCreate = new AppServiceHandler(20);
      builder.onTerminate = new AppServiceHandler(21);
      final ApiClassSpec spec = builder.build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Notification.class, "notification").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(Platform.class, "platform").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(
        jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class, "preferences").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(
        jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class, "utilities").build();
      ApiManager.registerSpec(spec);
    }

    {
      final ApiClassSpec spec = new ApiClassSpec.Builder(WebView.class, "webview").build();
      ApiManager.registerSpec(spec);
    }
  }
}
