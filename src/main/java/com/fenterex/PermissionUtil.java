package com.fenterex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenterex.lib.CoreData;

/**
 * 运行时权限: 检查, 以及通过挂在当前 Activity 上的 PermissionFragment 申请
 */
public final class PermissionUtil {

    private static final String FRAGMENT_TAG = "ls_permission_fragment";

    private static PermissionFragment fragment;

    public interface Callback {
        void onGranted();

        void onDenied(String[] deniedPermissions);
    }

    /**
     * 把 PermissionFragment 挂到 SDK 当前的 Activity 上(已挂过的复用); 没有可用的 Activity 时清空
     */
    public static void init() {
        Activity activity = CoreData.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            fragment = null;
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        Fragment found = manager.findFragmentByTag(FRAGMENT_TAG);
        if (found instanceof PermissionFragment) {
            fragment = (PermissionFragment) found;
            return;
        }
        fragment = PermissionFragment.newInstance();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 没有可用的 Activity 时按全部拒绝回调
     */
    public static void request(String[] permissions, Callback callback) {
        if (fragment == null || fragment.getActivity() == null) {
            init();
        }
        if (fragment == null) {
            callback.onDenied(permissions);
            return;
        }
        fragment.askPermissions(permissions, callback);
    }
}
