package com.fenterex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * Gets the result of ApkVerifyTask (what 1 = valid) on the main looper: a valid APK goes to
 * the package installer, then the callback hears the result.
 */
public final class InstallResultHandler extends Handler {
    final Context context;
    private final File apkFile;
    private final InstallVerifier.VerifyCallback callback;

    public InstallResultHandler(Looper looper, Context context, File apkFile, InstallVerifier.VerifyCallback callback) {
        super(looper);
        this.context = context;
        this.apkFile = apkFile;
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        boolean isValid = msg.what == 1;
        if (isValid) {
            context.startActivity(InstallVerifier.getInstallIntent(context, apkFile));
        }
        callback.onVerified(isValid);
    }
}
