/*
 * Writes a crash report's properties to a private file named from the current time in milliseconds
 * and the suffix CrashHandler.uploadCrashReports looks for. Reports without error text are not
 * written.
 */
package com.fenterex;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 存储类
 */
public final class CrashReportStore {

    /**
     * flag allows one retry when the file cannot be opened; the retry passes false, so the
     * recursion stops there. Other I/O errors are dropped.
     */
    private static void writeFile(Context context, String f, Properties p, boolean flag) {
        FileOutputStream trace = null;
        try {
            trace = context.openFileOutput(f, Context.MODE_PRIVATE);
            p.store(trace, "error reporter");
            trace.flush();
            trace.close();
        } catch (FileNotFoundException e) {
            if (flag) {
                writeFile(context, f, p, false);
            }
        } catch (IOException e) {

        }  finally {
            if (trace != null) {
                try {
                    trace.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveCrash(Context context, Properties p) {
        String error = p.getProperty("error");
        if (error != null && error.length() > 0) {
            String f = System.currentTimeMillis() + ".ls.crash.properties";
            try {
                writeFile(context, f, p, true);
            } catch (Exception ex) {

            }
        }
    }
}
