package com.fenterex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Checks a downloaded update before it is installed, and builds the install intent. The check runs
 * on a worker thread (ApkVerifyTask) and is reported on the main looper (InstallResultHandler).
 */
public final class InstallVerifier {
    /**
     * Version name of the offered update, set by UpdateChecker.
     */
    public static String versionName;

    /**
     * From API 24 the package installer gets the file through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public static Intent getInstallIntent(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * A valid update is a readable APK of this app's own package.
     */
    static boolean verify(Context context, File apk) {
        if (apk == null || !apk.isFile() || apk.length() == 0L) {
            return false;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return info != null && context.getPackageName().equals(info.packageName);
    }

    public interface VerifyCallback {
        void onVerified(boolean isValid);
    }
}
