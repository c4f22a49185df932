/*
 * Decides, once per process, whether calls should be forwarded to the BaiduAction SDK. The
 * constructor records whether the SDK class can be loaded. isActive then requires that, the
 * caller-set enabled flag, LoginState.ready and the rollout check. isInRollout puts the device in
 * a bucket from 0 to 99 using a CRC32 of its device id. It stores only the in/out decision in
 * preferences and caches it in memory, so later runs and later calls reuse it.
 */
package com.fenterex;

import com.baidu.mobads.action.BaiduAction;
import com.fenterex.lib.app.LSApplication;

import java.util.Random;
import java.util.zip.CRC32;

public class BaiduActionManager {
    
    /**
     * Preference key that holds the stored rollout decision: 1 for in, 2 for excluded, 0 if not
     * yet decided.
     */
    private static final String logRegStartKey = BaiduActionManager.class.getName() + "_is_log_reg_Start";


    /**
     * Private so that the only instance is the one built by InstanceHolder; looking the class up
     * by name lets a missing SDK be detected as a ClassNotFoundException.
     */
    private BaiduActionManager() {
        boolean baiduSDKAvailable;
        try {
            Class.forName("com.baidu.mobads.action.BaiduAction");
            baiduSDKAvailable = true;
        } catch (ClassNotFoundException e) {
            baiduSDKAvailable = false;
        }
        this.baiduAvailable = baiduSDKAvailable;
    }

    public static BaiduActionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean baiduAvailable;
    /**
     * Starts false, so isActive stays false until a caller sets this.
     */
    public boolean actionEnabled;

    public final boolean isActive() {
        return baiduAvailable && actionEnabled
               && LoginState.ready && isInRollout();
    }

    public final void forwardPermissionResult(final int requestCode,
                                        String[] permissions,
                                        int[] grantResults) {
        if (isActive()) {
            BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Zero or less means no rollout limit: every device counts as in the rollout, and nothing is
     * read or stored.
     */
    public short rolloutPercent;
    /**
     * Same coding as the stored value; once it is nonzero, later calls ignore changes to
     * rolloutPercent for the rest of the process.
     */
    private int cachedBucket = 0;
    
    public final boolean isInRollout() {
        boolean inRollout;
        if (rolloutPercent > 0) {
            if (cachedBucket == 0) {
                
                // stored bucket: 1 = in rollout, 2 = excluded, 0 = not decided yet
                long bucket = PreferenceUtils.getInt(LSApplication.getInstance(), logRegStartKey);
                if (bucket == 0) {
                    try {
                        CRC32 crc32 = new CRC32();
                        crc32.update(DeviceInfoUtil.getDeviceId(LSApplication.getInstance()).getBytes());
                        // getValue is an unsigned 32-bit value held in a long, so the remainder is
                        // always 0 to 99.
                        bucket = crc32.getValue() % 100;
                    } catch (Exception e) {
                        try {
                            // Fallback when the device id or hashing throws; if this also throws,
                            // bucket stays 0.
                            bucket = new Random().nextInt(100);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                    // Buckets at or above the percent are in: with rolloutPercent 30, bucket 45 is
                    // in and bucket 10 is excluded; a bucket left at 0 is excluded for any
                    // positive percent.
                    inRollout = bucket >= rolloutPercent;

                    cachedBucket = !inRollout ? 2 : 1;
                    // Persisted so that the random fallback, or a later change to the device id,
                    // cannot move this device between groups.
                    PreferenceUtils.putInt(LSApplication.getInstance(), logRegStartKey, cachedBucket);
                } else {
                    // Here bucket is the stored code (1 or 2), not a 0–99 bucket.
                    inRollout = bucket == 1;
                    cachedBucket = inRollout ? 1 : 2;
                }
                
            } else {
                inRollout = this.cachedBucket == 1;
            }
            

            return inRollout;
        } else {
            inRollout = true;
        }

        return inRollout;
    }
    
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * makes that construction happen only once across threads.
     */
    static final class InstanceHolder {
        private static final BaiduActionManager INSTANCE = new BaiduActionManager();
    }
    
}
