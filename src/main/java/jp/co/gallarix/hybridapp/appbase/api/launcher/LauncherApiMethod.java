/*
 * Runs one launcher API call per instance. The operation chosen at construction selects a branch
 * of invokeWithArgs, and the JSON args supply a URL, headers, toolbar options or an intent
 * description built by launcher.createIntent. Each branch either answers at once through
 * launcher.fireEvent or launcher.reportError with the callbackId, or posts an ApiRunnable to the
 * UI thread that carries the intent and the callback onward. Every branch that needs a context
 * casts launcher.context to Activity, and the default branch casts it to BaseActivity, so a
 * launcher built on any other context throws ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the launcher that owns the callbacks and an operation code fixed at construction, so one
 * instance always serves the same API name.
 */
public final class LauncherApiMethod implements ApiExecutor.ObjectArgsMethod {
    public final int operation;
    @NonNull
    public final Launcher launcher;

    public LauncherApiMethod(@NonNull Launcher launcher, int op) {
        operation = op;
        this.launcher = launcher;
    }

    @Override
    public final void invokeWithArgs(@NonNull String callbackId, @Nullable JSONObject args) {
        // Operation 0 probes whether a URL can be viewed, 1 opens it in another app, 2 starts an
        // intent built from args, 3 probes that intent, and any other value opens the URL in
        // WebViewActivity.
        switch (operation) {
            case 0: {
                String urlString;

                try {
                    // A missing url key or a JSON error reports code 1 and leaves the switch
                    // without probing.
                    urlString = JSONUtilities.getString("url", args).get();
                } catch(JSONException | NoSuchElementException e) {
                    launcher.reportError(1, callbackId);
                    break;
                }

                Uri uri = Uri.parse(urlString);
                if (uri != null) {
                    Context context = (Activity) launcher.context;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // resolveActivity only asks the package manager which activity would handle
                    // the VIEW intent; nothing is started here.
                    ComponentName name = intent.resolveActivity(context.getPackageManager());

                    // A null name and the com.android.fallback component both count as no handler,
                    // so the event carries false.
                    boolean success = (name != null && ! "{com.android.fallback/.Fallback}".equals(name.toShortString()));
                    launcher.fireEvent(callbackId, success);
                } else {
                    launcher.reportError(1, callbackId);
                }
                break;
            }

            case 1: {
                // The labelled block lets the success path and the no-activity path jump past the
                // shared reportError(1) below, which runs only when parsing throws or uri is null.
                break_of_switch: {
                    try {
                        String urlString = JSONUtilities.getString("url", args).get();
                        // Headers are optional; orNull yields null when the key is absent, and
                        // then no extra is added to the intent.
                        JSONObject headers = JSONUtilities.getObject(args, "headers").orNull();

                        Uri uri = Uri.parse(urlString);
                        if (uri != null) {
                            Bundle bundle = null;
                            if (headers != null) {
                                bundle = new Bundle();
                                // Header entries are copied into a Bundle so they can travel as an
                                // intent extra under the com.android.browser.headers key.
                                JSONUtilities.toBundle(bundle, headers);
                            }

                            final Activity activity = (Activity) launcher.context;
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            if (bundle != null) {
                                intent.putExtra("com.android.browser.headers", bundle);
                            }
                            try {
                                activity.startActivity(intent);
                                launcher.fireEvent(callbackId);
                            } catch (ActivityNotFoundException e) {
                                // When no activity handles the VIEW intent, code 1000 is reported
                                // instead of 1, and the labelled break still skips the generic
                                // error.
                                launcher.reportError(1000, callbackId);
                            }
                            break break_of_switch;
                        }
                    } catch (JSONException | NoSuchElementException e) {
                    }
                    launcher.reportError(1, callbackId);
                }
                break;
            }

            case 2: {
                // requestForResult
                final boolean requestForResult;
                try {
                    // requestForResult defaults to false when absent; a JSONException or
                    // NoSuchElementException while reading it reports code 1 before any intent is
                    // built.
                    requestForResult = JSONUtilities.getBoolean(args, "requestForResult", false).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportError(1, callbackId);
                    break;
                }

                // A null intent from createIntent reports code 1.
                Intent targetIntent = launcher.createIntent(args);
                if (targetIntent != null) {
                    // Starting the activity is posted to the UI thread; with requestForResult a
                    // StartActivityResultCallback receives the outcome later, otherwise the
                    // ApiRunnable gets only the callbackId.
                    Context context = launcher.context;
                    //  Activity を作って起動
                    if (requestForResult) {
                        ((Activity)context).runOnUiThread(new ApiRunnable(launcher, targetIntent, new StartActivityResultCallback(launcher, callbackId), 1));
                    } else {
                        ((Activity)context).runOnUiThread(new ApiRunnable(launcher, targetIntent, callbackId, 3));
                    }
                } else {
                    launcher.reportError(1, callbackId);
                }
                break;
            }

            case 3: {
                boolean enabled = false;

                Intent targetIntent = launcher.createIntent(args);
                if (targetIntent == null) {
                    launcher.reportError(1, callbackId);
                } else {
                    PackageManager packageManager = ((Activity) launcher.context).getPackageManager();
                    // An explicit component is checked with resolveActivityInfo, which looks up
                    // the named activity directly; an implicit intent goes through resolveActivity
                    // and excludes the fallback component the same way as operation 0.
                    if (targetIntent.getComponent() != null) {
                        ActivityInfo info = targetIntent.resolveActivityInfo(packageManager, 0);
                        enabled = (info != null);
                    } else {
                        ComponentName name = targetIntent.resolveActivity(packageManager);
                        enabled = (name != null && ! "{com.android.fallback/.Fallback}".equals(name.toShortString()));
                    }

                    launcher.fireEvent(callbackId, enabled);
                }

                break;
            }

            default: {
                String url;
                // top and bottom stay null unless args holds a toolBar object with those keys, and
                // a null side is skipped when options are parsed.
                JSONObject top = null, bottom = null;

                try {
                    url = JSONUtilities.getString("url", args).get();

                    JSONObject toolBarObj = JSONUtilities.getObject(args, "toolBar").orNull();

                    if (toolBarObj != null) {
                        top = JSONUtilities.getObject(toolBarObj, "top").orNull();
                        bottom = JSONUtilities.getObject(toolBarObj, "bottom").orNull();
                    }
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportError(1, callbackId);
                    break;
                } catch (IllegalArgumentException e) {
                    launcher.reportError(1, callbackId);
                    break;
                }

                final ContentsWebViewOption.Builder optionBuilder = new ContentsWebViewOption.Builder();
                Context anyContext = launcher.context;
                final BaseActivity activity = (BaseActivity)anyContext;

                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // The display's scaledDensity is read once and passed to both toolbar parses.
                float scaledDensity = metrics.scaledDensity;

                try {
                    if (top != null) {
                        // The final flag tells parseToolBarOptions whether the object describes
                        // the top bar (true) or the bottom bar (false); both write into the same
                        // optionBuilder.
                        Launcher.parseToolBarOptions(activity, optionBuilder, top, scaledDensity, true);
                    }
                    if (bottom != null) {
                        Launcher.parseToolBarOptions(activity, optionBuilder, bottom, scaledDensity, false);
                    }
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportError(1, callbackId);
                    break;
                }

                final Uri uri = Uri.parse(url);
                if (uri != null) {
                    // The in-app web view is refused with code 1003 when the current activity was
                    // itself launched in INTERNAL or LAUNCHER_API mode; any other launch mode
                    // proceeds.
                    if (!(activity.launchMode == BaseActivity.LaunchMode.INTERNAL || activity.launchMode == BaseActivity.LaunchMode.LAUNCHER_API)) {
                        // Builds an explicit intent to WebViewActivity with the
                        // action.VIEW_LAUNCHER action, the URL as data and the built
                        // ContentsWebViewOption under webview_options; a WebViewResultCallback
                        // receives what comes back.
                        final Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.setAction("action.VIEW_LAUNCHER");
                        intent.setData(uri);
                        intent.putExtra("webview_options", optionBuilder.build());

                        ((Activity)anyContext).runOnUiThread(new ApiRunnable(launcher, intent, new WebViewResultCallback(launcher, callbackId), 1));
                    } else {
                        launcher.reportError(1003, callbackId);
                    }
                } else {
                    launcher.reportError(1, callbackId);
                }
                break;
            }
        }
    }
}
