/*
 * Holds runtime-permission helpers. init attaches a view-less PermissionFragment to the SDK's
 * current activity. hasPermission checks a single permission, and Callback reports granted or
 * denied results.
 */
package com.fenterex;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenterex.lib.CoreData;

/**
 * 运行时权限: 检查, 以及把申请用的 PermissionFragment 挂到当前 Activity 上
 */
public final class PermissionUtil {

    private static final String FRAGMENT_TAG = "ls_permission_fragment";

    public interface Callback {
        void onGranted();

        void onDenied(String[] deniedPermissions);
    }

    /**
     * 把 PermissionFragment 挂到 SDK 当前的 Activity 上, 已挂过的不再重复
     */
    public static void init() {
        Activity activity = CoreData.getInstance().getActivity();
        // Without a live activity there is nothing to attach to, so init does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        // The tag lookup keeps repeated init calls from adding a second fragment.
        if (manager.findFragmentByTag(FRAGMENT_TAG) instanceof PermissionFragment) {
            return;
        }
        manager.beginTransaction().add(PermissionFragment.newInstance(), FRAGMENT_TAG).commitAllowingStateLoss();
        // Runs the commit at once, so a lookup by tag finds the fragment right after init returns.
        manager.executePendingTransactions();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before Android M, permissions are granted at install, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
