/*
 * Checks three installed packages against versions listed in a text file fetched over HTTP and, if
 * any differ, downloads all three APKs, installs them and then offers a reboot. checkApkVer starts
 * CheckVerTask, whose result feeds openDialog_download. The dialog's start button calls
 * downloadApk, which enqueues three DownloadManager jobs and starts statusPoller.
 * onDownloadComplete records each finished job; once all three have succeeded it passes each file
 * through installApk to installPackage, whose session callbacks set the updated flags. The flags,
 * dialog views and download ids are activity fields shared by these steps, and the progress bar
 * runs 0–8 for downloads and 8–16 for installs.
 */
package com.melrodor.optowebsite;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned anew on every version check, because an AsyncTask can be executed only once.
     */
    CheckVerTask task;
    /**
     * Set to this activity in onCreate and used by listeners and callbacks that need a Context,
     * such as toasts and the package installer.
     */
    Context context;
    AlertDialog alertDialog;
    /**
     * Targets in the app's external Downloads directory, assigned in downloadApk; the session
     * callback deletes all three once every install has finished.
     */
    File fileScannerService, fileThis, fileOpticonScan;
    ProgressBar progressBarDialog;
    TextView textViewDialog, textViewDialogDescription;
    final String TAG = "OpticonDownload";

    DownloadManager downloadManager;
    /**
     * Stays null until installPackage first runs, which is why onPause tests it before
     * unregistering callbacks.
     */
    PackageInstaller packageInstaller = null;
    /**
     * Every session opened by installPackage adds its callback here so that onPause can unregister
     * them all.
     */
    List<PackageInstaller.SessionCallback> sessionCallbacks = new ArrayList<>();
    /**
     * Hold the ids returned by DownloadManager.enqueue; onDownloadComplete matches broadcast ids
     * against them, statusPoller queries them and onPause removes all three.
     */
    long downloadIdScannerService = 1, downloadIdOpticonScan = 1, downloadIdThis = 1;
    /**
     * The downloaded flags are set by onDownloadComplete and the updated flags by session
     * callbacks; openDialog_download clears all of them. isCompletedUpdate gates the reboot on the
     * OK button.
     */
    boolean downloadedScannerService = false, downloadedOpticonScan = false, downloadedThis = false,
            updatedScannerService = false, updatedOpticonScan = false, updatedThis = false,
            failedDownload = false, isCompletedUpdate = false;
    /**
     * Server values come from the fetched text file and local values from each installed
     * versionName; a local value stays null when its package lookup fails.
     */
    String serverVerScannerService, localVerScannerService, serverVerOpticonScan, localVerOpticonScan, serverVerThis, localVerThis;

    //onCreate 1回目だけ動く
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored so that anonymous listeners and callbacks can reach the activity as a Context.
        context = this;

        //ダウンロードマネージャー取得
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        //ダウンロードボタン
        Button buttonDownload = findViewById(R.id.buttonDownload);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts the version check; the dialog appears after the background request
                // returns.
                checkApkVer();
            }
        });
        //Webへのリンクボタン
        Button buttonWeb = findViewById(R.id.buttonWeb);
        buttonWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the configured site in whichever app handles ACTION_VIEW for that URI.
                Uri webpage = Uri.parse(getString(R.string.opto_website_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        try {
            //UPDATEアクションで起動された場合
            Intent intent = getIntent();
            Log.d(TAG, "Action:" + intent.getAction());
            // When the launching intent has no action, getAction() returns null and equals throws,
            // which the catch swallows; any action other than "UPDATE" also skips the dialog.
            if (intent.getAction().equals("UPDATE")) {
                //ダイアログ
                View dlView = getLayoutInflater().inflate(R.layout.dialog_download, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                textViewDialog = dlView.findViewById(R.id.textViewDialog);
                textViewDialogDescription = dlView.findViewById(R.id.textViewDescription);
                Button dl = dlView.findViewById(R.id.buttonStartDownload);
                progressBarDialog = dlView.findViewById(R.id.progressBar);
                // Reuses the download layout as a plain message by hiding its description,
                // progress bar and start button.
                textViewDialog.setText("インストールが完了しました。\n再起動してください。");
                textViewDialogDescription.setVisibility(View.GONE);
                progressBarDialog.setVisibility(View.GONE);
                dl.setVisibility(View.GONE);

                builder.setView(dlView);
                builder.setTitle(R.string.dialog_download_title);
                builder.setNegativeButton(getString(R.string.dialog_cancel), null);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
                        // PowerManager.reboot requires the REBOOT permission, which the platform
                        // grants only to privileged or platform-signed apps; without it the call
                        // throws SecurityException.
                        manager.reboot(null);
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //onCreateの後に動く
    @Override
    protected void onStart() {
        super.onStart();

        //DL完了受け取り
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Paired with the unregister in onStop, so completion broadcasts are handled only between
        // onStart and onStop.
        registerReceiver(onDownloadComplete, filter);
    }

    //Activityがバックグラウンドに送られる
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(onDownloadComplete);
        // Leaving the foreground ends the activity and removes its task, so the next launch runs
        // onCreate again with fresh fields.
        finishAndRemoveTask(); //タスクマネージャーからも削除
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //ポーズ状態に行く
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing aborts any update in progress: it stops polling, closes the dialog, drops the
        // session callbacks and removes the three downloads.
        handler.removeCallbacks(statusPoller);
        if (alertDialog != null) alertDialog.dismiss();

        //インストーラーコールバック
        if (packageInstaller != null)
            for (PackageInstaller.SessionCallback sessionCallback : sessionCallbacks)
                packageInstaller.unregisterSessionCallback(sessionCallback);

        //apkのダウンロードをキャンセル
        if (downloadManager != null) {
            // DownloadManager.remove cancels a job that is still running and deletes its
            // downloaded file.
            downloadManager.remove(downloadIdScannerService);
            downloadManager.remove(downloadIdOpticonScan);
            downloadManager.remove(downloadIdThis);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //ダウンロード・インストールダイアログ
    void openDialog_download(boolean need_update) {
        // Clearing every flag keeps results from an earlier failed or cancelled attempt from
        // counting toward this one.
        downloadedScannerService = false;
        downloadedOpticonScan = false;
        downloadedThis = false;
        updatedScannerService = false;
        updatedOpticonScan = false;
        updatedThis = false;
        failedDownload = false;
        isCompletedUpdate = false;

        //ダイアログ
        View dlView = getLayoutInflater().inflate(R.layout.dialog_download, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        textViewDialog = dlView.findViewById(R.id.textViewDialog);
        textViewDialogDescription = dlView.findViewById(R.id.textViewDescription);
        progressBarDialog = dlView.findViewById(R.id.progressBar);
        Button dl = dlView.findViewById(R.id.buttonStartDownload);
        dl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dl.setVisibility(View.GONE);
                // Cancel stays disabled through download and install; each failure path and the
                // final completion enable it again.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                textViewDialog.setText("ダウンロードしています...");
                // Sixteen steps: getStatus creeps up to 7 while downloads run, the receiver sets 8
                // when all three are done, install progress climbs to 15 and completion sets 16;
                // the secondary bar marks the end of the current phase.
                progressBarDialog.setMax(16);
                progressBarDialog.setSecondaryProgress(8);
                downloadApk();
            }
        });

        //ダイアログ設定
        builder.setView(dlView);
        builder.setTitle(R.string.dialog_download_title);
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK is hidden until the installs finish, and this flag guards the reboot as well.
                if (isCompletedUpdate) {
                    PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
                    manager.reboot(null);
                }
            }
        });

        ///////////////////////////////////////////////////////////////////////////////////ダイアログ開く
        if (need_update) {
            // Only the first mismatch, in the order tested below, is described, even though the
            // download step fetches all three packages.
            boolean isSSver = serverVerScannerService.equals(localVerScannerService);
            boolean isOSver = serverVerOpticonScan.equals(localVerOpticonScan);
            boolean isDLver = serverVerThis.equals(localVerThis);
            if (!isSSver) {
                textViewDialog.setText("ScannerService\n");
                textViewDialog.append("現在のバージョン\n");
                textViewDialog.append("ver :" + localVerScannerService + "\n");
                textViewDialog.append("更新バージョン\n");
                textViewDialog.append("ver :" + serverVerScannerService);
            } else if (!isOSver) {
                textViewDialog.setText("OpticonScan\n");
                textViewDialog.append("現在のバージョン\n");
                textViewDialog.append("ver :" + localVerOpticonScan + "\n");
                textViewDialog.append("更新バージョン\n");
                textViewDialog.append("ver :" + serverVerOpticonScan);
            } else if (!isDLver) {
                textViewDialog.setText("本アプリ(Download)\n");
                textViewDialog.append("現在のバージョン\n");
                textViewDialog.append("ver :" + localVerThis + "\n");
                textViewDialog.append("更新バージョン\n");
                textViewDialog.append("ver :" + serverVerThis);
            }
        } else {
            // Up to date: only localVerScannerService is shown, and the download controls are
            // hidden so that Cancel is the only action.
            textViewDialog.setText("現在のバージョンは最新です。\n");
            textViewDialog.append("ver " + localVerScannerService);
            textViewDialogDescription.setVisibility(View.GONE);
            progressBarDialog.setVisibility(View.GONE);
            dl.setVisibility(View.GONE);
        }
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the buttons only after show(), so hiding OK must come after it; the
        // session callback shows OK again once all three installs succeed.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    //apkインストール
    private void installApk(File apk, String packageName) {
        try {
            InputStream inputStream = new FileInputStream(apk);
            installPackage(context, inputStream, packageName); //インストール実行
        } catch (Exception e) {
            // Errors from opening the file or writing the session end up here. Each of the three
            // installApk calls catches its own errors, so the remaining installs still run.
            Log.e(TAG, e.getMessage());
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            textViewDialog.setText("インストールに失敗しました。\n再試行してください。");
            progressBarDialog.setVisibility(View.GONE);
        }
    }

    //インストール実行
    public boolean installPackage(Context context, InputStream in, String packageName) throws IOException {

        // Stored in the field so that onPause can unregister the callbacks added below.
        packageInstaller = context.getPackageManager().getPackageInstaller();

        //インストールを開始
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName(packageName);
        // The session is tied to packageName through setAppPackageName, so it accepts an APK only
        // for that package.
        int sessionId = packageInstaller.createSession(sessionParams); //セッション作成

        //インストール後の動作(このセッションのみ)
        PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                Log.v(TAG, "SessionCallback#onCreate : " + sessionId);
            }

            @Override
            public void onBadgingChanged(int sessionId) {
                Log.v(TAG, "SessionCallback#onBadgingChanged : " + sessionId);
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
                Log.v(TAG, "SessionCallback#onActiveChanged : " + sessionId + ", boolean :" + active);
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
                Log.v(TAG, "SessionCallback#onProgressChanged :" + sessionId + ", " + progress);
                // Each progress event moves the shared bar one step, capped at 15 so that only
                // full completion reaches 16.
                if (progressBarDialog.getProgress() < 15)
                    progressBarDialog.setProgress(progressBarDialog.getProgress() + 1);
            }

            @Override
            public void onFinished(int finishedSessionId, boolean success) {
                Log.v(TAG, "SessionCallback#onFinished : " + finishedSessionId + ", boolean :" + success);
                // Events from other sessions are ignored, including the other two installs of this
                // run, which each have their own callback.
                if (finishedSessionId != sessionId) return;
                //インストールが失敗したら
                if (!success) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    textViewDialog.setText("インストールに失敗しました。\n再試行してください。");
                    progressBarDialog.setVisibility(View.GONE);
                    return;
                }
                // The flag is chosen by substring; for example, a package name containing
                // "scannerservice" marks that package as updated.
                if (packageName.contains("scannerservice")) updatedScannerService = true;
                if (packageName.contains("opticonscan")) updatedOpticonScan = true;
                if (packageName.contains("optowebsite")) updatedThis = true;
                //3つインストールが終わったら
                if (updatedScannerService && updatedOpticonScan && updatedThis) {
                    //アップデートが完了したら
                    progressBarDialog.setProgress(16);
                    // This enables the reboot path: OK becomes visible and its click now reboots.
                    isCompletedUpdate = true;
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    // The APKs are deleted only after every install succeeds; after a failure they
                    // stay until downloadApk deletes them before the next download.
                    fileOpticonScan.delete();
                    fileScannerService.delete();
                    fileThis.delete();
                    textViewDialog.setText("インストールが完了しました。\n再起動してください。");
                }
            }
        };
        // The callback is registered before commit so that this session's onFinished is not
        // missed.
        packageInstaller.registerSessionCallback(sessionCallback);
        sessionCallbacks.add(sessionCallback);

        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Streams the APK into a session entry named "COSU" with unknown length (-1), in 64 KiB
        // chunks; fsync flushes the data before the streams close and the session is committed.
        OutputStream out = session.openWrite("COSU", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) out.write(buffer, 0, c);
        session.fsync(out);
        in.close();
        out.close();

        //インストールcommit開始
        session.commit(PendingIntent.getBroadcast(
                context,
                1337111117,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender()
        );
        // commit returns immediately and the outcome arrives through onFinished, so true here
        // means only that the session was written and committed.
        Log.d(TAG, "commit:" + packageName);
        session.close();
        return true;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return (info != null && info.isConnected());
    }

    //ダウンロード開始
    private void downloadApk() {
        // When offline, Cancel is enabled again and the method returns before any file is touched
        // or any job is enqueued.
        if (!isOnline()) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            textViewDialog.setText("ネットワークに接続できませんでした。\nネットワークを確認してください。");
            return;
        }
        //すべてのapkダウンロード
        fileScannerService = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ScannerService.apk");
        // A leftover file from an earlier run is deleted so that it cannot be mistaken for the new
        // download.
        if (fileScannerService.exists()) fileScannerService.delete();
        Uri uri1 = Uri.parse(getString(R.string.opto_dl_scannerservice_url));
        DownloadManager.Request request1 = new DownloadManager.Request(uri1)
                .setTitle("Downloading apk")
                .setDescription("Downloading ScannerService")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(fileScannerService))
                .setAllowedOverMetered(true) // 許可はセルラーネットワーク
                .setAllowedOverRoaming(true); // ローミングでのダウンロードを許可
        // onDownloadComplete and statusPoller use the returned id to find this job.
        downloadIdScannerService = downloadManager.enqueue(request1);
        Log.d(TAG, "path : " + fileScannerService.getPath());

        fileOpticonScan = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "OpticonScan.apk");
        if (fileOpticonScan.exists()) fileOpticonScan.delete();
        Uri uri2 = Uri.parse(getString(R.string.opto_dl_opticonscan_url));
        DownloadManager.Request request2 = new DownloadManager.Request(uri2)
                .setTitle("Downloading apk")
                .setDescription("Downloading OpticonScan")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(fileOpticonScan))
                .setAllowedOverMetered(true) // 許可はセルラーネットワーク
                .setAllowedOverRoaming(true); // ローミングでのダウンロードを許可
        downloadIdOpticonScan = downloadManager.enqueue(request2);
        Log.d(TAG, "path : " + fileOpticonScan.getPath());

        // This app's own APK is saved as download.apk and is the last of the three handed to the
        // installer.
        fileThis = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "download.apk");
        if (fileThis.exists()) fileThis.delete();
        Uri uri3 = Uri.parse(getString(R.string.opto_dl_download_url));
        DownloadManager.Request request3 = new DownloadManager.Request(uri3)
                .setTitle("Downloading apk")
                .setDescription("Downloading This")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(fileThis))
                .setAllowedOverMetered(true) // 許可はセルラーネットワーク
                .setAllowedOverRoaming(true); // ローミングでのダウンロードを許可
        downloadIdThis = downloadManager.enqueue(request3);
        Log.d(TAG, "path : " + fileThis.getPath());

        handler.removeCallbacks(statusPoller);
        // Removing any pending run first keeps a single polling loop.
        handler.post(statusPoller);
    }

    //BroadcastReceiver(ダウンロード完了を受け取る)
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is -1 when the extra is missing, so it matches none of the stored ids.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Each stored id is checked in turn; a broadcast for an unrelated download matches
                // none of them and only re-runs the final two checks.
                if (downloadIdScannerService == id) {
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        Cursor c = downloadManager.query(query);
                        // An empty cursor means the job no longer exists, for example after
                        // DownloadManager.remove; it is reported as a cancel and returns before
                        // the all-done and failure checks.
                        if (!c.moveToFirst()) {
                            Log.d(TAG, "Download Canceled");
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            textViewDialog.setText("ダウンロードがキャンセルされました。\n再試行してください。");
                            progressBarDialog.setVisibility(View.GONE);
                            c.close();
                            return;
                        }
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.close();
                        Log.d(TAG, "status:" + status);
                        // Statuses other than successful or failed leave the flags as they are.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            downloadedScannerService = true;
                            Log.d(TAG, "ScannerService:Download SUCCESS");
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            failedDownload = true;
                            Log.d(TAG, "ScannerService:Download FAILED");
                        }
                    } catch (Exception e) {
                        // An error while querying or reading the cursor counts as a failed
                        // download.
                        failedDownload = true;
                        Log.d(TAG, "ScannerService:Download FAILED");
                    }
                }
                if (downloadIdOpticonScan == id) {
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        Cursor c = downloadManager.query(query);
                        if (!c.moveToFirst()) {
                            Log.d(TAG, "Download Canceled");
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            textViewDialog.setText("ダウンロードがキャンセルされました。\n再試行してください。");
                            progressBarDialog.setVisibility(View.GONE);
                            c.close();
                            return;
                        }
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.close();
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d(TAG, "OpticonScan:Download SUCCESS");
                            downloadedOpticonScan = true;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            failedDownload = true;
                            Log.d(TAG, "OpticonScan:Download FAILED");
                        }
                    } catch (Exception e) {
                        failedDownload = true;
                        Log.d(TAG, "OpticonScan:Download FAILED");
                    }
                }
                if (downloadIdThis == id) {
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        Cursor c = downloadManager.query(query);
                        if (!c.moveToFirst()) {
                            Log.d(TAG, "Download Canceled");
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            textViewDialog.setText("ダウンロードがキャンセルされました。\n再試行してください。");
                            progressBarDialog.setVisibility(View.GONE);
                            c.close();
                            return;
                        }
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.close();
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d(TAG, "This app:Download SUCCESS");
                            downloadedThis = true;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            failedDownload = true;
                            Log.d(TAG, "This app:Download FAILED");
                        }
                    } catch (Exception e) {
                        failedDownload = true;
                        Log.d(TAG, "OpticonScan:Download FAILED");
                    }
                }
                ////////////////////////////////////////////////////////////////////////////////////////////3つすべてダウンロードが終わったら
                if (downloadedScannerService && downloadedOpticonScan && downloadedThis) {
                    textViewDialog.setText("インストールしています...");
                    progressBarDialog.setProgress(8);
                    progressBarDialog.setSecondaryProgress(16);
                    // Installs start in this order, but each session finishes on its own and
                    // onFinished counts them in whatever order they complete.
                    installApk(fileOpticonScan, "com.opticon.opticonscan");
                    installApk(fileScannerService, "com.opticon.scannerservice");
                    installApk(fileThis, "com.melrodor.optowebsite");
                }

                //どれかのダウンロードが失敗したら
                if (failedDownload) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    textViewDialog.setText("ダウンロードに失敗しました。\nネットワークを確認してください。");
                    progressBarDialog.setVisibility(View.GONE);
                }

            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            }
        }
    };

    //handler(ダウンロード状況取得)
    final Handler handler = new Handler();
    /**
     * Polls once a second while a job is pending or running, updating the text and, through
     * getStatus, the first half of the progress bar.
     */
    final Runnable statusPoller = new Runnable() {
        // Counts polls that found a paused job; once it passes 15, the jobs are removed as a
        // timeout.
        int count = 0;

        public void run() {
            //ScannerService
            String status = getStatus(downloadIdScannerService);
            // getStatus returns strings such as "Failed:" followed by a reason code, so the checks
            // use contains rather than equals.
            if (!status.contains("Successful")) {
                if (status.contains("Running") || status.contains("Pending")) {
                    textViewDialog.setText("ダウンロードしています...");
                    handler.postDelayed(this, 1000);
                    return;
                } else if (status.contains("Failed")) {
                    // A failure stops polling, because this path does not schedule another run.
                    textViewDialog.setText("ダウンロードに失敗しました。\nネットワークを確認してください。");
                    progressBarDialog.setVisibility(View.GONE);
                    return;
                } else if (status.contains("Paused")) {
                    textViewDialog.setText("ダウンロード一時停止。\nネットワークを確認してください。");
                    // A paused job does not return, so the next check runs and the closing branch
                    // decides whether to poll again.
                    count += 1;
                }
            }

            //OpticonScan
            status = getStatus(downloadIdOpticonScan);
            if (!status.contains("Successful")) {
                if (status.contains("Running") || status.contains("Pending")) {
                    handler.postDelayed(this, 1000);
                    return;
                } else if (status.contains("Failed")) {
                    textViewDialog.setText("ダウンロードに失敗しました。\nネットワークを確認してください。");
                    progressBarDialog.setVisibility(View.GONE);
                    return;
                } else if (status.contains("Paused")) {
                    textViewDialog.setText("ダウンロード一時停止。\nネットワークを確認してください。");
                    count += 1;
                }
            }
            //これ以下は両方タウンロードが終わったら
            if (downloadedScannerService && downloadedOpticonScan) {
                return;
            } else if (15 < count) {
                //タイムアウトでダウンロードをキャンセル
                Log.d(TAG, "Download Timeout");
                downloadManager.remove(downloadIdScannerService);
                downloadManager.remove(downloadIdOpticonScan);
                count = 0;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    //ダウンロードの状態を取得
    private String getStatus(Long downloadId) {
        // Returns "Unknown" for an unlisted status and "Wrong downloadId" when the id has no row;
        // neither matches the poller's checks, so it moves on.
        String statusMessage = "Unknown";
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor c = downloadManager.query(q);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    statusMessage = "Failed:" + reason;
                    break;

                case DownloadManager.STATUS_PAUSED:
                    statusMessage = "Paused:" + reason;
                    break;

                case DownloadManager.STATUS_PENDING:
                    statusMessage = "Pending";
                    break;

                case DownloadManager.STATUS_RUNNING:
                    // Every poll that finds a running job advances the download half of the bar by
                    // one, capped at 7 so that the receiver's setProgress(8) marks the end of that
                    // phase.
                    if (progressBarDialog.getProgress() < 7)
                        progressBarDialog.setProgress(progressBarDialog.getProgress() + 1);
                    statusMessage = "Running";
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    statusMessage = "Successful";
                    break;
            }
        } else {
            Log.e(TAG, "Empty row");
            statusMessage = "Wrong downloadId";
        }
        c.close();
        Log.d(TAG, "status:" + statusMessage);
        return statusMessage;
    }

    void checkApkVer() { //バージョンチェックタスク
        // When offline, a toast is shown and no dialog opens.
        if (!isOnline()) {
            Toast.makeText(this, "ネットワークに接続できませんでした。\nネットワークを確認してください。", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(getString(R.string.opto_apk_ver));
        task = new CheckVerTask();
        task.execute(uri);
    }

    //アクセス処理クラス
    public class CheckVerTask extends AsyncTask<Uri, Uri, String> {
        //初期化　画面表示前に実行するメソッド　
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Uri... params) {
            // The result is the empty string if request throws and null if request caught its own
            // error; onPostExecute treats both as too few lines.
            String result = "";
            //リクエストを送る
            try {
                result = request(params[0]); //バージョン情報取得
            } catch (Exception e) {
                //例外が発生した場合は何もしない
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The response is split on CRLF and must yield at least three lines, read in the order
            // of the three assignments below.
            String lines[] = result == null ? new String[0] : result.split("\r\n");
            //バージョン情報が取得できなかったら
            if (lines.length < 3) {
                Toast.makeText(context, "ネットワークに接続できませんでした。\nネットワークを確認してください。", Toast.LENGTH_SHORT).show();
                return;
            }
            //バージョン保存
            serverVerScannerService = lines[0].replace("ScannerService:", "");
            serverVerOpticonScan = lines[1].replace("OpticonScan:", "");
            serverVerThis = lines[2].replace("Download:", "");
            Log.d(TAG, "server SS:" + serverVerScannerService + "/OS:" + serverVerOpticonScan + "/DL:" + serverVerThis);
            //アプリのバージョンをチェック
            PackageManager manager = getPackageManager();
            try {
                // If a lookup throws NameNotFoundException, the later lookups are skipped and
                // their local versions keep their previous values, which are null on the first
                // check.
                PackageInfo info = manager.getPackageInfo("com.opticon.scannerservice", PackageManager.GET_META_DATA);
                localVerScannerService = info.versionName;
                info = manager.getPackageInfo("com.opticon.opticonscan", PackageManager.GET_META_DATA);
                localVerOpticonScan = info.versionName;
                info = manager.getPackageInfo("com.melrodor.optowebsite", PackageManager.GET_META_DATA);
                localVerThis = info.versionName;
                Log.d(TAG, "local SS:" + localVerScannerService + "/OS:" + localVerOpticonScan + "/DL:" + localVerThis);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // equals returns false against a null or different local version, so a package that is
            // missing or was not looked up counts as needing an update.
            boolean isSSver = serverVerScannerService.equals(localVerScannerService);
            boolean isOSver = serverVerOpticonScan.equals(localVerOpticonScan);
            boolean isDLver = serverVerThis.equals(localVerThis);
            Log.d(TAG, "SS:" + isSSver + "/OS:" + isOSver + "/DL:" + isDLver);
            boolean update = false;
            if (!isSSver || !isOSver || !isDLver) {
                update = true;
            }
            //ダイアログ表示
            openDialog_download(update);
        }
    }

    //通信処理
    private String request(Uri uri) {
        HttpURLConnection con = null;
        InputStream is = null;
        // Stays null on a malformed URL or any I/O error, including an HTTP error status, where
        // getInputStream throws.
        String result = null;
        try {
            //URL URLオブジェクト生成
            URL url = new URL(uri.toString());
            // HttpURLConnection URLに接続します
            con = (HttpURLConnection) url.openConnection();
            // リクエストメソッドの設定
            con.setRequestMethod("GET");
            // 接続
            con.connect();
            // HttpURLConnectionから、InputStreamを取得します
            is = con.getInputStream();
            // InputStreamから読み込んだ内容を文字列に変換します
            result = toString(is);
        } catch (MalformedURLException e) {
            Log.d(TAG, "" + e);
        } catch (IOException e) {
            Log.d(TAG, "" + e);
        } finally {
            // HttpURLConnectionを切断します
            if (con != null) con.disconnect();
            // InputStreamを閉じます
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(TAG, "" + e);
                }
            }
        }
        return result; //サーバーから読み込んだ内容
    }

    //テキストを読み込む
    private String toString(InputStream is) throws IOException {
        // Decodes the stream as UTF-8 and appends it in chunks of up to 512 characters.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        //InputStreamから読み込んだ文字列を保存します
        StringBuffer sb = new StringBuffer();
        //バッファを作成します
        char[] b = new char[512];
        int length;
        // read returns -1 at the end of the stream, which ends the loop; a read of 0 simply
        // appends nothing.
        while (0 <= (length = reader.read(b))) {
            //読み込んだ文字列を文字列に追記します
            sb.append(b, 0, length);
        }
        return sb.toString();
    }
}
