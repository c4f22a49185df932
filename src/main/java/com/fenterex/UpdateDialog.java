/*
 * Runs an app-update dialog whose single animated button drives a download, verify and install
 * cycle for an APK file. The button's integer state decides what a click does in onClick. The
 * FileDownloader listener callbacks move the button between those states and mirror each step into
 * a notification. An already-downloaded file opens the dialog in the install state; otherwise the
 * start label gets the download size, fetched on a worker thread. onCreate builds the views,
 * downloader and notification that onClick and the callbacks use, and a forced update removes
 * every way of closing the dialog.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.lib.views.weidgets.progress_button.AnimButtonLayout;
import com.fenterex.lib.views.weidgets.progress_button.AnimDownloadProgressButton;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public final class UpdateDialog extends Dialog implements View.OnClickListener {
    final String clickToInstallText;
    final String continueText;
    private String downloadUrl;
    final String downloadFinishedText;
    final String downloadFailedText;
    final String downloadNewVersionText;
    final String restartDownloadText;
    final String installNowText;
    final String startDownloadText;
    final String stopDownloadText;
    private final String verifyingText;
    private final String forceUpdateTipsText;
    /**
     * apkReady marks a downloaded or already present file. wifiWarning starts true and is cleared
     * only when the user confirms a non-Wi-Fi download, so later state-0 clicks skip the confirm
     * dialog.
     */
    boolean apkReady, wifiWarning;
    @Nullable
    private ImageView closeButton;
    private TextView messageView;
    private RelativeLayout rootLayout;
    File apkFile;
    /**
     * Written by onLength and by the size fetch in showDownloadSize; empty means the size is not
     * known yet.
     */
    String sizeText;
    private String message;
    AnimButtonLayout updateButton;
    FileDownloader downloader;
    NotificationHelper notification;
    Context context;
    private boolean forceUpdate;
    /**
     * Two fixed decimals, used for both sizes and percentages, e.g. 12.5 becomes "12.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Loads every label by resource name; no views exist until onCreate runs.
     */
    public UpdateDialog(Context context, boolean forceUpdate, String message, String downloadUrl, boolean apkReady, File apkFile) {
        super(context, ResourceUtil.getIdentifier(context, "style", "LSDialog"));
        this.wifiWarning = true;
        this.context = context;
        this.forceUpdate = forceUpdate;
        this.message = message;
        this.downloadUrl = downloadUrl;
        this.apkReady = apkReady;
        this.apkFile = apkFile;
        this.installNowText = ResourceUtil.getString(context, "ls_install_now");
        this.startDownloadText = ResourceUtil.getString(context, "ls_start_download");
        this.stopDownloadText = ResourceUtil.getString(context, "ls_stop_download");
        this.restartDownloadText = ResourceUtil.getString(context, "ls_restart_download");
        this.downloadFinishedText = ResourceUtil.getString(context, "ls_download_finished");
        this.downloadFailedText = ResourceUtil.getString(context, "ls_download_failed");
        this.verifyingText = ResourceUtil.getString(context, "ls_verifying_installation_file");
        this.downloadNewVersionText = ResourceUtil.getString(context, "ls_download_new_version_");
        this.clickToInstallText = ResourceUtil.getString(context, "ls_please_click_to_install");
        this.continueText = ResourceUtil.getString(context, "ls_continue");
        this.forceUpdateTipsText = ResourceUtil.getString(context, "ls_force_update_tips");
    }

    /**
     * Resolves the id by name inside rootLayout, so it only works after onCreate has inflated that
     * layout.
     */
    private View findChildView(String id) {
        return this.rootLayout.findViewById(ResourceUtil.getIdentifier(this.getContext(), "id", id));
    }

    @Override
    public final void onClick(View v) {
        // A forced update keeps the dialog open and only shows the tips toast; otherwise the click
        // cancels it.
        if (v == this.closeButton) {
            if (this.forceUpdate) {
                ToastUtil.toastDelayed(this.context, forceUpdateTipsText, 0L);
            } else {
                this.cancel();
            }
        } else if (v == this.updateButton) {
            // States used here: 0 start, 1 downloading, 2 verifying, 3 paused, 4 file ready, 5
            // failed or invalid.
            int state = this.updateButton.getState();
            switch (state) {
                case 0:
                    // Off Wi-Fi with the warning still armed, the download starts only from
                    // onConfirm, not from this click.
                    if (wifiWarning && !"WIFI".equals(CoreData.getInstance().getNetworkType())) {
                        WifiConfirmDialog wifiConfirmDialog = new WifiConfirmDialog(context);
                        wifiConfirmDialog.show();
                        wifiConfirmDialog.confirmListener = new WifiConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                wifiWarning = false;
                                downloader.resume();
                                updateButton.setState(1, "connecting");
                            }
                        };
                        // The button stays in state 0 until the confirm dialog is answered.
                        break;
                    } else {
                        this.downloader.resume();
                    }
                    this.updateButton.setState(1, "connecting");
                    break;
                case 1:
                    // Pauses the download; a later click in state 3 calls resume() to continue it.
                    this.downloader.stop(false);
                    this.updateButton.setState(3, continueText);
                    break;
                case 2:
                    // A click while verifying only reapplies state 2 and starts no second
                    // verification.
                    this.updateButton.changeState(2);
                    break;
                case 3:
                    this.downloader.resume();
                    this.updateButton.setState(1, "connecting");
                    break;
                case 4:
                    // Disabled until onVerified runs, so repeated clicks cannot start parallel
                    // verify threads.
                    this.updateButton.setEnabled(false);
                    this.updateButton.setState(2, verifyingText);
                    InstallVerifier.VerifyCallback callback = new InstallVerifier.VerifyCallback() {
                        @Override
                        public final void onVerified(boolean isValid) {
                            if (isValid) {
                                updateButton.setState(4, installNowText);
                            } else {
                                updateButton.setState(5, restartDownloadText);
                            }
                            updateButton.setEnabled(true);
                        }
                    };
                    // verify the downloaded file off the main thread, report back on the main looper
                    InstallResultHandler handler = new InstallResultHandler(Looper.getMainLooper(), this.context, this.apkFile, callback);
                    // ApkVerifyTask runs on its own thread, and the handler bound to the main
                    // looper brings the result back to the callback.
                    new Thread(new ApkVerifyTask(this.apkFile, handler)).start();
                    break;
                case 5:
                    // State 5 resets progress and calls start() instead of resume(), so the
                    // download begins again from nothing.
                    this.updateButton.progressButton.setProgress(0.0F);
                    this.downloader.start();
                    this.updateButton.setState(1, "connecting");
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and attached later by setContentView.
        this.rootLayout = (RelativeLayout) LayoutInflater.from(this.getContext()).inflate(ResourceUtil.getIdentifier(this.getContext(), "layout", "ls_view_dialog_update"), null, false);
        this.updateButton = (AnimButtonLayout) this.findChildView("ls_btn_dialog_update");
        this.messageView = (TextView) this.findChildView("ls_btn_dialog_msg");
        this.messageView.setTextIsSelectable(true);
        this.updateButton.setOnClickListener(this);
        this.notification = new NotificationHelper(this.getContext());
        // The target path comes from apkFile, so apkFile must be non-null before onCreate.
        this.downloader = new FileDownloader(this.getContext(), this.downloadUrl, this.apkFile.getAbsolutePath(), new FileDownloader.DownloadListener() {
            @Override
            public final void onCancel() {
                // A cancelled download lands in the paused state, so the next click resumes it.
                updateButton.setState(3, continueText);
                notification.showNotification(String.format(downloadNewVersionText, InstallVerifier.versionName), stopDownloadText, 0, null);
            }

            @Override
            public final void onProgress(float progress) {
                // Progress is a percentage: 42.5 gives the text "42.50%" and the notification bar
                // value (int) 42.
                String progressText = decimalFormat.format(progress) + "%";
                notification.showNotification(String.format(downloadNewVersionText, InstallVerifier.versionName), progressText, (int) progress, null);
                // changeState(1) puts the button in its downloading state and hands back the
                // progress button to update.
                AnimDownloadProgressButton progressButton = updateButton.changeState(1).progressButton;
                // animate inside the button's range, otherwise clamp to 0 or 100
                if (progress >= progressButton.minProgress && progress < progressButton.maxProgress) {
                    progressButton.currentText = progressText;
                    progressButton.toProgress = progress;
                    progressButton.progressAnimator.start();
                    return;
                }
                if (progress < progressButton.minProgress) {
                    progressButton.progress = 0.0F;
                    return;
                }
                if (progress >= progressButton.maxProgress) {
                    progressButton.progress = 100.0F;
                    progressButton.currentText = progressText;
                    progressButton.invalidate();
                }
            }

            @Override
            public final void onLength(long length) {
                // A negative length means the size is unknown and keeps any sizeText already
                // present.
                if (length >= 0L) sizeText = UpdateDialog.this.formatSize(length);
            }

            @Override
            public final void onComplete(File file) {
                // Only a non-empty file counts as a finished download; a null or empty result goes
                // to the restart state.
                if (file != null && file.length() > 0L) {
                    apkFile = file;
                    apkReady = true;
                    // Stores the file's byte length under its file name in the "update_pref"
                    // preferences.
                    context.getSharedPreferences("update_pref", Context.MODE_PRIVATE).edit().putLong(file.getName(), file.length()).apply();
                    notification.showNotification(String.format(downloadNewVersionText, InstallVerifier.versionName), downloadFinishedText + "，" + clickToInstallText, 100, InstallVerifier.getInstallIntent(getContext().getApplicationContext(), apkFile));
                    // Switching to state 4 and then clicking starts the verification of case 4 at
                    // once, without a user tap.
                    updateButton.changeState(4);
                    updateButton.performClick();
                } else {
                    updateButton.setState(5, restartDownloadText);
                    notification.showNotification(String.format(downloadNewVersionText, InstallVerifier.versionName), downloadFailedText, 0, null);
                    ToastUtil.toast(context, downloadFailedText);
                }
            }

            @Override
            public final void onError(Exception e) {
                ToastUtil.toast(context, downloadFailedText + "：" + e.getMessage());
                notification.showNotification(String.format(downloadNewVersionText, InstallVerifier.versionName), downloadFailedText, 0, null);
                // Timeouts, unknown hosts and socket errors return to state 0, so the next click
                // resumes through the Wi-Fi check; any other error goes to state 5, which restarts
                // from zero.
                if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SocketException) {
                    updateButton.setState(0, startDownloadText + " (" + sizeText + ")");
                } else {
                    updateButton.setState(5, restartDownloadText);
                }
            }
        });
        // Touches outside the dialog never dismiss it, forced or not.
        this.setCanceledOnTouchOutside(false);
        // The message is parsed as HTML; API 24 and later take the flagged overload, older
        // versions the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.messageView.setText(Html.fromHtml(this.message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            this.messageView.setText(Html.fromHtml(this.message));
        }
        this.setContentView(this.rootLayout);
        // A ready file shows the install label and the finished notification at once; verification
        // waits for the first click.
        if (this.apkReady) {
            this.updateButton.setState(4, this.installNowText);
            this.notification.showNotification(String.format(this.downloadNewVersionText, InstallVerifier.versionName), downloadFinishedText + "，" + clickToInstallText, 100, InstallVerifier.getInstallIntent(this.getContext().getApplicationContext(), apkFile));
        } else {
            this.updateButton.setState(0, startDownloadText);
            this.showDownloadSize();
        }

        // Back-key and cancel dismissal are allowed only when the update is not forced.
        this.setCancelable(!forceUpdate);
        if (!forceUpdate) {
            // The close button is built in code, padded by 4dp and pinned to the end edge of the
            // root layout.
            this.closeButton = new ImageView(this.getContext());
            this.closeButton.setImageResource(ResourceUtil.getIdentifier(this.getContext(), "drawable", "ls_icon_update_close"));
            int padding = DensityUtil.dp2px(this.getContext(), 4.0F);
            this.closeButton.setPadding(padding, padding, padding, padding);
            this.closeButton.setOnClickListener(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            this.rootLayout.addView(this.closeButton, layoutParams);
        }

    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a non-forced dialog clears UpdateChecker.dialogShowing; the download is stopped in
        // both cases.
        if (!forceUpdate) {
            UpdateChecker.dialogShowing = false;
        }
        this.downloader.stop(true);
    }

    /**
     * Uses binary units: below 1 MiB in KB, below 1 GiB in MB, else GB. For example 512 gives
     * "0.50KB" and 5242880 gives "5.00MB".
     */
    public final String formatSize(long length) {
        StringBuilder builder;
        String unit;
        if (length < 1048576L) {
            builder = new StringBuilder();
            builder.append(this.decimalFormat.format(length / 1024.0));
            unit = "KB";
        } else if (length < 1073741824L) {
            builder = new StringBuilder();
            builder.append(this.decimalFormat.format(length / 1048576.0));
            unit = "MB";
        } else {
            builder = new StringBuilder();
            builder.append(this.decimalFormat.format(length / 1.073741824E9));
            unit = "GB";
        }

        builder.append(unit);
        return builder.toString();
    }

    /**
     * Shows the download size on the start label, and only while the button
     * is in state 0. With no size known yet, it fetches the size on a worker thread and calls
     * itself again. The second pass takes the post() branch so the label is set on the UI thread.
     */
    public final void showDownloadSize() {
        // Does nothing if the button is not built yet or has left state 0.
        if (!(this.updateButton == null || this.updateButton.getState() != 0)) {
            if (TextUtils.isEmpty(this.sizeText)) {
                // fetch the download size first, then come back to show it
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        HttpURLConnection httpURLConnection = null;
                        try {
                            // Reads the Content-Length of a plain GET, with 10-second connect and
                            // read timeouts; getContentLengthLong on API 24 and later also covers
                            // sizes past the int range.
                            httpURLConnection = (HttpURLConnection) (new URL(downloadUrl)).openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setReadTimeout(10000);
                            httpURLConnection.setConnectTimeout(10000);
                            long length;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                length = httpURLConnection.getContentLengthLong();
                            } else {
                                length = httpURLConnection.getContentLength();
                            }
                            // No length (-1) leaves the label without a size, as an exception does.
                            if (length < 0L) return;

                            sizeText = formatSize(length);
                            // Disconnected before the recursive call; the finally block
                            // disconnects again afterwards.
                            httpURLConnection.disconnect();
                            showDownloadSize();
                        } catch (Exception ignored) {
                        } finally {
                            if (httpURLConnection != null) httpURLConnection.disconnect();
                        }

                    }
                })).start();
            } else {
                // Posting moves the label change onto the button's UI thread, since this pass may
                // run on the worker thread.
                this.updateButton.post(new Runnable() {
                    @Override
                    public final void run() {
                        String text = startDownloadText + " (" + sizeText + ")";
                        // Checked again because a click may have left state 0 before the posted
                        // task runs.
                        if (updateButton.getState() == 0) updateButton.progressButton.setCurrentText(text);
                    }
                });
            }
        }

    }
}
