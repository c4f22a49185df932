/*
 * Headless retained fragment that runs one runtime-permission request at a time. askPermissions
 * stores the callback under a random request code and calls requestPermissions;
 * onRequestPermissionsResult looks that callback up by code, removes it, and reports onGranted or
 * onDenied with the denied names. The permissionRequesting flag, shared by both methods, turns
 * away a second request until a result arrives. Below API 23 the callback is granted at once
 * without asking.
 */
package com.fenterex;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PermissionFragment extends Fragment {

    private SparseArray<PermissionUtil.Callback> pendingCallbacks = new SparseArray<>();
    private Random random = new Random();
    private boolean permissionRequesting;

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps pendingCallbacks and the flag across configuration changes,
        // so a result delivered after rotation still finds its callback.
        setRetainInstance(true);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reset before the lookup, so even a result with an unknown code unblocks later requests.
        permissionRequesting = false;

        PermissionUtil.Callback callback = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);

        if (callback == null) {
            return;
        }

        List<String> deniedPermissions = new ArrayList<>();

        // Pairs grantResults with permissions by index: results GRANTED, DENIED for two
        // permissions report only the second as denied.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }

        if (deniedPermissions.size() == 0) {
            callback.onGranted();
        } else {
            callback.onDenied(deniedPermissions.toArray(new String[0]));
        }
    }

    public final void askPermissions(String[] permissions, PermissionUtil.Callback callback) {
        if (permissionRequesting) {
            // A concurrent call is answered at once with onDenied and an empty array, and no
            // request code is stored for it.
            callback.onDenied(new String[0]);
            Log.w(getClass().getSimpleName(), "Can reqeust only one set of permissions at a time");
            return;
        }

        permissionRequesting = true;

        int maxTryCount = 10;
        int tryCount = 0;

        int requestCode;

        do {
            // Codes range from 0 to 65534. At most 10 draws are made to avoid a code that is still
            // pending.
            requestCode = random.nextInt(65535);
            tryCount += 1;
        } while (pendingCallbacks.indexOfKey(requestCode) >= 0 && tryCount < maxTryCount);

        pendingCallbacks.put(requestCode, callback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        } else {
            // Runtime prompts exist only from API 23, so here the flag is reset and the callback
            // succeeds immediately.
            permissionRequesting = false;
            callback.onGranted();
        }
    }
}
