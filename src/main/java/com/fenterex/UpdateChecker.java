package com.fenterex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.File;

/**
 * Offers the update from the init answer ({"version_code","version_name","url","force","desc"}).
 */
public final class UpdateChecker {
    /**
     * True while an UpdateDialog is up; a forced one keeps it true.
     */
    public static boolean dialogShowing;

    public static void check(Activity activity, JSONObject update) {
        if (activity == null || activity.isFinishing() || update == null || dialogShowing) {
            return;
        }
        int versionCode = update.optInt("version_code");
        if (versionCode <= getVersionCode(activity)) {
            return;
        }
        InstallVerifier.versionName = update.optString("version_name");
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        File apkFile = new File(dir, "update/" + activity.getPackageName() + "_" + versionCode + ".apk");
        // UpdateDialog saves a finished download's length under its file name; a file of that
        // length is ready to install.
        long savedLength = activity.getSharedPreferences("update_pref", Context.MODE_PRIVATE).getLong(apkFile.getName(), -1L);
        boolean apkReady = apkFile.isFile() && apkFile.length() == savedLength;
        UpdateDialog dialog = new UpdateDialog(activity, update.optInt("force") == 1, update.optString("desc"), update.optString("url"), apkReady, apkFile);
        dialogShowing = true;
        dialog.show();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
