/*
 * Bridges the download, upload and unzip APIs to JavaScript. UtilitiesApiMethod starts a job and
 * stores its worker and callback id in these public fields, and the worker then calls back into
 * the listener methods here. Those methods turn progress into onDownloadProgress, onUploadProgress
 * and onUnzipProgress calls, and turn the end of a job into fireEvent or reportError on the stored
 * id. At most one job of each kind is recorded at a time, and each finish handler clears that
 * kind's fields after answering, which lets the next request of that kind start. Cancels answer
 * the job at once through the same finish handlers, whose identity checks then drop the worker's
 * later finish.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIカテゴリ Utilities モジュール
 *
 */
public final class Utilities extends ApiExecutor
        implements HttpDownloader.Listener, HttpUploader.Listener, ZipExtractorListener {
    /**
     * While non-null, a download is in progress and a new download request is refused with 1000;
     * onFinished compares its argument with this field by identity and sets it back to null.
     */
    public HttpDownloader downloader;
    /**
     * Same role as downloader for uploads; it is stored before the request body is written so that
     * stopUpload can reach the body file.
     */
    public HttpUploader uploader;
    /**
     * Set while an extraction is open or running; onUnzipFinished clears it, and a new unzip
     * request is refused with 1000 while it is set.
     */
    public ZipExtractor zipExtractor;
    /**
     * The callback ids are read by the finish handlers to answer the JavaScript caller, so each
     * must stay set until the matching onFinished or onUnzipFinished has used it.
     */
    public String downloadCallbackId;
    public String uploadCallbackId;
    public String unzipCallbackId;
    /**
     * Kept only to build the success result in onUnzipFinished, where they are reported as paths
     * converted by toContentsPath.
     */
    public File unzipSource;
    public File unzipDestination;
    /**
     * Each progress map is reused for every progress call of its kind instead of being allocated
     * per call; it is cleared only when a job starts, so keys set earlier in the same job stay in
     * later calls.
     */
    public final HashMap<String, Object> downloadProgressArgs = new HashMap<>();
    public final HashMap<String, Object> uploadProgressArgs = new HashMap<>();
    public final HashMap<String, Object> unzipProgressArgs = new HashMap<>();

    /**
     * ダウンロード処理のキャンセル.
     */
    public void stopDownload() {
        if (this.downloader != null) {
            // Shutting the executor down is the transfer's cancel signal. The cancel is answered
            // here on the download's own callback (onFinished also clears the fields), and the
            // transfer's own finish, which may come after a new download has started, is ignored
            // by onFinished.
            ExecutorService executor = this.downloader.executor;
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            this.onFinished(this.downloader, HttpDownloader.ResultCode.CANCELLED);
        }
    }

    /**
     * アップロード処理のキャンセル.
     */
    public void stopUpload() {
        if (this.uploader != null) {
            ExecutorService executor = this.uploader.executor;
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            // 送信用の一時ファイルを削除
            File bodyFile = this.uploader.bodyFile;
            if (bodyFile != null) {
                // The delete runs before onFinished, which drops the uploader reference, so after
                // that call the body file could no longer be reached.
                bodyFile.delete();
                this.uploader.bodyFile = null;
            }
            // As for downloads, the cancel is answered here and the late finish is ignored.
            this.onFinished(this.uploader, HttpUploader.ResultCode.CANCELLED);
        }
    }

    @Override
    public void onStart(HttpUploader uploader) {
        // A new upload starts from an empty map, so a length left from the previous upload is not
        // reported before the first onProgress sets it.
        this.uploadProgressArgs.clear();
        this.uploadProgressArgs.put("destination", uploader.url.toString());
        this.uploadProgressArgs.put("current", 0);
        this.callJs("onUploadProgress", this.uploadProgressArgs);
    }

    @Override
    public void onStart(HttpDownloader downloader) {
        // As for uploads, the first report carries only source and a zero current; length is added
        // by onProgress.
        this.downloadProgressArgs.clear();
        this.downloadProgressArgs.put("source", downloader.url.toString());
        this.downloadProgressArgs.put("current", 0);
        this.callJs("onDownloadProgress", this.downloadProgressArgs);
    }

    @Override
    public void onFinished(HttpUploader uploader, HttpUploader.ResultCode code) {
        // A cancelled upload was answered by stopUpload.
        if (uploader != this.uploader) {
            return;
        }
        // コールバックの呼び出し
        if (HttpUploader.ResultCode.SUCCESS == code) {
            // The success result always has destination and httpStatus; headers and response are
            // added only when the uploader captured them.
            HashMap<String, Object> result = new HashMap<>();
            result.put("destination", uploader.url.toString());
            result.put("httpStatus", uploader.responseCode);
            HashMap<String, String> headers = uploader.responseHeaders;
            if (headers != null) {
                result.put("headers", headers);
            }
            String response = uploader.responseBody;
            if (response != null) {
                result.put("response", response);
            }
            this.fireEvent(this.uploadCallbackId, result);
        } else {
            int errorCode;
            // For example, an I/O error is reported as 1001.
            switch (code) {
                case CANCELLED:
                    errorCode = 1003;
                    break;

                case AUTH_ERROR:
                    errorCode = 1004;
                    break;

                case IO_ERROR:
                    errorCode = 1001;
                    break;

                case TIMEOUT:
                    errorCode = 1002;
                    break;

                default:
                    errorCode = 1005;
                    break;
            }
            // The error goes to the upload's own callback id, which is cleared only after this
            // call.
            this.reportError(errorCode, this.uploadCallbackId);
        }

        // 後始末
        this.uploader = null;
        this.uploadCallbackId = null;
    }

    @Override
    public void onProgress(HttpUploader uploader, long current, long length) {
        // Each call overwrites the same keys in the shared map and passes it on, e.g. current 512
        // and length 2048 for a quarter of the body sent.
        this.uploadProgressArgs.put("destination", uploader.url.toString());
        this.uploadProgressArgs.put("current", current);
        this.uploadProgressArgs.put("length", length);
        this.callJs("onUploadProgress", this.uploadProgressArgs);
    }

    @Override
    public void onFinished(HttpDownloader downloader, HttpDownloader.ResultCode code) {
        // A cancelled download was answered by stopDownload.
        if (downloader != this.downloader) {
            return;
        }
        // コールバックの呼び出し
        if (HttpDownloader.ResultCode.SUCCESS == code) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("source", downloader.url.toString());
            result.put("httpStatus", downloader.responseCode);
            File file = downloader.outputFile;
            // The length is taken from the output file on disk, read before the file is replaced
            // by its contents-relative path.
            result.put("length", file.length());
            // コンテンツ領域からの相対パスを求める
            file = ContentsManager.getInstance().toContentsPath(this.context, file);
            // When toContentsPath returns null, the result has no destination key but still
            // reports source, status and length.
            if (file != null) {
                result.put("destination", Uri.fromFile(file).toString());
            }
            HashMap<String, String> headers = downloader.responseHeaders;
            if (headers != null) {
                result.put("headers", headers);
            }
            this.fireEvent(this.downloadCallbackId, result);
        } else {
            int errorCode;
            // The mapping is the same as for uploads.
            switch (code) {
                case CANCELLED:
                    errorCode = 1003;
                    break;

                case AUTH_ERROR:
                    errorCode = 1004;
                    break;

                case IO_ERROR:
                    errorCode = 1001;
                    break;

                case TIMEOUT:
                    errorCode = 1002;
                    break;

                default:
                    errorCode = 1005;
                    break;
            }
            this.reportError(errorCode, this.downloadCallbackId);
        }

        // 後始末
        this.downloader = null;
        this.downloadCallbackId = null;
    }

    @Override
    public void onProgress(HttpDownloader downloader, long current, long length) {
        this.downloadProgressArgs.put("source", downloader.url.toString());
        this.downloadProgressArgs.put("current", current);
        this.downloadProgressArgs.put("length", length);
        this.callJs("onDownloadProgress", this.downloadProgressArgs);
    }

    /**
     * 実行中の処理をすべてキャンセルする.
     */
    @Override
    public void onPause() {
        // The download and upload are answered with 1003 through their finish handlers; the
        // extractor is only told to cancel, and its fields are not cleared here.
        this.stopDownload();
        this.stopUpload();
        if (this.zipExtractor != null) {
            this.zipExtractor.cancel();
        }
    }

    /**
     * 実行中の処理をすべてキャンセルする.
     */
    @Override
    public void onResume() {
        // Resuming runs the same steps as pausing, so any job still recorded at resume time is
        // cancelled too.
        this.onPause();
    }

    /**
     * コンストラクタ.
     * @param context アプリケーションコンテキスト
     */
    public Utilities(Context context) {
        // The ids given here pick the branch in UtilitiesApiMethod: 0 and 2 are its download and
        // upload cases, 1 and 3 its cancelDownload and cancelUpload cases, and 4 and 5 reach the
        // unzip and cancelUnzip defaults.
        super(context);
        // download メソッドの登録
        this.registerObjectArgsMethod("download", new UtilitiesApiMethod(this, 0));
        // cancelDownload メソッドの登録
        this.registerNoArgMethod("cancelDownload", new UtilitiesApiMethod(this, 1));
        // upload メソッドの登録
        this.registerObjectArgsMethod("upload", new UtilitiesApiMethod(this, 2));
        // cancelUpload メソッドの登録
        this.registerNoArgMethod("cancelUpload", new UtilitiesApiMethod(this, 3));
        // unzip メソッドの登録
        this.registerObjectArgsMethod("unzip", new UtilitiesApiMethod(this, 4));
        // cancelUnzip メソッドの登録
        this.registerNoArgMethod("cancelUnzip", new UtilitiesApiMethod(this, 5));
    }

    /**
     * JSONオブジェクトを文字列マップに変換する
     * @param jobject 変換対象
     * @return 変換結果、文字列以外の値を含む場合はnull
     */
    public static HashMap<String, String> toStringMap(JSONObject jobject) {
        // Keys are checked in the order jobject.keys returns them and the loop stops at the first
        // non-string value, e.g. {"Accept":"text/plain","X-Count":2} gives null rather than a map
        // with one entry; an empty object gives an empty map.
        boolean valid = true;
        HashMap<String, String> sobject = new HashMap<>();
        Iterator<String> keys = jobject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = jobject.get(key);
                if (value instanceof String) {
                    sobject.put(key, (String) value);
                } else {
                    valid = false;
                    break;
                }
            } catch (JSONException e) {
                valid = false;
                break;
            }
        }
        return valid ? sobject : null;
    }

    /**
     * HTTP(s)URLのパースを試みる
     * @param url パース対象のURL
     * @return パース結果、パースエラーの場合はnull
     */
    public static URL toHttpUrl(String url) {
        URL parsed = null;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // The scheme test ignores case, so HTTPS is accepted, while any other scheme or a
            // string without one (a null scheme) leaves parsed null.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                parsed = uri.toURL();
            }
        } catch (URISyntaxException | MalformedURLException ignored) {
            // 解析例外無視
        }
        // Syntax and conversion errors are swallowed, so callers only see null and report their
        // own error code.
        return parsed;
    }

    /**
     * アップロード対象ファイルの指定を解析する
     * @param sourceFile ファイル指定
     * @return 解析結果、不正な指定の場合はnull
     */
    public HttpUploader.UploadFile parseUploadFile(JSONObject sourceFile) {
        HttpUploader.UploadFile result = null;
        try {
            String path = JSONUtilities.optString(sourceFile, "path", null).orNull();
            String value = JSONUtilities.optString(sourceFile, "data", null).orNull();
            String fieldName = JSONUtilities.optString(sourceFile, "name", null).orNull();
            String fileName = JSONUtilities.optString(sourceFile, "filename", null).orNull();
            String contentType = JSONUtilities.optString(sourceFile, "contentType", null).orNull();
            boolean base64 = JSONUtilities.getBoolean(sourceFile, "base64", false).orNull();
            File file = null;
            byte[] data = null;
            // A path takes precedence over data when both are given; it must resolve to an
            // existing regular file, otherwise the whole specification is rejected.
            if (path != null) {
                file = ContentsManager.getInstance().resolveFile(this.context, path, null);
                if ((file == null) || !file.isFile()) {
                    return null;
                }
            } else if (value != null) {
                // Inline data is turned into bytes with the platform default charset and sent as
                // those bytes.
                data = value.getBytes();
            } else {
                // With neither path nor data there is nothing to send, and result is still null
                // here.
                return result;
            }
            HttpUploader.TransferEncoding encoding = HttpUploader.TransferEncoding.BINARY;
            // The base64 flag only selects the transfer encoding; the content itself is encoded
            // later, when the request body is written.
            if (base64) {
                encoding = HttpUploader.TransferEncoding.BASE64;
            }
            result = new HttpUploader.UploadFile(
                    file, data, fileName, contentType, fieldName, encoding);
        } catch (JSONException | NoSuchElementException e) {
            // ignored
        }
        // A JSONException or NoSuchElementException while reading the fields also ends here with
        // null.
        return result;
    }

    /**
     * 展開の進捗通知.
     * @param source 解凍するzipアーカイブ
     * @param unzipTo 展開先ディレクトリ
     * @param entryCount 解凍するアイテム数
     * @param entryIndex 現在のアイテム位置
     */
    @Override
    public void onUnzipProgress(final File source, final File unzipTo, int entryCount, int entryIndex) {
        ContentsManager contentsManager = ContentsManager.getInstance();

        // ソースのパスをコンテンツ領域からのパスに変換
        File contentsFile = contentsManager.toContentsPath(this.context, source);
        // Source and destination are set only when conversion succeeds; otherwise a value set
        // earlier in the same extraction stays in the map.
        if (contentsFile != null) {
            this.unzipProgressArgs.put("source", Uri.fromFile(contentsFile).toString());
        }

        // 展開先のパスをコンテンツ領域からのパスに変換
        contentsFile = ContentsManager.getInstance().toContentsPath(this.context, unzipTo);
        if (contentsFile != null) {
            this.unzipProgressArgs.put("destination", Uri.fromFile(contentsFile).toString());
        }

        // 展開の進度通知
        this.unzipProgressArgs.put("current", entryIndex);
        this.unzipProgressArgs.put("total", entryCount);
        this.callJs("onUnzipProgress", this.unzipProgressArgs);
    }

    /**
     * 展開の開始通知.
     */
    @Override
    public void onUnzipStarted() {
        // Clearing here keeps source, destination and counts from a previous extraction out of the
        // first progress report.
        this.unzipProgressArgs.clear();
    }

    /**
     * 展開の完了通知.
     * @param errorCode エラーコード (0: 成功)
     */
    @Override
    public void onUnzipFinished(int errorCode) {
        if (errorCode == 0) {
            // 成功通知
            HashMap<String, Object> result = new HashMap<>();
            // The result is built from the files stored when the unzip was requested, not from
            // extractor state.
            File contentsFile = ContentsManager.getInstance().toContentsPath(
                    this.context, this.unzipSource);
            if (contentsFile != null) {
                result.put("source", Uri.fromFile(contentsFile).toString());
            }
            contentsFile = ContentsManager.getInstance().toContentsPath(
                    this.context, this.unzipDestination);
            if (contentsFile != null) {
                result.put("destination", Uri.fromFile(contentsFile).toString());
            }
            this.fireEvent(this.unzipCallbackId, result);
        } else {
            // Every nonzero code from the extractor is reported to JavaScript as the single value
            // 1001.
            int code = 1001;
            this.reportError(code, this.unzipCallbackId);
        }

        // リソース開放
        this.zipExtractor = null;
        this.unzipCallbackId = null;
        this.unzipSource = null;
        this.unzipDestination = null;
    }
}
