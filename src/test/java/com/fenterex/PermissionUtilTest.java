/*
 * Checks PermissionUtil's permission requests through the PermissionFragment that
 * PermissionUtil.init attaches to CoreData's SDK activity. request() finds that fragment and asks
 * through it, recording "granted", or "denied" followed by the comma-joined denied names. answer()
 * plays the system permission screen: it takes the activity's pending startActivityForResult and
 * hands back the same names with the given grant results, then idles the looper so the callbacks
 * run.
 */
package com.fenterex;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterex.lib.CoreData;
import com.welrebex.dtwz.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * These are the Android extras that carry the requested names and their grant results in a
     * permission request's result intent.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Activity activity;

    /** The SDK's activity, with the permission fragment attached as ActionLogImp.onCreate attaches it. */
    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before init, because the fragment is attached to the activity CoreData holds,
        // and request() searches this activity's fragments.
        CoreData.getInstance().refreshSDKActivity(activity);
        PermissionUtil.init();
    }

    @Test
    public void requestIsGrantedOrDeniedWithTheDeniedNamesInRequestOrder() {
        List<String> first = request(CAMERA, READ_PHONE_STATE, RECORD_AUDIO);
        answer(PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_DENIED);
        // Only denied names are passed on, in the order they were requested. The granted
        // READ_PHONE_STATE is left out.
        assertEquals("[denied " + CAMERA + "," + RECORD_AUDIO + "]", first.toString());

        // Once a request has been answered, the same fragment accepts a new one.
        List<String> second = request(CAMERA);
        answer(PERMISSION_GRANTED);
        assertEquals("[granted]", second.toString());
    }

    @Test
    public void secondRequestWhileOneIsPendingIsRefusedAtOnce() {
        List<String> first = request(CAMERA);
        List<String> second = request(RECORD_AUDIO);

        // The second request is refused at once with an empty array, so String.join gives "" and
        // the entry is "denied " with a trailing space.
        assertEquals("[denied ]", second.toString());
        assertEquals("[]", first.toString());
        answer(PERMISSION_GRANTED);
        // Only the first request launched a system screen, so nothing is left to answer after it.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("[granted]", first.toString());
        assertEquals("[denied ]", second.toString());
    }

    /** A request through the fragment PermissionUtil.init attached. */
    private List<String> request(String... permissions) {
        List<String> out = new CopyOnWriteArrayList<>();
        PermissionFragment fragment = null;
        // Keeps the last PermissionFragment found. If init attached none, fragment stays null and
        // askPermissions throws a NullPointerException.
        for (android.app.Fragment attached : activity.getFragmentManager().getFragments()) {
            if (attached instanceof PermissionFragment) {
                fragment = (PermissionFragment) attached;
            }
        }
        fragment.askPermissions(permissions, new PermissionUtil.Callback() {
            @Override
            public void onGranted() {
                out.add("granted");
            }

            @Override
            public void onDenied(String[] deniedPermissions) {
                out.add("denied " + String.join(",", deniedPermissions));
            }
        });
        return out;
    }

    /** The system's permission screen answers the pending request. */
    private void answer(int... results) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        // Replays the asked names so that each result lines up with its permission by index.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        GameRun.idle();
    }
}
