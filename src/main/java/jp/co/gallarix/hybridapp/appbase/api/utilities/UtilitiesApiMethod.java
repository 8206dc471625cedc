/*
 * Carries one JavaScript API method of the Utilities module, chosen by methodId, and runs it
 * against the shared fields of that Utilities instance. The argument form validates the request
 * and refuses it with 1000 while a job of the same kind is recorded. It reports an error code for
 * each failed check, and otherwise records the worker and callback id on Utilities before starting
 * it, so the worker's callbacks there can answer the caller. For uploads the whole multipart body
 * is written to a cache temp file here before the uploader runs. The no-argument form cancels the
 * matching job and answers its own callback at once.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIカテゴリ Utilities モジュールメソッド実装
 *
 */
public final class UtilitiesApiMethod
        implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {

    /**
     * メソッド識別値.
     */
    public final int methodId;

    /**
     * 対応する Utilities モジュール.
     */
    public final Utilities utilities;

    /**
     * NoArgMethod#invokeWithName の実装.
     */
    @Override
    public void invokeWithName(String callbackId) {
        // Only ids 1 and 3 are matched; any other id, including the 5 registered for cancelUnzip,
        // takes the default branch.
        switch (this.methodId) {
            case 1: {   // cancelDownload
                this.utilities.stopDownload();
                // The cancel request is answered with success whether or not a download was
                // running, since stopDownload does nothing without a recorded downloader; a
                // running download's own callback id gets 1003 from stopDownload first.
                this.utilities.fireEvent(callbackId);
                break;
            }
            case 3: {   // cancelUpload
                this.utilities.stopUpload();
                // Same pattern: the upload's callback gets 1003 through stopUpload before this
                // call answers the cancel request.
                this.utilities.fireEvent(callbackId);
                break;
            }
            default: {  // cancelUnzip
                if (this.utilities.zipExtractor != null) {
                    // This only asks the extractor to cancel; zipExtractor is not cleared here,
                    // only onUnzipFinished does that.
                    this.utilities.zipExtractor.cancel();
                }
                this.utilities.fireEvent(callbackId);
                break;
            }
        }
    }

    /**
     * ObjectArgsMethodの呼び出し.
     * @param callbackId JavaScriptイベント通知値
     * @param args メソッド呼び出し引数
     */
    @Override
    public void invokeWithArgs(String callbackId, JSONObject args) {
        // Ids 0 and 2 select download and upload; any other id, including the 4 registered for
        // unzip, runs the default branch.
        switch (this.methodId) {
            case 0: {   /* download */
                // 通信中チェック
                if (this.utilities.downloader != null) {
                    // One download at a time: the field is cleared by onFinished, so a second
                    // request before that finish is refused.
                    this.utilities.reportError(1000, callbackId);
                    break;
                }

                // パラメータ
                String source = null;
                String destination = null;
                URL sourceUrl = null;
                JSONObject requestHeaders = null;
                try {
                    // A failed read of the parameters or a URL that toHttpUrl rejects leaves
                    // sourceUrl null; all of these end at the same error 1 below.
                    source = JSONUtilities.getString("source", args).get();
                    destination = JSONUtilities.optString(args, "destination", null).orNull();
                    requestHeaders = JSONUtilities.getObject(args, "headers").orNull();
                    // ソース・URLのパース
                    sourceUrl = Utilities.toHttpUrl(source);
                } catch (JSONException | NoSuchElementException e) {
                    // ignored
                }
                if (sourceUrl == null) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                Context context = this.utilities.context;
                File destinationFile = null;
                if (destination != null) {
                    // A given destination is resolved through ContentsManager; a path it cannot
                    // resolve gives null and error 1.
                    destinationFile = ContentsManager.getInstance().resolveFile(context, destination, null);
                } else {
                    try {
                        // Without a destination the data goes to a new temp file in the cache
                        // directory with the api_download_ prefix; failing to create it is
                        // reported as 1001.
                        destinationFile = File.createTempFile(
                                "api_download_", ".tmp", context.getCacheDir());
                    } catch (IOException e) {
                        this.utilities.reportError(1001, callbackId);
                        break;
                    }
                }
                if (destinationFile == null) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                // 出力先確保
                File output = destinationFile.getParentFile();
                if (output != null) {
                    if (!output.exists() && !output.mkdirs()) {
                        this.utilities.reportError(1001, callbackId);
                        break;
                    }
                } else {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                // ダウンロードの開始
                HashMap<String, String> headers = null;
                if (requestHeaders != null) {
                    // Headers are accepted only if every value is a string, e.g. one numeric value
                    // rejects the whole request with 1 before any download starts.
                    headers = Utilities.toStringMap(requestHeaders);
                    if (headers == null) {
                        this.utilities.reportError(1, callbackId);
                        break;
                    }
                }
                // The downloader, callback id and listener are all stored before execute, because
                // the callbacks may run as soon as the executor picks the job up, and onFinished
                // ignores any downloader that is not the stored one.
                this.utilities.downloader = new HttpDownloader(sourceUrl, headers, destinationFile);
                this.utilities.downloadCallbackId = callbackId;
                this.utilities.downloader.listener = this.utilities;
                this.utilities.downloader.executor.execute(this.utilities.downloader);
                break;
            }

            case 2: {   /* upload */
                // 通信中チェック
                if (this.utilities.uploader != null) {
                    this.utilities.reportError(1000, callbackId);
                    break;
                }

                // ソースファイルの解析
                ArrayList<HttpUploader.UploadFile> sources = new ArrayList<>();
                // source may be a single object or an array of objects; any other type, or a
                // missing key, is error 1.
                Object sourceJSON = args.opt("source");
                if (sourceJSON instanceof JSONObject) {
                    HttpUploader.UploadFile source = this.utilities.parseUploadFile((JSONObject) sourceJSON);
                    if (source != null) {
                        sources.add(source);
                    } else {
                        this.utilities.reportError(1, callbackId);
                        break;
                    }
                } else if (sourceJSON instanceof JSONArray) {
                    JSONArray sourceArray = (JSONArray) sourceJSON;
                    int sourceCount = sourceArray.length();
                    // Each item must parse; the first one that is not an object or fails
                    // parseUploadFile rejects the whole request, and returning here ends the
                    // method just as break would.
                    for (int index = 0; index < sourceCount; index++) {
                        Object sourceItem = sourceArray.opt(index);
                        HttpUploader.UploadFile source = null;
                        if (sourceItem instanceof JSONObject) {
                            source = this.utilities.parseUploadFile((JSONObject) sourceItem);
                        }
                        if (source != null) {
                            sources.add(source);
                        } else {
                            this.utilities.reportError(1, callbackId);
                            return;
                        }
                    }
                } else {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                // パラメータ
                URL url = null;
                JSONObject requestHeaders = null;
                try {
                    // The destination is read only after the sources have parsed; a failed read or
                    // a URL that toHttpUrl rejects leaves url null.
                    String destination = JSONUtilities.getString("destination", args).get();
                    requestHeaders = JSONUtilities.getObject(args, "headers").orNull();
                    url = Utilities.toHttpUrl(destination);
                } catch (JSONException | NoSuchElementException e) {
                    // ignored
                }
                // An empty source array passes the loop with no parts and is rejected here, e.g.
                // source [] with a valid destination still reports 1.
                if (sources.isEmpty() || (url == null)) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                // アップロードの開始
                HashMap<String, String> headers = null;
                if (requestHeaders != null) {
                    headers = Utilities.toStringMap(requestHeaders);
                    if (headers == null) {
                        this.utilities.reportError(1, callbackId);
                        break;
                    }
                }
                HttpUploader uploader = new HttpUploader(url, headers, sources);
                // The uploader is stored before the body is written, so stopUpload can delete the
                // temp file. If writing fails, the field is cleared again so that it does not
                // block the next upload.
                this.utilities.uploader = uploader;

                // 送信するマルチパートデータを一時ファイルへ書き出す
                Context context = this.utilities.context;
                byte[] buffer = uploader.buffer;
                boolean success = false;
                // The body is written only for an uploader without a body file; otherwise success
                // stays false and the request ends with error 1 below.
                if (uploader.bodyFile == null) {
                    // The boundary is a random UUID with hyphens removed and letters lower-cased,
                    // 32 hexadecimal characters, new for each upload.
                    uploader.boundary = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    try {
                        uploader.bodyFile = File.createTempFile("api_upload_", ".tmp", context.getCacheDir());
                        try (FileOutputStream stream = new FileOutputStream(uploader.bodyFile)) {
                            for (HttpUploader.UploadFile part : uploader.files) {
                                // Only one of fileInput and dataInput is opened, depending on
                                // whether the part came from a path; try-with-resources skips
                                // closing the null one.
                                try (FileInputStream fileInput =
                                             (part.file != null) ? new FileInputStream(part.file) : null;
                                     ByteArrayInputStream dataInput =
                                             (fileInput == null) ? new ByteArrayInputStream(part.data) : null;
                                     InputStream input = (fileInput != null) ? fileInput : dataInput) {
                                    HttpUploader.TransferEncoding encoding = part.encoding;
                                    // 20 = Base64.CRLF | Base64.NO_CLOSE
                                    try (Base64OutputStream base64Stream =
                                                 (HttpUploader.TransferEncoding.BASE64 == encoding)
                                                         ? new Base64OutputStream(stream, 20) : null) {
                                        // For a part with field name f and file name a.txt, the
                                        // header is the boundary line, then Content-Disposition:
                                        // form-data; name="f"; filename="a.txt", an optional
                                        // Content-Type line, the Content-Transfer-Encoding line
                                        // and a blank line.
                                        StringBuilder builder = new StringBuilder(
                                                String.format("--%s\r\n", uploader.boundary));
                                        builder.append("Content-Disposition: form-data");
                                        if (part.fieldName != null) {
                                            builder.append(String.format("; name=\"%s\"", part.fieldName));
                                        }
                                        if (part.fileName != null) {
                                            builder.append(String.format("; filename=\"%s\"", part.fileName));
                                        }
                                        builder.append("\r\n");
                                        if (part.contentType != null) {
                                            builder.append(String.format("Content-Type: %s\r\n", part.contentType));
                                        }
                                        // The header text goes straight to the file stream, never
                                        // through the Base64 encoder, which only wraps the part's
                                        // content.
                                        stream.write(builder.append(String.format(
                                                "Content-Transfer-Encoding: %s\r\n", encoding.value))
                                                .append("\r\n").toString().getBytes());
                                        int read;
                                        // read returns -1 at the end of input; content is copied
                                        // in chunks of the uploader's buffer, through the encoder
                                        // for BASE64 parts and unchanged otherwise.
                                        while ((read = input.read(buffer)) >= 0) {
                                            ((base64Stream != null) ? base64Stream : stream).write(buffer, 0, read);
                                        }
                                        // The encoder writes its final bytes when it is closed,
                                        // so it is closed before the part's closing CRLF
                                        // (NO_CLOSE keeps the file stream open).
                                        if (base64Stream != null) {
                                            base64Stream.close();
                                        }
                                        stream.write("\r\n".getBytes());
                                    }
                                }
                            }
                            // The closing delimiter, the boundary followed by --, ends the
                            // multipart body after the last part.
                            stream.write(String.format("--%s--\r\n", uploader.boundary).getBytes());
                            stream.flush();
                        }
                        success = true;
                    } catch (IOException e) {
                        File bodyFile = uploader.bodyFile;
                        if (bodyFile != null) {
                            bodyFile.delete();
                            uploader.bodyFile = null;
                        }
                    }
                }
                // On success the callback id and listener are set before execute so the uploader's
                // callbacks find them; on failure the uploader field is cleared so this request
                // does not block the next one.
                if (success) {
                    this.utilities.uploadCallbackId = callbackId;
                    this.utilities.uploader.listener = this.utilities;
                    this.utilities.uploader.executor.execute(this.utilities.uploader);
                } else {
                    this.utilities.uploader = null;
                    this.utilities.reportError(1, callbackId);
                }
                break;
            }

            default: {  /* unzip */
                // 展開中チェック
                if (this.utilities.zipExtractor != null) {
                    this.utilities.reportError(1000, callbackId);
                    break;
                }

                // パラメータ
                String source;
                String destination;
                try {
                    // Both paths are required; unlike download there is no default destination,
                    // and a failed read is reported as 1.
                    source = JSONUtilities.getString("source", args).get();
                    destination = JSONUtilities.getString("destination", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                ContentsManager contentsManager = ContentsManager.getInstance();
                Context context = this.utilities.context;
                File sourceFile = contentsManager.resolveFile(context, source, null);
                if (sourceFile == null) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }
                // Both paths go through ContentsManager.resolveFile; a null result from either is
                // error 1 and nothing is started.
                File destinationFile = ContentsManager.getInstance().resolveFile(context, destination, null);
                if (destinationFile == null) {
                    this.utilities.reportError(1, callbackId);
                    break;
                }

                // 展開処理の開始
                this.utilities.zipExtractor = new ZipExtractor();
                // The listener is held through a WeakReference, so the extractor keeps no strong
                // reference to the module; if open fails, the field is cleared again so a later
                // unzip is not refused.
                this.utilities.zipExtractor.listener = new WeakReference<>(this.utilities);
                if (!this.utilities.zipExtractor.open(sourceFile)) {
                    this.utilities.reportError(1001, callbackId);
                    this.utilities.zipExtractor = null;
                    break;
                }

                // 必要な値を保持しておく
                this.utilities.unzipCallbackId = callbackId;
                this.utilities.unzipSource = sourceFile;
                this.utilities.unzipDestination = destinationFile;
                this.utilities.zipExtractor.extract(destinationFile);
                break;
            }
        }
    }

    /**
     * コンストラクタ.
     * @param utilities 対応するモジュールオブジェクト
     * @param methodId メソッド識別値
     */
    public UtilitiesApiMethod(Utilities utilities, int methodId) {
        // methodId is fixed here by the Utilities constructor and selects the switch branch in
        // both invoke methods.
        this.methodId = methodId;
        this.utilities = utilities;
    }
}
