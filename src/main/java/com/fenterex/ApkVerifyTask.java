package com.fenterex;

import java.io.File;

/**
 * Verifies the downloaded APK off the main thread and sends the result to the handler.
 */
public final class ApkVerifyTask implements Runnable {
    private final File apkFile;
    private final InstallResultHandler handler;

    public ApkVerifyTask(File apkFile, InstallResultHandler handler) {
        this.apkFile = apkFile;
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.sendEmptyMessage(InstallVerifier.verify(handler.context, apkFile) ? 1 : 0);
    }
}
