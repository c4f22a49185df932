/*
 * Downloads one URL into one file on a cached thread pool and reports to a DownloadListener on the
 * main thread. The worker never calls the listener itself. It posts messages to mainHandler with
 * what codes 0 for progress, 1 for complete, 2 for error, 3 for length and 4 for cancel. start
 * downloads from the first byte and overwrites the file, resume asks only for the bytes after
 * those already on disk, and stop only sets the pending flag that the worker checks between
 * chunks. The url, filePath, overwrite and pending fields are shared between the calling thread
 * and the worker.
 */
package com.fenterex;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class FileDownloader {
    private Context context;
    /**
     * mainHandler calls it without a null check, so it must be non-null whenever a message
     * arrives.
     */
    DownloadListener listener;
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Helper task that waits for a running download to end and then calls start again; at most one
     * is queued at a time.
     */
    private Future<?> waitFuture;
    Future<?> downloadFuture;
    String url, filePath;
    boolean overwrite;
    /**
     * Set by stop and cleared by start and resume; volatile so the worker sees the change between
     * chunks without locking.
     */
    volatile boolean pending;
    long lastProgressTime = 0;
    /**
     * Minimum gap in milliseconds between two progress messages while the total length is known.
     */
    public int progressInterval = 888;

    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings({"NullableProblems", "unchecked"})
        @Override
        public final void handleMessage(Message msg) {
            // The bundle for code 3 also carries currentSize, but only fileLength reaches
            // onLength.
            switch (msg.what) {
                case 0:
                    // progress
                    listener.onProgress(msg.getData().getFloat("progress"));
                    break;
                case 1:
                    // complete, 完成的
                    listener.onComplete((File) msg.obj);
                    break;
                case 2:
                    //error
                    listener.onError((Exception) msg.obj);
                    break;
                case 3:
                    // length
                    listener.onLength(msg.getData().getLong("fileLength"));
                    break;
                case 4:
                    // cancel
                    listener.onCancel();
                    break;
                default:break;
            }
            super.handleMessage(msg);
        }
    };

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            File file = new File(filePath);
            // Existing bytes count only for resume, where overwrite is false. For example,
            // resuming with 4000 bytes on disk sends Range bytes=4000- and starts the count at
            // 4000.
            long fileLength = 0L, currentSize = !overwrite && file.exists() ? file.length() : 0L;
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(FileDownloader.this.url);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Connection", "Keep-Alive");
                if (currentSize > 0 && !overwrite) {
                    connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
                }
                File directory = file.getParentFile();
                // Creates missing parent directories and an empty file so the output stream below
                // can open it.
                if (!directory.isDirectory()) {
                    directory.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                // getContentLengthLong needs API 24, and older versions read the int length.
                // Either one gives -1 when the server sends no length.
                long contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong() : connection.getContentLength();
                // A zero length is taken as finished: the current file is reported complete at
                // once, before the status code is checked.
                if (contentLength == 0L) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Message msg = Message.obtain(mainHandler);
                    msg.what = 1;
                    msg.obj = file;
                    mainHandler.sendMessage(msg);
                    return;
                }
                // A 200 answer to a Range request carries the whole file, so it replaces the bytes
                // on disk.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) currentSize = 0L;
                // Total size is the remaining bytes plus the bytes already present. For example,
                // 4000 on disk and 6000 remaining gives 10000. It stays -1 when the server sends no
                // length.
                fileLength = contentLength < 0 ? -1L : contentLength + currentSize;
                // Appends when bytes are being kept and truncates otherwise, so a fresh start or a
                // 200 reply rewrites the file from its start.
                fos = new FileOutputStream(file, currentSize > 0);
                // Any status other than 200 or 206 is reported as an error whose message is the
                // status code.
                if (HttpURLConnection.HTTP_OK != connection.getResponseCode() && HttpURLConnection.HTTP_PARTIAL != connection.getResponseCode()) {
                    Message msg = Message.obtain(mainHandler);
                    msg.what = 2;
                    msg.obj = new Exception("" + connection.getResponseCode());
                    mainHandler.sendMessage(msg);
                    return;
                } else {
                    Message msg = Message.obtain(mainHandler);
                    // The length message goes out before the first read, so the listener knows the
                    // total before any progress arrives.
                    msg.what = 3;
                    Bundle bd = new Bundle();
                    bd.putLong("fileLength", fileLength);
                    bd.putLong("currentSize", currentSize);
                    msg.setData(bd);
                    mainHandler.sendMessage(msg);
                    is = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    for(;;) {
                        if ((len = is.read(buffer)) == -1) {
                            // download complete
                            is.close();
                            is = null;
                            fos.close();
                            fos = null;
                            // The download succeeds only when the bytes counted equal the expected
                            // total, or at the end of a stream of unknown length. A stream that ends
                            // early is reported as an error.
                            if (currentSize == fileLength || fileLength < 0) {
                                Message successMsg = Message.obtain(mainHandler);
                                successMsg.what = 1;
                                successMsg.obj = file;
                                mainHandler.sendMessage(successMsg);
                            } else {
                                Message errorMsg = Message.obtain(mainHandler);
                                errorMsg.what = 2;
                                errorMsg.obj = new Exception("currentSize != contentLength");
                                mainHandler.sendMessage(errorMsg);
                            }
                            break;
                        }
                        // pending is checked after each read, so a stop takes effect at the next
                        // chunk, and that chunk is not written.
                        if (!pending) {
                            fos.write(buffer, 0, len);
                            currentSize += len;
                            // Progress is sent at most once per progressInterval ms, and only with a
                            // known total. The last chunk is always reported, so the listener sees 100.
                            if (fileLength > 0 && ((System.currentTimeMillis() - lastProgressTime > progressInterval) || currentSize == fileLength)) {
                                Message progressMsg = Message.obtain(mainHandler);
                                progressMsg.what = 0;
                                // Percent of the total; for example, 2500 of 10000 bytes gives
                                // 25.0.
                                progressMsg.getData().putFloat("progress", (float) currentSize * 100 / fileLength);
                                progressMsg.obj = currentSize;
                                mainHandler.sendMessage(progressMsg);
                                lastProgressTime = System.currentTimeMillis();
                            }
                        }
                        else {
                            // The partial file is kept on cancel, so resume can continue from its
                            // length.
                            is.close();
                            is = null;
                            fos.close();
                            fos = null;
                            connection.disconnect();
                            connection = null;
                            mainHandler.sendEmptyMessage(4);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, reaches the listener as
                // onError. The finally block still closes the streams and disconnects.
                e.printStackTrace();
                Message errorMsg = Message.obtain(mainHandler);
                errorMsg.what = 2;
                errorMsg.obj = e;
                mainHandler.sendMessage(errorMsg);
            } finally {
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    };



    /**
     * Only stores the arguments; no request is made until start or resume.
     */
    public FileDownloader(Context context, String url, String filePath, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    /**
     * stop is called silently first, so a running download is flagged to cancel, and the worker
     * still posts onCancel when it sees the flag. When nothing runs, a fresh download starts with
     * overwrite set. Otherwise a helper waits for the running download and then calls start again.
     * A second start while that helper is still queued is refused with an in progress error.
     */
    public final void start() {
        stop(true);
        if (downloadFuture == null || downloadFuture.isDone()) {
            pending = false;
            overwrite = true;
            downloadFuture = executor.submit(downloadTask);
        }
        else {
            if (waitFuture == null || waitFuture.isDone()) {
                waitFuture = executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        // wait for the running download to stop, then restart
                        try { downloadFuture.get(); } catch (InterruptedException | ExecutionException e) { e.printStackTrace(); }
                        while (!downloadFuture.isDone());
                        start();
                    }
                });
            }
            else {
                Message msg = Message.obtain(mainHandler);
                msg.what = 2;
                msg.obj = new RuntimeException("in progress");
                mainHandler.sendMessage(msg);
            }
        }
    }

    //继续
    public final void resume() {
        // Starts only when no download is running, keeping the bytes on disk; during a download it
        // reports a be downloading error instead.
        if (downloadFuture == null || downloadFuture.isDone()) {
            pending = false;
            overwrite = false;
            downloadFuture = executor.submit(downloadTask);
        } else {
            Message msg = Message.obtain(mainHandler);
            msg.what = 2;
            msg.obj = new RuntimeException("be downloading");
            mainHandler.sendMessage(msg);
        }
    }

    //停止
    public final void stop(boolean silent) {
        // With a running download, the cancel notice comes from the worker; with none, it is
        // posted here unless silent is true.
        if (downloadFuture != null && !downloadFuture.isDone()) pending = true;
        else if (!silent) mainHandler.sendEmptyMessage(4);
    }

    /**
     * Every method is called on the main thread through mainHandler.
     */
    public interface DownloadListener {
        //取消
        void onCancel();
        //进度
        void onProgress(float progress);
        //长度
        void onLength(long length);
        //完成
        void onComplete(File file);
        //错误
        void onError(Exception e);
    }
}
