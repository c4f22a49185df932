/*
 * Decides whether the current launch is eligible, using game properties, a launch counter and
 * marker files. The constructor reads the purchaseIsFirExec and purchaseIsFirDay switches and
 * records the first start time once. If either switch is on, it also creates the first-day marker
 * file. isEligible first applies a per-launch on/off sequence from LoginState.configJson, then the
 * first-day rule, then the first-exec rule. Each rule can only turn the result off. Any exception
 * in the file checks yields true.
 */
package com.fenterex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.model.init.GameData;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class FirstRunTracker {
    private final boolean firstDayEnabled;
    private final boolean firstExecEnabled;
    /**
     * Lazily built by getMarkerPath and reused afterwards.
     */
    private String cachedPath;

    public FirstRunTracker(Context ctx) {
        GameData info = CoreData.getInstance().getGameData(ctx);
        firstExecEnabled = "1".equals(info.getProperty("purchaseIsFirExec"));
        firstDayEnabled = "1".equals(info.getProperty("purchaseIsFirDay"));
        // Written only while absent, so it keeps the time of the first construction on this
        // install.
        if (PreferenceUtils.getLong(ctx, "dmp_fir_start_app_date") == 0) {
            PreferenceUtils.putLong(ctx, "dmp_fir_start_app_date", System.currentTimeMillis());
        }
        try {
            if (firstDayEnabled || firstExecEnabled) {
                // The file is never rewritten once it exists, so its last-modified time stays near
                // its creation time, which isEligible compares with today.
                File f = new File(getMarkerPath(ctx));
                if (!f.isFile()) {
                    if (!f.getParentFile().isDirectory()) {
                        f.getParentFile().mkdirs();
                    }
                    f.createNewFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Side effect: every call increments the stored launch counter, so calling isEligible more
     * than once per launch moves the schedule forward. Returns false only when the sequence at
     * configJson "w" → "25" has a 0 for this launch. A missing config, missing keys or an empty
     * array give true.
     */
    private static boolean checkLaunchSchedule(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(
                ParamKeys.dmpLogKey, Context.MODE_PRIVATE);
        int launchCount = sp.getInt(ParamKeys.loginTimeKey, 0) + 1;
        SharedPreferences.Editor e = sp.edit();
        e.putInt(ParamKeys.loginTimeKey, launchCount);
        e.apply();

        if (LoginState.configJson != null) {
            try {
                JSONArray seq = LoginState.configJson.getJSONObject("w").getJSONArray("25");
                final int size = seq.length();
                if (size > 0) {
                    // The sequence repeats: with [1,0,1] and launchCount 5, the index is 4 % 3 =
                    // 1, the entry is 0, and the launch is skipped.
                    final int day = seq.getInt((launchCount - 1) % size);
                    if (day == 0) {
                        return false;
                    }
                }

            } catch (JSONException err) {
            }
        }
        return true;
    }

    /**
     * With suffix "_3" the key becomes "dmp_is_first_3".
     */
    private static void markFirstRunFlag(Context ctx, String suffix) {
        PreferenceUtils.putBoolean(ctx, "dmp_is_first".concat(String.valueOf(suffix)), true);
    }

    /**
     * Compares calendar year and day of year in the default time zone; for example, 23:59 and
     * 00:01 on the next day count as different days.
     */
    private static boolean isSameDay(long lastPopupTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        Calendar lastPopupDate = Calendar.getInstance();
        lastPopupDate.setTime(new Date(lastPopupTime));

        return lastPopupDate.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && lastPopupDate.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR) == 0;
    }

    public final boolean isEligible(Context ctx) {
        if (!checkLaunchSchedule(ctx)) {
            return false;
        }
        if (firstDayEnabled || firstExecEnabled) {
            try {
                boolean eligible = true;
                if (firstDayEnabled) {
                    long startTs = PreferenceUtils.getLong(ctx, "dmp_fir_start_app_date");
                    // A zero start time counts as today. On the first day, eligibility follows
                    // whether the marker file was created today. A missing marker is created, and
                    // the launch counts as eligible.
                    if (startTs == 0 || isSameDay(startTs)) {
                        File f = new File(getMarkerPath(ctx));
                        if (f.isFile()) {
                            eligible = isSameDay(f.lastModified());
                        } else {
                            if (!f.getParentFile().isDirectory()) {
                                f.getParentFile().mkdirs();
                            }
                            f.createNewFile();
                            eligible = true;
                        }
                    } else {
                        // Any launch after the first calendar day fails the first-day rule.
                        eligible = false;
                    }
                }

                if (firstExecEnabled) {
                    // The refer value needs at least two dot-separated parts; otherwise indexing
                    // throws, and the catch below returns true.
                    final String[] refArr = GameCore.getRefer(ctx).split("\\.");
                    // Same directory as the first-day marker, but with an ".fp" prefix and a
                    // trailing "3", so the two markers never collide.
                    String targetFileName = DevInfoStore.getGameInfoDir()
                            + ".ad" + File.separator
                            + ".fp" + refArr[0] + "." + refArr[1]
                            + ctx.getPackageName().replace(".", "") + "3";
                    File sysRecordFile = new File(targetFileName);

                    String str = "_3";

                    // Only the very first execution passes, meaning neither the preference flag
                    // nor the file exists yet. If only one of the two exists, the missing one is
                    // restored and the launch is ineligible. The file lets the state survive
                    // cleared preferences.
                    if (!PreferenceUtils.getBoolean(ctx, "dmp_is_first".concat(String.valueOf(str)), false)) {
                        if (!sysRecordFile.isFile()) {
                            markFirstRunFlag(ctx, str);
                            if (!sysRecordFile.getParentFile().isDirectory()) {
                                sysRecordFile.getParentFile().mkdirs();
                            }
                            sysRecordFile.createNewFile();
                            // Keeps the first-day result, so both rules must pass when both are
                            // enabled.
                            eligible = eligible && true;
                        } else {
                            markFirstRunFlag(ctx, str);
                            eligible = false;
                        }
                    } else {
                        if (!sysRecordFile.isFile()) {
                            if (!sysRecordFile.getParentFile().isDirectory()) {
                                sysRecordFile.getParentFile().mkdirs();
                            }
                            sysRecordFile.createNewFile();
                        }
                        eligible = false;
                    }
                }
                return eligible;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * Path ".ad/.fs<part0>.<part1><package without dots>" under the game info directory.
     */
    private String getMarkerPath(Context ctx) {
        if (TextUtils.isEmpty(cachedPath)) {
            final String[] refArr = GameCore.getRefer(ctx).split("\\.");
            cachedPath = DevInfoStore.getGameInfoDir()
                    + ".ad" + File.separator
                    + ".fs" + refArr[0] + "." + refArr[1]
                    + ctx.getPackageName().replace(".", "");
        }
        return cachedPath;
    }

}
