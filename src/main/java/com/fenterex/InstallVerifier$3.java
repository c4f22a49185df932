package com.fenterex;

import java.io.File;

/**
 * Verifies the downloaded APK off the main thread and sends the result to the handler.
 */
public final class InstallVerifier$3 implements Runnable {
    private final File apkFile;
    private final InstallResultHandler handler;

    public InstallVerifier$3(File apkFile, InstallResultHandler handler) {
        this.apkFile = apkFile;
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.sendEmptyMessage(InstallVerifier.verify(handler.context, apkFile) ? 1 : 0);
    }
}
