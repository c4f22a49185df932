/*
 * Records an uncaught exception's stack trace as a properties file through CrashReportStore, then
 * sends each saved report to the server through LoginApi before passing the exception on. Saving
 * comes before uploading, so a report that fails to send stays on disk and is retried on the next
 * uploadCrashReports call. A file is deleted only when the server answers with code 0 or when the
 * file holds no error text. Both steps need contextRef to be set and its context still alive.
 */
package com.fenterex;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Properties;

import com.fenterex.lib.http.Callback;

import android.support.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃上报
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler to chain to after the report is saved; when null, the trace is printed and the
     * process exits with status 0.
     */
    @Nullable
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Held weakly so the handler does not keep the context alive; when it is unset or collected,
     * uncaughtException skips saving and uploading.
     */
    public WeakReference<Context> contextRef;

    @Nullable
    private Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * 堆栈信息
     */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        if (getContext() != null) {
            Context context = getContext();
            Properties props = new Properties();
            props.put("error", Log.getStackTraceString(e));
            props.put("type", "2");
            CrashReportStore.saveCrash(context, props);
            uploadCrashReports(getContext());
            // Gives the upload started above 300 ms before the exception is passed on and the
            // process may end.
            SystemClock.sleep(300);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            e.printStackTrace();
            System.exit(0);
        }

    }

    /**
     * Files are matched by the same suffix CrashReportStore.saveCrash writes. listFiles returns
     * null when the directory cannot be read, and the method then sends nothing.
     */
    public final void uploadCrashReports(@NonNull final Context context) {
        File[] files = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File ignoredDir, String name) {
                return name.endsWith(".ls.crash.properties");
            }
        });
        if (files == null) return;
        for (final File file : files) {
            Properties props = new Properties();
            FileInputStream trace = null;
            try {
                trace = new FileInputStream(file.getAbsolutePath());
                props.load(trace);
                trace.close();
                trace = null;
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable file is left in place, and the loop moves on to the next one.
                continue;
            }

            String url = props.getProperty("url", "");
            String error = props.getProperty("error");
            // Missing keys fall back to an empty url and to type 2, the type uncaughtException
            // writes.
            String type = props.getProperty("type", "2");
            if (error != null && error.length() > 0) {
                LoginApi loginApi = LoginApi.getInstance();
                try {
                    JSONObject params = new JSONObject();
                    params.put(HookConstants.KEY_URL, url);
                    params.put(HookConstants.KEY_ERROR, error);
                    params.put(HookConstants.KEY_TYPE, type);
                    params.put(HookConstants.KEY_MANUFACTURER, Build.MANUFACTURER);
                    params.put(HookConstants.KEY_MODEL, Build.MODEL);
                    params.put(HookConstants.KEY_SCREEN_WIDTH, "" + DensityUtil.getScreenWidth(context));
                    params.put(HookConstants.KEY_SCREEN_HEIGHT, "" + DensityUtil.getScreenHeight(context));
                    params.put(HookConstants.KEY_OS_VERSION, Build.VERSION.RELEASE);
                    params.put(HookConstants.KEY_PACKAGE_NAME, context.getPackageName());
                    params.put(HookConstants.KEY_DEVICE_ID, DeviceInfoUtil.getDeviceId(context));
                    params.put(HookConstants.KEY_ANDROID_ID, DeviceInfoUtil.getAndroidId(context));
                    // The parameters are signed by RequestSigner before upload; if building them
                    // throws JSONException, the file is kept for a later call.
                    loginApi.uploadBugReport(false, RequestSigner.sign(context, params).toString(), new Callback() {

                        @Override
                        @WorkerThread
                        public void callback(String result) {
                            if (result != null && result.length() > 0) {
                                try {
                                    // Only a JSON answer with code 0 removes the file; an empty,
                                    // unparsable or other answer leaves it for a retry.
                                    if (new JSONObject(result).optInt("code", -1) == 0) file.delete();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else file.delete();
        }
    }
}
