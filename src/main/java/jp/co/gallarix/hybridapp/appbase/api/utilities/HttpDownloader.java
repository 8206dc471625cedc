/*
 * Downloads one URL into outputFile on whichever thread calls run, reporting start, byte progress
 * and a final ResultCode to an optional Listener. run opens an HttpURLConnection and copies in the
 * caller's headers. It writes a request body only when one is present, then streams the response,
 * or the server's error body, into the file in buffer-sized chunks. The executor's shutdown state
 * doubles as the cancel flag that the copy loop polls, and run shuts the executor down itself when
 * finished. Any result other than SUCCESS deletes the output file.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ダウンロード処理
 */
class HttpDownloader implements Runnable {

    /**
     * Callbacks run on the thread executing run. onFinished comes once per run when a listener is
     * set. onStart and onProgress are skipped if the connection could not be opened or the body
     * write failed.
     */
    public interface Listener {
        void onStart(HttpDownloader task);
        void onProgress(HttpDownloader task, long downloadedSize, long contentLength);
        void onFinished(HttpDownloader task, ResultCode result);
    }

    /**
     * AUTH_ERROR is chosen from the status code after the transfer and replaces any other outcome,
     * including CANCELLED and SUCCESS.
     */
    public enum ResultCode {
        SUCCESS, CANCELLED, AUTH_ERROR, IO_ERROR, TIMEOUT
    }

    public enum HttpMethod {GET, POST, PUT}

    public final URL url;
    public final Map<String, String> headers;
    public final byte[] body;
    public final HttpMethod method;
    public final File outputFile;
    /**
     * The 4096-byte length also sizes both buffered streams, so each read and each progress step
     * covers at most 4096 bytes.
     */
    public final byte[] buffer = new byte[4096];

    /**
     * Filled during run from the response; these stay at their defaults if the request fails
     * before getResponseCode.
     */
    public int responseCode;
    public long contentLength;
    public HashMap<String, String> responseHeaders;
    /**
     * Shutting this down from another thread requests cancellation, because run checks isShutdown
     * before every read.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Must be set before run starts: run takes a local copy for onStart and onProgress but reads
     * the field again for onFinished.
     */
    public Listener listener;

    /**
     * コンストラクタ
     *
     * @param url        アクセスするURL
     * @param headers    ヘッダ
     * @param outputFile 保存ファイルパス
     */
    public HttpDownloader(URL url, HashMap<String, String> headers, File outputFile) {
        this.url = url;
        this.headers = headers;
        this.method = HttpMethod.GET;
        this.body = null;
        this.outputFile = outputFile;
    }

    @Override
    public void run() {
        // A null connection, meaning openConnection failed or gave a non-HTTP connection, skips
        // all work and reports IO_ERROR.
        var connection = openConnection(url);
        ResultCode resultCode = ResultCode.IO_ERROR;

        if (connection != null) {
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // Headers are applied in map iteration order, and setRequestProperty replaces any
            // earlier value for the same key.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            resultCode = ResultCode.SUCCESS;

            // Fixed-length mode streams the body without buffering the whole request. A failed
            // write skips the download entirely, so no output file is created.
            if (body != null && (HttpMethod.POST == method || HttpMethod.PUT == method)) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);

                OutputStream os = null;
                try {
                    os = connection.getOutputStream();
                    os.write(body);
                    os.flush();
                } catch (SocketTimeoutException e) {
                    resultCode = ResultCode.TIMEOUT;
                } catch (IOException e) {
                    resultCode = ResultCode.IO_ERROR;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ignore) {
                            // クローズの失敗は無視
                        }
                    }
                }
            }

            if (ResultCode.SUCCESS == resultCode) {
                int read;
                var buffer = this.buffer;
                var outputFile = this.outputFile;
                var listener = this.listener;

                if (listener != null) {
                    listener.onStart(this);
                }

                InputStream inputStream = null;
                OutputStream fos = null;
                try {
                    // getResponseCode sends the request if it has not gone yet and blocks for the
                    // status line, so a timeout here ends up as TIMEOUT.
                    responseCode = connection.getResponseCode();
                    contentLength = connection.getContentLength();
                    connection.getContentType();

                    // Values are flattened: each key keeps only its last listed value, and the
                    // null key that HttpURLConnection uses for the status line is skipped.
                    final var headerMap = connection.getHeaderFields();
                    if (headerMap != null) {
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

                    // An error response carries its body in the error stream, so that body is what
                    // gets saved. Only 401, 403 and 407 turn this into a failure below, so a 404
                    // body still finishes as SUCCESS.
                    final var errorStream = connection.getErrorStream();
                    inputStream = new BufferedInputStream(
                            errorStream == null ? connection.getInputStream() : errorStream,
                            buffer.length);
                    fos = new BufferedOutputStream(new FileOutputStream(outputFile), buffer.length);

                    long downloadedSize = 0L;
                    resultCode = ResultCode.SUCCESS;

                    // For example, a 10000-byte body read in full 4096-byte chunks reports
                    // progress at 4096, 8192 and 10000. contentLength is -1 when the server sends
                    // no length and is passed on unchanged.
                    while (true) {
                        if (executor.isShutdown()) {
                            resultCode = ResultCode.CANCELLED;
                            break;
                        }

                        read = inputStream.read(buffer);

                        if (0 > read) {
                            break;
                        }

                        fos.write(buffer, 0, read);

                        downloadedSize += read;

                        if (listener != null) {
                            listener.onProgress(this, downloadedSize, contentLength);
                        }
                    }

                    fos.flush();
                } catch (SocketTimeoutException e) {
                    resultCode = ResultCode.TIMEOUT;
                } catch (IOException e) {
                    resultCode = ResultCode.IO_ERROR;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignore) {
                            // クローズの失敗は無視
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignore) {
                            // クローズの失敗は無視
                        }
                    }
                }

                // This runs after the streams are closed and overrides CANCELLED, TIMEOUT and
                // IO_ERROR as well.
                if (responseCode == 401 || responseCode == 403 || responseCode == 407) {
                    resultCode = ResultCode.AUTH_ERROR;
                }

                // Removes the partial or error body; delete simply returns false if the file was
                // never created.
                if (ResultCode.SUCCESS != resultCode) {
                    outputFile.delete();
                }
            }
        }

        if (listener != null) {
            listener.onFinished(this, resultCode);
        }

        // Runs after onFinished, so the listener sees isShutdown as false unless a cancel was
        // requested.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * HTTP 通信を行う準備
     *
     * @param url 接続 URL
     * @return HTTP 通信オブジェクト、失敗時は null
     */
    private HttpURLConnection openConnection(URL url) {
        // Only creates the connection object; nothing is sent until a stream or the response code
        // is requested, so run can still set headers.
        HttpURLConnection conn = null;

        try {
            var urlConn = url.openConnection();

            if (urlConn instanceof HttpURLConnection) {
                conn = (HttpURLConnection) urlConn;
            }
        } catch (IOException ignore) {
            // 引数のURLではHttpURLConnectionが取得できない場合 null を返却
        }

        return conn;
    }
}
