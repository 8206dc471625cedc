/*
 * Adapts WebView's browser-chrome callbacks to the app. JavaScript alert, confirm and prompt
 * become AlertDialogs whose buttons answer through JsResultClickListener or JsPromptClickListener.
 * File choosers launch through apiBridge's contentsFragment. Geolocation and media capture
 * requests go to Android runtime permissions through apiBridge.requestPermissions. Console
 * messages are swallowed and no new windows are opened.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

class ContentsWebChromeClient extends WebChromeClient {

    /**
     * Supplies both the permission requests and the fragment that launches the file chooser.
     */
    public final ApiBridge apiBridge;
    public final Context context;

    @Override
    public void onCloseWindow(WebView window) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message handled, so the WebView does not log it itself.
        return true;
    }

    @Override
    public boolean onCreateWindow (WebView view, boolean dialog, boolean userGesture,
        Message resultMsg) {

        WebView.HitTestResult hitTestResult = view.getHitTestResult();
        if (null != hitTestResult
            && WebView.HitTestResult.SRC_ANCHOR_TYPE == hitTestResult.getType()) {

            String hitUrl = hitTestResult.getExtra();
            if (null != hitUrl) {
                Uri.parse(hitUrl);
            }
        }
        // The result is false on every path, so the WebView creates no new window for the request.
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true below tells the WebView that the dialog will answer result. The page
        // title is used as the dialog title, or "" when there is none.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = (null != view.getTitle()) ? view.getTitle() : "";
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
            .create().show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK and Cancel each get their own listener on the same result, with different codes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = (null != view.getTitle()) ? view.getTitle() : "";
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1))
            .create().show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
        final JsPromptResult result) {

        // Prefilled with defaultValue when given. JsPromptClickListener receives the EditText so
        // it can read the text at click time.
        final EditText editText = new EditText(context);
        if (null != defaultValue) {
            editText.setText(defaultValue);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = (null != view.getTitle()) ? view.getTitle() : "";
        builder.setTitle(title)
            .setView(editText)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsPromptClickListener(result, editText))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
            .create().show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams fileChooserParams) {

        // Only handled when the context is a BaseActivity. If no activity can take the chooser
        // intent, false lets the WebView treat the request as unhandled.
        if (context instanceof BaseActivity) {
            try {
                apiBridge.contentsFragment.launchActivityForResult(
                    fileChooserParams.createIntent(),
                    new WebPermissionAndChooserHandler(filePathCallback));
                return true;

            } catch (ActivityNotFoundException e) {
            }
        }
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
        final GeolocationPermissions.Callback callback) {

        // Either fine or coarse location already granted allows the origin at once; the last
        // argument false asks the WebView not to retain the decision.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION)
            || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                callback.invoke(origin, true, false);

        } else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
            Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.invoke(origin, false, false);

        } else {
            final String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION
            };
            apiBridge.requestPermissions(perms, new GeolocationPermissionHandler(origin, callback));
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Video capture maps to CAMERA and audio capture to RECORD_AUDIO, and other resources are
        // dropped. For example, [VIDEO, PROTECTED_MEDIA_ID] gives [CAMERA], and the array may end
        // up empty.
        ArrayList<String> destVs = new ArrayList<String>();
        String[] vs = request.getResources();
        for (String v : vs) {
            switch (v) {
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    destVs.add(Manifest.permission.CAMERA);
                    break;
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    destVs.add(Manifest.permission.RECORD_AUDIO);
                    break;
                default:
                    break;
            }
        }
        vs = new String[destVs.size()];
        destVs.toArray(vs);

        // The handler receives the original request, so it can answer the WebView once permissions
        // resolve.
        apiBridge.requestPermissions(vs, new WebPermissionAndChooserHandler(request));
    }

    public ContentsWebChromeClient(Context context, ApiBridge apiBridge) {
        this.context = context;
        this.apiBridge = apiBridge;
    }
}
