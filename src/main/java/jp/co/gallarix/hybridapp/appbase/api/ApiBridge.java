/*
 * Connects page JavaScript in a WebView to native API executors that ApiManager keeps by session
 * ID and instance ID. The page calls startSession, which issues a new random ID, clears the
 * current one and runs the page's init function with device and app data. While no session ID is
 * set, or an executor or permission is missing, initApi and invokeApi requests wait in
 * instanceInfos and invokeQueue. flushPending later creates those executors and runs the waiting
 * calls, asking for any missing Android permissions first. Results, errors and events go back as
 * JavaScript strings posted to the WebView through evaluateJs, using the function names stored per
 * session in functionNamesBySession.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArraySet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ApplicationPreferences;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptから呼び出されるAPIブリッジクラス
 */
public final class ApiBridge {

    /**
     * 引数付きコールバック
     *
     * @param <T> 結果の型
     */
    public interface CallbackResult<T> {
        /**
         * Receives the value of a finished operation, with T set by whoever supplies the callback.
         */
        void onResult(T data);
    }

    /**
     * JavaScript実行の可否
     */
    public boolean enabled;

    /**
     * 親となるフラグメント
     */
    public final ContentsFragment contentsFragment;

    /**
     * コンテンツを表示しているWebView
     */
    public final WebView webView;

    /**
     * 現在表示中のURL
     */
    public String currentUrl;

    /** セッションID */
    public String sessionId;
    /** 終了済かどうか */
    public boolean closed = false;
    /** 一時保留された終了URL */
    public String pendingClosedUrl = null;

    /**
     * The page's title and URL, posted by the WebView client when a page is committed; the
     * toolbars observe them.
     */
    public final MutableLiveData<String> titleLiveData = new MutableLiveData<>();

    /**
     * LiveData keeps only the latest value for observers; setValue must be called on the main
     * thread, while postValue may be called from other threads.
     */
    public final MutableLiveData<String> urlLiveData = new MutableLiveData<>();

    /** セッションIDに対応したイベントディスパッチャへ渡す関数名 */
    public final Map<String, FunctionNames> functionNamesBySession;

    /** セッションID毎のURL */
    public final Map<String, String> sessionUrls;
    /** 生成待ちのインスタンス情報 */
    public static class InstanceInfo {
        /**
         * The session the instance was asked for; flushPending passes it to getOrCreateExecutor
         * without comparing it to the bridge's current sessionId.
         */
        public final String sessionId;
        public final String className;
        /**
         * Compared with executor.bridgeKey when calls waiting for a newly created executor are
         * picked out of invokeQueue.
         */
        public final String instanceId;
        public InstanceInfo(String sessionId, String className, String instanceId, JSONArray args) {
            this.sessionId = sessionId;
            this.className = className;
            this.instanceId = instanceId;
        }
    }
    /**
     * Instances waiting for a session ID; flushPending drains them, and releaseResources drops them
     * without creating anything.
     */
    public final List<InstanceInfo> instanceInfos;
    /** 実行待ちのAPI呼び出し情報 */
    public static class InvokeInfo {
        public final String sessionId;
        public final String instanceId;
        public final String methodName;
        public final String transactionId;
        /**
         * Raw value from options.opt("args"), so it may be a JSONObject, a JSONArray, a wrapped
         * primitive, JSONObject.NULL, or null when the key is absent.
         */
        public final Object args;
        public InvokeInfo(String sessionId, String instanceId, String methodName, String transactionId, Object args) {
            this.sessionId = sessionId;
            this.instanceId = instanceId;
            this.methodName = methodName;
            this.transactionId = transactionId;
            this.args = args;
        }
    }
    /**
     * Calls waiting for their executor or for permissions; entries leave when initApi or
     * flushPending runs them, or all at once in releaseResources.
     */
    public final List<InvokeInfo> invokeQueue;

    /** セッションID毎に保持する関数名 */
    public static class FunctionNames {
        public final String resultFunction;
        public final String errorFunction;
        public final String callFunction;
        public final String eventFunction;

        /**
         * Names of global window functions the page passed to startSession; each is quoted with
         * JSONObject.quote and called as window[name], so any string works as a name.
         */
        public FunctionNames(String resultFunction, String errorFunction, String callFunction, String eventFunction) {
            this.resultFunction = resultFunction;
            this.errorFunction = errorFunction;
            this.callFunction = callFunction;
            this.eventFunction = eventFunction;
        }
    }

    /**
     * コンストラクタ
     * @param contentsFragment コンテンツを表示しているフラグメント
     * @param webView コンテンツを表示しているWebView
     */
    public ApiBridge(ContentsFragment contentsFragment, WebView webView) {
        // インスタンス保持
        this.contentsFragment = contentsFragment;
        // The collections are Collections.synchronized wrappers: single get, put, add and remove
        // calls are atomic, but iterating still needs a synchronized block on the collection
        // itself, which the methods below use.
        this.webView = webView;
        // JavaScript実行を有効化
        this.enabled = true;

        // セッションID毎の関数名を保持するマップ
        this.functionNamesBySession = Collections.synchronizedMap(new HashMap<>());
        // セッションID毎の現在のURL
        this.sessionUrls = Collections.synchronizedMap(new HashMap<>());
        // 作成待ちのインスタンス情報
        this.instanceInfos = Collections.synchronizedList(new ArrayList<>());
        // 実行待ちのメソッド情報
        this.invokeQueue = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * 表示中URLを更新し、履歴に残っていないURLのセッションのAPIを破棄します。
     *
     * @param webView コンテンツを表示しているWebView
     * @param url 表示中のURL
     */
    public final void pruneInstances(WebView webView, String url) {
        // The URL is stored with localhost stripped, so it compares equal with the stripped
        // history URLs and sessionUrls values; startSession reads currentUrl to choose the bar
        // rules.
        ContentsManager contentsManager = ContentsManager.getInstance();
        currentUrl = contentsManager.stripLocalhost(url);

        // 履歴に残っていないURLのセッションを探す
        WebBackForwardList bfl = webView.copyBackForwardList();
        // Without a history list, currentUrl is still updated but no session is dropped.
        if (null == bfl) {
            return;
        }

        final List<String> urls = new ArrayList<>();
        int size = bfl.getSize();
        bfl.getCurrentIndex();
        // Every history entry counts, forward entries as well as back ones. Example: history [a,
        // b, c] with b current keeps sessions mapped to a, b or c and destroys one mapped to d.
        for (int i = 0; i < size; i++) {
            String itemUrl = contentsManager.stripLocalhost(bfl.getItemAtIndex(i).getUrl());
            // Entries whose stripped URL is null are skipped and cannot keep a session alive.
            if (null == itemUrl) {
                continue;
            }
            urls.add(itemUrl);
        }
        synchronized (sessionUrls) {
            // Matches are collected first and removed afterwards, because removing from
            // sessionUrls while iterating its entry set would throw
            // ConcurrentModificationException.
            List<String> sessionIds = new ArrayList<>();
            for (Map.Entry<String, String> info : sessionUrls.entrySet()) {
                // セッションIDを探す
                if (urls.contains(info.getValue())) {
                    continue;
                }
                sessionIds.add(info.getKey());
            }
            // Each stale session's executors are destroyed through ApiManager before its URL
            // mapping is removed; queued entries for that session in instanceInfos and invokeQueue
            // stay as they are.
            for (String sessionId : sessionIds) {
                // インスタンスを破棄
                ApiManager.InstanceHolder.INSTANCE.destroyExecutors(sessionId);

                // セッションIDと遷移先の削除
                sessionUrls.remove(sessionId);
            }
        }
    }

    /**
     * コンテンツ一時停止
     * <p>
     * 生成済の全APIオブジェクトを一時停止し、pauseイベントを通知します。
     * </p>
     */
    public final void pauseApis() {
        // 実行中のAPIを一時停止
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        // Holds the monitor of ApiManager's executors map while walking every session's executors,
        // as resumeApis and pauseSession do.
        synchronized (manager.executors) {
            for (Map<String, ApiExecutor> executors : manager.executors.values()) {
                for (ApiExecutor executor : executors.values()) {
                    // onPause reaches the executors of every session, but the pause event that
                    // follows goes only to the current session's event function, and to none while
                    // sessionId is null.
                    executor.onPause();
                }
            }
        }

        // イベント通知
        dispatchEvent("pause", null);
    }

    /**
     * コンテンツ継続実行
     * <p>
     * 生成済の全APIオブジェクトを再開し、resumeイベントを通知します。
     * </p>
     */
    public final void resumeApis() {
        // 実行中のAPIを再開
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            for (Map<String, ApiExecutor> executors : manager.executors.values()) {
                for (ApiExecutor executor : executors.values()) {
                    // Mirrors pauseApis: onResume for all sessions, then a resume event for the
                    // current session only.
                    executor.onResume();
                }
            }
        }

        // イベント通知
        dispatchEvent("resume", null);
    }

    /**
     * コンテンツからインスタンス生成
     * <p>
     * セッションIDが決定していればインスタンスを生成し、
     * そのインスタンスに対する実行待ちのメソッドを実行します。<br>
     * それ以外の場合は生成待ちとして保存します。
     * </p>
     *
     * @param args 生成引数<br>
     */
    @JavascriptInterface
    public void initApi(String args) {
        if (null == args) {
            // 引数無ければ起動しない
            return;
        }

        Context context = contentsFragment.getContext();
        // With no Context (fragment not attached) the request is dropped, not queued.
        if (null == context) {
            return;
        }

        String sessionId, className, instanceId;
        JSONArray instanceArgs;
        // The payload must be a JSON object with string keys sessionId, className and instanceId
        // and an array under args; a missing key or malformed JSON drops the request without
        // logging.
        try {
            JSONObject options = new JSONObject(args);
            sessionId = options.getString("sessionId");
            className = options.getString("className");
            instanceId = options.getString("instanceId");
            instanceArgs = options.getJSONArray("args");
        } catch (JSONException e) {
            return;
        }

        // With no session decided yet, the request skips this block and goes to instanceInfos, so
        // flushPending can create it later.
        if (null != this.sessionId) {
            // セッションIDが決定している場合、判定する
            if (!this.sessionId.equals(sessionId)) {
                // A request for another session is dropped, not queued.
                return;
            }

            // インスタンス生成
            ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.getOrCreateExecutor(
                    context,
                    this,
                    sessionId,
                    className,
                    instanceId
            );
            // When creation returns null, control falls through and the request is queued in
            // instanceInfos for a later flushPending attempt.
            if (null != executor) {
                ArraySet<String> permissions = new ArraySet<>();
                synchronized (invokeQueue) {
                    // 必要となるアプリパーミッションを算出
                    for (InvokeInfo inv : invokeQueue) {
                        // This executor's getPermissions is asked about each queued method name,
                        // whatever instance the call targets.
                        String[] arr = executor.getPermissions(inv.methodName);
                        if (null == arr) {
                            // 公開メソッドではないので省略
                            continue;
                        }
                        if (hasPermissions(arr)) {
                            // 所持済みは省略
                            continue;
                        }
                        // 非所持はリストに登録
                        permissions.addAll(Arrays.asList(arr));
                    }
                    // When a permission is missing, a request is made and this branch does not
                    // return, so the instance is also added to instanceInfos below.
                    if (!permissions.isEmpty()) {
                        // アプリパーミッションのリクエスト
                        String[] permissions2 = new String[permissions.size()];
                        permissions.toArray(permissions2);
                        requestPermissions(permissions2, new CallbackAdapter(1, this));
                    } else {
                        // 未所持が無ければ実行待ちを実行
                        for (Iterator<InvokeInfo> iterator = invokeQueue.iterator(); iterator.hasNext();) {
                            InvokeInfo inv = iterator.next();
                            // Only calls addressed to this executor's bridgeKey run here; calls
                            // for other instances stay queued.
                            if (!inv.instanceId.equals(executor.bridgeKey)) {
                                // 新規追加したインスタンスのメソッドのみ
                                continue;
                            }
                            executor.invokeMethod(inv.methodName, inv.transactionId, inv.args);
                            // リストから削除
                            iterator.remove();
                        }
                        // Returning skips the append to instanceInfos, because the executor
                        // already exists.
                        return;
                    }
                }
            }
        }

        // 生成待ちに追加
        synchronized (instanceInfos) {
            instanceInfos.add(new InstanceInfo(sessionId, className, instanceId, instanceArgs));
        }
    }

    /**
     * コンテンツからメソッド呼び出し
     * <p>
     * 既にインスタンス化されたオブジェクトのメソッドを呼び出します。<br>
     * インスタンスがまだ無い場合や、アプリパーミッションが不足している場合は
     * 呼び出し待ちとして保存します。
     * </p>
     *
     * @param args 呼び出し用引数<br>
     */
    @JavascriptInterface
    public void invokeApi(String args) {
        if (null == args) {
            // 引数無ければ起動しない
            return;
        }

        String sessionId, instanceId, methodName, transactionId;
        Object methodArgs;
        // The keys sessionId, instanceId, methodName and transactionId are required; unlike
        // initApi, a parse failure is logged under the tag HybridApp_ApiBridge before the call is
        // dropped.
        try {
            JSONObject options = new JSONObject(args);
            sessionId = options.getString("sessionId");
            instanceId = options.getString("instanceId");
            methodName = options.getString("methodName");
            transactionId = options.getString("transactionId");

            // args is optional: opt returns null when the key is absent instead of throwing.
            methodArgs = options.opt("args");
        } catch (JSONException e) {
            Log.e("HybridApp_ApiBridge", e.toString());
            return;
        }

        if (null != this.sessionId) {
            if (!this.sessionId.equals(sessionId)) {
                // A call for another session is dropped, not queued.
                return;
            }

            // インスタンス取得
            ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.getExecutor(sessionId, instanceId);
            // A missing executor means the call waits in invokeQueue until initApi or flushPending
            // creates it.
            if (null != executor) {
                // パーミッションチェック
                String[] permissions = executor.getPermissions(methodName);
                // A null permission list counts as needing nothing, so the method runs at once;
                // hasPermissions returns false without a Context, which leads to a permission
                // request instead.
                if (null == permissions || hasPermissions(permissions)) {
                    // 未所持がなければメソッドを直接実行
                    executor.invokeMethod(methodName, transactionId, methodArgs);
                    return;
                }
                // アプリパーミッションのリクエスト
                requestPermissions(permissions, new CallbackAdapter(1, this));
            }
        }

        // Reached when no session is decided, when the executor is absent, or just after a
        // permission request; the call is kept for a later flush.
        synchronized (invokeQueue) {
            // 実行待ちに追加
            invokeQueue.add(new InvokeInfo(sessionId, instanceId, methodName, transactionId, methodArgs));
        }
    }

    /**
     * 保留中の処理の実行
     * <p>
     * 生成待ちのインスタンスを生成し、実行待ちのメソッドを実行します。<br>
     * checkPermissions が true の場合は不足しているアプリパーミッションを算出し、
     * 不足があれば実行せずにパーミッションをリクエストします。
     * </p>
     *
     * @param checkPermissions アプリパーミッションを検査する場合は true
     */
    public final void flushPending(boolean checkPermissions) {
        Context context = contentsFragment.getContext();
        if (null == context) {
            // コンテキストが無いなら実行できない
            return;
        }

        // One set gathers missing permissions across both phases, so at most one request is made
        // at the end. Once the set is non-empty, later instances are still created but none of
        // their queued calls run in this pass.
        ArraySet<String> permissions = new ArraySet<>();

        // 生成待ちの処理
        synchronized (instanceInfos) {
            // An entry is removed once its executor exists, so a later flush does not create it
            // again after its session has been dropped.
            for (Iterator<InstanceInfo> pending = instanceInfos.iterator(); pending.hasNext();) {
                InstanceInfo inf = pending.next();
                // インスタンス生成
                ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.getOrCreateExecutor(
                        context,
                        this,
                        inf.sessionId,
                        inf.className,
                        inf.instanceId
                );
                // A failed creation keeps the entry in instanceInfos, so the next flush tries
                // again.
                if (null == executor) {
                    continue;
                }
                pending.remove();

                // 目的のインスタンスが生成できた
                synchronized (invokeQueue) {
                    // With checkPermissions false the set stays empty, so queued calls run without
                    // any permission check.
                    if (checkPermissions) {
                        // 必要となるアプリパーミッションを算出
                        for (InvokeInfo inv : invokeQueue) {
                            String[] arr = executor.getPermissions(inv.methodName);
                            if (null == arr) {
                                // 公開メソッドではないので省略
                                continue;
                            }
                            if (hasPermissions(arr)) {
                                // 所持済みは省略
                                continue;
                            }
                            // 非所持はリストに登録
                            permissions.addAll(Arrays.asList(arr));
                        }
                    }
                    // Calls for this executor run only while nothing is missing, including
                    // permissions found for earlier instances in this same pass.
                    if (permissions.isEmpty()) {
                        // 実行待ちのメソッドを実行
                        for (Iterator<InvokeInfo> iterator = invokeQueue.iterator(); iterator.hasNext();) {
                            InvokeInfo inv = iterator.next();
                            if (!inv.instanceId.equals(executor.bridgeKey)) {
                                // 新規追加したインスタンスのメソッドのみ
                                continue;
                            }
                            executor.invokeMethod(inv.methodName, inv.transactionId, inv.args);
                            // リストから削除
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // 実行待ちの処理
        synchronized (invokeQueue) {
            // This phase covers calls whose executors already existed before this flush, looking
            // each one up by its own session and instance ID.
            if (checkPermissions) {
                // 必要となるアプリパーミッションを算出
                for (InvokeInfo inv : invokeQueue) {
                    ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.getExecutor(inv.sessionId, inv.instanceId);
                    // A call with no executor yet stays queued and adds no permissions.
                    if (null == executor) {
                        continue;
                    }
                    String[] arr = executor.getPermissions(inv.methodName);
                    if (null == arr) {
                        // 公開メソッドではないので省略
                        continue;
                    }
                    if (hasPermissions(arr)) {
                        // 所持済みは省略
                        continue;
                    }
                    // 非所持はリストに登録
                    permissions.addAll(Arrays.asList(arr));
                }
            }
            // Runs every queued call that has an executor, across all sessions, not only the
            // current one.
            if (permissions.isEmpty()) {
                // 実行待ちのメソッドを実行
                for (Iterator<InvokeInfo> iterator = invokeQueue.iterator(); iterator.hasNext();) {
                    InvokeInfo inv = iterator.next();
                    ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.getExecutor(inv.sessionId, inv.instanceId);
                    if (null == executor) {
                        continue;
                    }
                    executor.invokeMethod(inv.methodName, inv.transactionId, inv.args);
                    // リストから削除
                    iterator.remove();
                }
            }
        }

        // アプリパーミッションのリクエスト
        if (!permissions.isEmpty()) {
            // Example: queued calls missing permissions A, then B, then A again produce one
            // request for {A, B}, because ArraySet keeps no duplicates.
            String[] permissions2 = new String[permissions.size()];
            permissions.toArray(permissions2);
            requestPermissions(permissions2, new CallbackAdapter(1, this));
        }
    }

    /**
     * パーミッション有無チェック
     * <p>
     * 指定されたパーミッションに対する所持状況をチェックします。<br>
     * </p>
     *
     * @param permissions アプリパーミッション文字列リスト
     * @return 指定されたパーミッション全てに対して実行が許可されている場合は true、
     *         Contextが得られなかった場合は false
     */
    public final boolean hasPermissions(String[] permissions) {
        Context context = contentsFragment.getContext();
        // Without a Context the answer is false, which makes callers request the permissions.
        if (null == context) return false;

        // An empty array returns true. The loop stops at the first permission not granted: for
        // [granted, denied, granted] it returns false after the second check.
        boolean hasPermission = true;
        for (String permission : permissions) {
            hasPermission = hasPermission && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                break;
            }
        }
        return hasPermission;
    }

    /**
     * アプリパーミッションリクエスト
     * <p>
     * 指定されたパーミッションに対して、UIスレッドで実行の許可を求めます。<br>
     * </p>
     *
     * @param permissions アプリパーミッション文字列リスト
     */
    public final void requestPermissions(String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        // CallbackAdapter is created with 1 by every caller in this class.
        Activity activity = contentsFragment.getActivity();
        if (activity != null) {
            // The permission request runs on the UI thread, because
            // JavascriptInterface methods are called on a WebView background thread; without an
            // Activity, the request is dropped without notice.
            activity.runOnUiThread(() -> ContentsFragment.launchPermissionRequest(contentsFragment, permissions, handler));
        }
    }

    /**
     * セッション一時停止
     * <p>
     * 指定セッションのAPIを一時停止し、保留中の処理を破棄します。<br>
     * </p>
     *
     * @param sessionId 一時停止するセッションID
     */
    @JavascriptInterface
    public void pauseSession(String sessionId) {
        if (null == sessionId) {
            // 引数無ければ何もしない
            return;
        }

        // 対象セッションのAPIを一時停止
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            // Only the named session's executors get onSessionPause, but releaseResources then
            // empties both queues for all sessions.
            Map<String, ApiExecutor> executors = manager.executors.get(sessionId);
            if (executors != null) {
                for (ApiExecutor executor : executors.values()) {
                    executor.onSessionPause();
                }
            }
        }
        releaseResources();
    }

    /**
     * セッション再開
     * <p>
     * セッションIDが決定していて、指定と異なる場合にセッションIDを切り替えます。<br>
     * </p>
     *
     * @param sessionId 再開するセッションID
     */
    @JavascriptInterface
    public void resumeSession(String sessionId) {
        if (null == sessionId) {
            // 引数無ければ何もしない
            return;
        }

        // Because of this check, resumeSession cannot set the first session ID; it only switches
        // from one existing ID to another.
        if (null == this.sessionId) {
            // セッションが決定していなければ何もしない
            return;
        }
        if (this.sessionId.equals(sessionId)) {
            // 同じセッションならば再開は不要
            return;
        }

        // セッションIDを決定
        this.sessionId = sessionId;

        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            Map<String, ApiExecutor> executors = manager.executors.get(sessionId);
            if (executors != null) {
                for (ApiExecutor executor : executors.values()) {
                    // 再開時に個別に行う処理は無い
                }
            }
        }
    }

    /**
     * セッション開始
     * <p>
     * 新しいセッションIDを発行し、端末情報を添えて開始関数を呼び出します。<br>
     * </p>
     *
     * @param args セッション開始用のJSON文字列
     */
    @JavascriptInterface
    public void startSession(String args) {
        if (null == args) {
            // 引数無ければ何もしない
            return;
        }

        Context context = contentsFragment.getContext();
        if (null == context) {
            return;
        }

        String initFunction, resultFunction, errorFunction, callFunction, eventFunction;
        String version;
        int state;

        try {
            JSONObject options = new JSONObject(args);
            // The keys v (string), p (int) and f (array) are required; v and p are passed on
            // unchanged to BridgeInitCallback.
            version = options.getString("v");
            state = options.getInt("p");
            // 呼び出し関数名
            JSONArray names = options.getJSONArray("f");
            // At least five names are needed, in the order init, result, error, call, event; any
            // extra entries are ignored.
            if (5 > names.length()) {
                // 数が合わない
                return;
            }
            // The five names are read by position, so the page must list them in the order init,
            // result, error, call, event.
            initFunction   = names.getString(0);
            resultFunction = names.getString(1);
            errorFunction  = names.getString(2);
            callFunction   = names.getString(3);
            eventFunction  = names.getString(4);
        } catch (JSONException e) {
            return;
        }

        // セッションID発行
        String sessionId = java.util.UUID.randomUUID().toString().replace("-", "");
        // A random UUID with its dashes removed, giving 32 lowercase hexadecimal characters.
        sessionId = sessionId.toLowerCase();

        // システムから取得する情報を取得
        HashMap<String, Object> data = new HashMap<>();
        // プラットフォームの名前
        data.put("platformName", "Android");
        // プラットフォームのバージョン
        data.put("platformVersion", Build.VERSION.RELEASE);
        // デバイス名
        data.put("deviceName", Build.MODEL);
        // UUID
        data.put("uuid", ApplicationPreferences.getInstance().getUuid(context));
        // ベースのバージョン
        data.put("baseVersion", "0.14.0");

        // コンテンツバージョン
        data.put("contentsVersion", ContentsManager.getInstance().currentVersion);

        // パッケージ情報取得
        try {
            // If the package lookup fails, appVersionString and appVersionCode are left out, but
            // appIdentifier is already stored.
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            data.put("appIdentifier", packageName);
            PackageManager packageManager = appContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            data.put("appVersionString", packageInfo.versionName);
            // API 28 and later report the long version code; older releases report the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                data.put("appVersionCode", packageInfo.getLongVersionCode());
            } else {
                data.put("appVersionCode", packageInfo.versionCode);
            }
        }
        catch (PackageManager.NameNotFoundException ignored) {}

        // Android WebViewパッケージ情報の取得
        PackageInfo webViewPackageInfo;
        // API 26 and later use the public getCurrentWebViewPackage; older releases try reflection
        // on WebViewFactory, and any reflection failure leaves the value null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webViewPackageInfo = WebView.getCurrentWebViewPackage();
        } else {
            webViewPackageInfo = null;
            try {
                webViewPackageInfo = (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        }
        if (webViewPackageInfo == null) {
            try {
                String currentWebViewPackage = null;
                // This fallback also runs on newer releases when the first lookup returned null;
                // API 23 and below ask WebViewFactory, later ones WebViewUpdateService. Any
                // failure just leaves webViewVersion out of the data.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // Android 6.0 (API 23)以前
                    // android.webkit.WebViewFactory#getWebViewPackageNameメソッドを直接呼び出して取得します。
                    Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                    Method getWebViewPackageName = webViewFactoryClass.getMethod("getWebViewPackageName");
                    currentWebViewPackage = (String) getWebViewPackageName.invoke(null);
                } else {
                    // Android 7.0 (API 24)以降
                    // android.webkit.WebViewUpdateService#getCurrentWebViewPackageNameメソッドを直接呼び出して取得します。
                    Class<?> webViewUpdateServiceClass = Class.forName("android.webkit.WebViewUpdateService");
                    Method getCurrentWebViewPackageName = webViewUpdateServiceClass.getMethod("getCurrentWebViewPackageName");
                    currentWebViewPackage = (String) getCurrentWebViewPackageName.invoke(null);
                }
                if (currentWebViewPackage != null) {
                    // 取得したWebViewパッケージ名をもとにバージョン情報を取得します。
                    webViewPackageInfo = context.getPackageManager().getPackageInfo(currentWebViewPackage, 0);
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
                     | PackageManager.NameNotFoundException ignored) {
            }
        }
        if (webViewPackageInfo != null) {
            data.put("webViewVersion", webViewPackageInfo.versionName);
        }

        ContentsManager contentsManager = ContentsManager.getInstance();
        // Rules are chosen by currentUrl as last set by pruneInstances; each bar's height is only
        // reported when that bar is shown and overlays the content.
        ContentsConfig.StatusBarRule statusBar = contentsManager.getStatusBarRule(currentUrl);
        ContentsConfig.NavigationBarRule navigationBar = contentsManager.getNavigationBarRule(currentUrl);
        // Requires the fragment's context to be a BaseActivity; any other context throws
        // ClassCastException here.
        BaseActivity activity = (BaseActivity) context;

        // ステータスバー高さ
        if (ContentsConfig.StatusBarStyle.NONE != statusBar.style &&
                statusBar.overlay) {
            data.put("statusBarHeight", activity.topInset);
        }

        // ナビゲーションバー高さ
        if (ContentsConfig.NavigationBarStyle.NONE != navigationBar.style &&
                navigationBar.overlay) {
            data.put("navigationBarHeight", activity.bottomInset);
        }

        // セッションIDを未決定にする
        this.sessionId = null;

        // 配送関数作成
        String functionMain = String.format(
                "window[%1$s] && window[%1$s](%2$s, %3$s)",
                JSONObject.quote(initFunction),
                JSONObject.quote(sessionId),
                JSONUtilities.toJsonString(data)
        );
        // Example: init name "init" and ID "abc" give window["init"] && window["init"]("abc",
        // {...}), which calls nothing if the page defines no such function. With sessionId cleared
        // just before, events and errors are not sent and API requests are queued until a session
        // ID is set again.
        evaluateJs(
                functionMain,
                new BridgeInitCallback(
                        this,
                        initFunction,
                        resultFunction,
                        errorFunction,
                        callFunction,
                        eventFunction,
                        sessionId,
                        version,
                        state));
    }

    /**
     * 保留中の生成待ち・実行待ちを破棄します。
     */
    public final void releaseResources() {
        // Drops pending work for every session; sessionUrls, functionNamesBySession and already
        // created executors are left as they are.
        synchronized (instanceInfos) {
            instanceInfos.clear();
        }
        synchronized (invokeQueue) {
            invokeQueue.clear();
        }
    }

    /**
     * セッションID毎の関数名を破棄します。
     */
    public final void clearCaches() {
        // Afterwards dispatchEvent and notifyError find no names and send nothing until names are
        // stored again.
        synchronized (functionNamesBySession) {
            functionNamesBySession.clear();
        }
    }

    /**
     * イベント通知
     *
     * @param event 送るイベント名
     * @param data  送るデータ
     */
    public final void dispatchEvent(String event, HashMap data) {
        // 空なら不完全なので呼び出さない
        if (null == sessionId) {
            return;
        }

        // セッション向けの関数取得
        FunctionNames names = functionNamesBySession.get(sessionId);
        // With no names stored for the session, the event is dropped.
        if (null == names) {
            return;
        }

        String functionMain;
        // Example: event "pause" with no data gives window["ev"] && window["ev"]("abc", "pause");
        // with data, the JSON object is added as a fourth argument.
        if (null != data) {
            // 配送関数作成
            functionMain = String.format(
                    "window[%1$s] && window[%1$s](%2$s, %3$s, %4$s);",
                    JSONObject.quote(names.eventFunction),
                    JSONObject.quote(sessionId),
                    JSONObject.quote(event),
                    JSONUtilities.toJsonString(data)
            );
        } else {
            functionMain = String.format(
                    "window[%1$s] && window[%1$s](%2$s, %3$s);",
                    JSONObject.quote(names.eventFunction),
                    JSONObject.quote(sessionId),
                    JSONObject.quote(event)
            );
        }
        evaluateJs(functionMain, null);
    }

    /**
     * エラー通知
     *
     * @param executor エラーを起こしたAPI
     * @param transactionId エラーを起こした呼び出し
     * @param error エラー情報(nullも可能)
     */
    public final void notifyError(ApiExecutor executor, String transactionId, ApiError error) {
        // 空なら不完全なので呼び出さない
        if (null == sessionId) {
            return;
        }

        // セッション向けの関数取得
        FunctionNames names = functionNamesBySession.get(sessionId);
        if (null == names) {
            return;
        }

        String functionMain;
        // The call is left open after the transaction ID so that an error object can be added as a
        // fourth argument before the closing ");".
        StringBuilder sb = new StringBuilder(String.format(
                "window[%1$s] && window[%1$s](%2$s, %3$s, %4$s",
                JSONObject.quote(names.errorFunction),
                JSONObject.quote(sessionId),
                JSONObject.quote(executor.bridgeKey),
                JSONObject.quote(transactionId)
        ));
        // エラーは無い場合がある
        if (null != error) {
            // The error object always has code and has message only when it is non-null, for
            // example window["err"]("abc", key, tx, {"code":…,"message":…}).
            HashMap<String, Object> data = new HashMap<>();
            data.put("code", error.code);
            if (null != error.message) {
                data.put("message", error.message);
            }
            sb.append(String.format(
                    ", %s",
                    JSONUtilities.toJsonString(data)
            ));
        }
        sb.append(");");
        functionMain = sb.toString();

        evaluateJs(functionMain, null);
    }

    /**
     * WebViewClosed通知
     *
     * @param url 終了するコンテンツのURL
     */
    public final void notifyWebViewClosed(String url) {
        // A null URL sends the event with no data argument at all, rather than an object holding a
        // null url.
        HashMap<String, Object> data = null;
        if (null != url) {
            data = new HashMap<>();
            data.put("url", url);
        }
        // イベント通知
        dispatchEvent("webviewclosed", data);
    }

    /**
     * OrientationChanged通知
     *
     * @param isPortrait 縦向き中の場合はtrue 横向き時はfalse
     */
    public final void onOrientationChanged(boolean isPortrait) {
        // The data holds a single key whose value is "portrait" or "landscape".
        HashMap<String, Object> data = new HashMap<>();
        data.put("orientation", isPortrait ? "portrait" : "landscape");

        // イベント通知
        dispatchEvent("orientationchanged", data);
    }

    /**
     * JavaScript実行
     * <p>
     * 有効な場合のみ、WebViewへ実行処理を投稿します。
     * </p>
     *
     * @param javascript 実行するJavaScript
     * @param callback   コールバック(nullも可能)
     */
    public final void evaluateJs(String javascript, ValueCallback<String> callback) {
        // While enabled is false, the script is dropped and the callback is not invoked from here.
        // Otherwise the script is wrapped in an ApiRunnable and posted to the WebView, so it runs
        // on the UI thread whichever thread called this method.
        if (enabled) {
            // 呼び出し
            ApiRunnable runnable = new ApiRunnable(
                    this,
                    javascript,
                    callback,
                    0);
            webView.post(runnable);
        }
    }

}
