/*
 * Sends a prepared body file to url as a multipart/form-data POST and reads the response text into
 * responseBody, reporting progress and a final ResultCode to an optional Listener. The caller sets
 * boundary, which goes into the Content-Type header, and normally bodyFile, whose bytes are
 * streamed as-is in fixed-length mode. Shutting down executor is the cancel signal, polled before
 * every chunk of both the upload and the response read, and run shuts it down itself at the end.
 * The body file is deleted after any send attempt, successful or not.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * アップロード処理
 */
class HttpUploader implements Runnable {

    /**
     * onStart fires once the connection is open and headers are set, before any body bytes go out.
     * onProgress follows each chunk written, and onFinished comes once per run when a listener is
     * set.
     */
    public interface Listener {
        void onStart(HttpUploader task);
        void onProgress(HttpUploader task, long uploadedSize, long contentLength);
        void onFinished(HttpUploader task, ResultCode result);
    }

    /**
     * AUTH_ERROR overrides every outcome except CANCELLED, and only when the response phase was
     * reached.
     */
    public enum ResultCode {
        SUCCESS, CANCELLED, AUTH_ERROR, IO_ERROR, TIMEOUT
    }

    /**
     * value is the exact string passed to setRequestMethod.
     */
    public enum HttpMethod {
        POST("POST"), PUT("PUT"), PATCH("PATCH");

        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }

    public enum TransferEncoding {
        BINARY("binary"), BASE64("base64");

        public final String value;

        TransferEncoding(String value) {
            this.value = value;
        }
    }

    public static class UploadFile {
        public final File file;
        public final byte[] data;
        public final String fileName;
        public final String contentType;
        public final String fieldName;
        public final TransferEncoding encoding;

        public UploadFile(
                File file,
                byte[] data,
                String fileName,
                String contentType,
                String fieldName,
                TransferEncoding encoding
        ) {
            this.file = file;
            this.data = data;
            this.fileName = fileName;
            this.contentType = contentType;
            this.fieldName = fieldName;
            this.encoding = encoding;
        }
    }

    public final URL url;
    public final Map<String, String> headers;
    public final HttpMethod method;
    public final List<UploadFile> files;
    /**
     * Holds the complete request body. run deletes the file and sets this to null after trying to
     * send it, so a second run sends no body.
     */
    public File bodyFile;
    public final byte[] buffer = new byte[4096];

    /**
     * Must match the boundary used inside bodyFile, because it is only placed in the Content-Type
     * header.
     */
    public String boundary;
    public int responseCode;
    /**
     * Set only when the response is read to its end; a cancel or a read error leaves the previous
     * value.
     */
    public String responseBody;
    public HashMap<String, String> responseHeaders;
    /**
     * A shutdown from any thread is read as cancellation at the next chunk.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Listener listener;

    /**
     * The method is fixed to POST; boundary, bodyFile and listener are left for the caller to
     * assign.
     */
    public HttpUploader(URL url, HashMap<String, String> headers, ArrayList<UploadFile> files) {
        this.url = url;
        this.headers = headers;
        this.method = HttpMethod.POST;
        this.files = files;
    }

    @Override
    public void run() {
        var connection = openConnection(url);
        ResultCode resultCode = ResultCode.IO_ERROR;

        // A null connection skips all work and reports IO_ERROR without calling onStart.
        if (connection != null) {
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // This is set before the caller's headers, so a caller-supplied Content-Type replaces
            // this multipart one.
            connection.setRequestProperty(
                    "Content-Type",
                    String.format("multipart/form-data; boundary=%s", boundary)
            );

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            resultCode = ResultCode.SUCCESS;

            if (listener != null) {
                listener.onStart(this);
            }

            // With no bodyFile, no body is sent and the response is read under SUCCESS. A bodyFile
            // that does not exist leaves IO_ERROR, and the response is skipped.
            if (bodyFile != null) {
                resultCode = ResultCode.IO_ERROR;
                long contentLength = bodyFile.length();
                final byte[] buffer = this.buffer;
                int len;

                if (bodyFile.exists()) {
                    connection.setDoOutput(true);
                    // Streams the file without buffering it whole. For example, a 10000-byte file
                    // reports progress at 4096, 8192 and 10000 when each read fills the buffer.
                    connection.setFixedLengthStreamingMode(contentLength);

                    try (final var inputStream = new FileInputStream(bodyFile);
                         final var outputStream = connection.getOutputStream()) {
                        long uploadedSize = 0L;
                        resultCode = ResultCode.SUCCESS;

                        while (true) {
                            // Polled before every chunk; breaking out here leaves the result as
                            // CANCELLED.
                            if (cancelledCheck()) {
                                resultCode = ResultCode.CANCELLED;
                                break;
                            }

                            len = inputStream.read(buffer);

                            if (0 > len) {
                                break;
                            }

                            outputStream.write(buffer, 0, len);

                            uploadedSize += len;

                            if (listener != null) {
                                listener.onProgress(this, uploadedSize, contentLength);
                            }
                        }

                        outputStream.flush();
                    } catch (SocketTimeoutException e) {
                        resultCode = ResultCode.TIMEOUT;
                    } catch (SecurityException | IOException e) {
                        // A cancelled body is short of its fixed length, so closing the stream
                        // fails; the upload stays cancelled.
                        if (ResultCode.CANCELLED != resultCode) {
                            resultCode = ResultCode.IO_ERROR;
                        }
                    }

                    // 送信を試みた後は結果に関わらずファイルを削除
                    bodyFile.delete();
                    bodyFile = null;
                }
            }

            if (ResultCode.SUCCESS == resultCode) {
                try {
                    // waits for the server's status line. Any IOException here, timeouts included,
                    // becomes IO_ERROR and nulls connection, so the response read below is
                    // skipped.
                    responseCode = connection.getResponseCode();
                    connection.getContentLength();
                    connection.getContentType();
                } catch (IOException e) {
                    resultCode = ResultCode.IO_ERROR;
                    connection = null;
                }

                if (connection != null) {
                    // At most one of errorStream and inputStream is non-null, and
                    // try-with-resources skips null resources. An error status therefore has its
                    // error body read instead of the normal one.
                    try (final var errorStream = connection.getErrorStream();
                         final var inputStream = errorStream == null
                                 ? connection.getInputStream() : null;
                         final var baos = new ByteArrayOutputStream()) {
                        final var headerMap = connection.getHeaderFields();
                        int len;

                        if (headerMap != null) {
                            // Each key keeps only its last value, and the null status-line key is
                            // dropped.
                            responseHeaders = new HashMap<>();

                            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                                final var key = entry.getKey();
                                if (key != null) {
                                    for (final String v : entry.getValue()) {
                                        responseHeaders.put(key, v);
                                    }
                                }
                            }
                        }

                        resultCode = ResultCode.SUCCESS;

                        // Cancellation is also checked before every read of the response.
                        while (true) {
                            if (executor.isShutdown()) {
                                resultCode = ResultCode.CANCELLED;
                                break;
                            }

                            len = errorStream != null
                                    ? errorStream.read(buffer) : inputStream.read(buffer);

                            // The body is decoded as UTF-8 only at end of stream, which is why an
                            // early exit leaves responseBody untouched.
                            if (0 > len) {
                                baos.flush();
                                responseBody = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                                break;
                            }

                            baos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        resultCode = ResultCode.IO_ERROR;
                    }

                    // 中断時は認証エラーの判定を行わない
                    if (ResultCode.CANCELLED != resultCode
                            && (responseCode == 401 || responseCode == 403 || responseCode == 407)) {
                        resultCode = ResultCode.AUTH_ERROR;
                    }
                }
            }
        }

        if (listener != null) {
            listener.onFinished(this, resultCode);
        }

        // Runs after onFinished, so a cancel made from inside the listener is still honoured.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * 処理停止の確認
     */
    private boolean cancelledCheck() {
        // Returns true once any thread has shut down executor, including run's own shutdown at the
        // end.
        return executor.isShutdown();
    }

    /**
     * HTTP 通信を行う準備
     *
     * @param url 接続 URL
     * @return HTTP 通信オブジェクト、失敗時は null
     */
    private HttpURLConnection openConnection(URL url) {
        // conn is assigned before setRequestMethod, so if setting the method throws, the
        // connection is still returned without it.
        HttpURLConnection conn = null;

        try {
            var urlConn = url.openConnection();

            if (urlConn instanceof HttpURLConnection) {
                conn = (HttpURLConnection) urlConn;
                conn.setRequestMethod(method.value);
            }
        } catch (IOException ignore) {
            // 引数のURLではHttpURLConnectionが取得できない場合は null を返却、リクエストメソッドの指定の失敗は無視
        }

        return conn;
    }
}
