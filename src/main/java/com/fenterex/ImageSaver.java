/*
 * Renders a view into a white-backed bitmap, then writes it as a PNG into the shared Pictures
 * collection, choosing the storage route by API level. The bitmap is freed whether the write
 * succeeds or throws, and failures reach the caller as IOException.
 */
package com.fenterex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a picture of a view to the gallery (Pictures), e.g. the account card after registering.
 */
public final class ImageSaver {

    private ImageSaver() {
    }

    /**
     * Android 10 and later write through MediaStore; older versions write the file into the
     * public Pictures directory (WRITE_EXTERNAL_STORAGE) and have it scanned.
     */
    public static void saveImage(Activity activity, View view) throws IOException {
        Bitmap bitmap = drawView(view);
        // The millisecond timestamp keeps names distinct across saves, giving a name of the form
        // App_<millis>.png.
        String fileName = DeviceInfoUtil.getAppName(activity) + "_" + System.currentTimeMillis() + ".png";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                ContentResolver resolver = activity.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null Uri means the MediaStore row could not be created, and it is reported as
                // an IOException rather than passed on.
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("cannot open " + uri);
                }
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The exists check comes first because mkdirs returns false for a directory that
                // is already there.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                File file = new File(dir, fileName);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                // Without this scan the file would not show in the gallery until the media scanner
                // finds it on its own.
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
            }
        } finally {
            // The bitmap is drawn before the try, so it is released here even when the write
            // throws.
            bitmap.recycle();
        }
    }

    private static Bitmap drawView(View view) {
        // A view that is not yet laid out has zero size, so it is measured with no constraints and
        // laid out at its wanted size. That size must come out nonzero, because createBitmap
        // rejects a zero width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill comes first, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
