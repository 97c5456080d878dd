/*
 * Robolectric tests that drive MainActivity the way a user would and check what it shows and what
 * it asks of the system. Before each test, setUp starts the local HTTP update server, installs the
 * two other apps at version 1.0 and launches the activity; tearDown stops the server. Tests tap
 * views and use SystemPart helpers to run the update check, the downloads and the installs in that
 * order. They then read the activity's fields and Robolectric's shadows of Toast, DownloadManager,
 * PackageInstaller and PowerManager. Tests marked with the PendingSession shadow keep install
 * sessions open until finishInstall ends them.
 */
package com.melrodor.optowebsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * The same Application the activity runs in, so the shadows read here see what the activity
     * did.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SystemPart.startServer();
        // At 1.0 both apps are older than what the default server folder offers, so the update
        // check reports an update.
        SystemPart.installApp("com.opticon.scannerservice", "1.0");
        SystemPart.installApp("com.opticon.opticonscan", "1.0");
        // setup() runs the activity through create, start and resume; the controller is kept so a
        // test can later pause and stop it.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port named in strings.xml for the next test's server.
        // Tests that replace the server assign it to this field, so the newer one is the one
        // stopped here.
        server.stop(0);
    }

    private String dialogText() {
        return activity.textViewDialog.getText().toString();
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The version check must finish first, because the start button lives in the dialog that the
     * check opens; idle() then runs the work the tap posted to the main looper.
     */
    private void startDownload() throws Exception {
        SystemPart.checkForUpdates(activity);
        activity.alertDialog.findViewById(R.id.buttonStartDownload).performClick();
        SystemPart.idle();
    }

    // Finishes the install session of the app, as the system does some time after commit()
    private void finishInstall(String packageName, boolean success) {
        PackageInstaller packageInstaller = app.getPackageManager().getPackageInstaller();
        // Only sessions this app created are listed, and each is matched by the package it
        // installs. The shadow reports the result to the status receiver that
        // PendingSession.commit stored.
        for (PackageInstaller.SessionInfo info : packageInstaller.getMySessions()) {
            if (!packageName.equals(info.getAppPackageName())) continue;
            if (success) shadowOf(packageInstaller).setSessionSucceeds(info.getSessionId());
            else shadowOf(packageInstaller).setSessionFails(info.getSessionId());
        }
        // The session results are delivered on the main looper, so the activity sees them only
        // after this idle.
        SystemPart.idle();
    }

    @Test
    public void launchShowsBothButtonsWithWords() {
        Button download = activity.findViewById(R.id.buttonDownload);
        Button web = activity.findViewById(R.id.buttonWeb);
        assertTrue(download.isShown() && web.isShown());
        assertFalse(download.getText().toString().isEmpty());
        assertFalse(web.getText().toString().isEmpty());
    }

    @Test
    public void websiteButtonOpensTheWebsite() {
        activity.findViewById(R.id.buttonWeb).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(app.getString(R.string.opto_website_url)), started.getData());
    }

    @Test
    public void updateCheckNamesTheOutdatedAppWithBothVersions() throws Exception {
        SystemPart.checkForUpdates(activity);
        assertTrue(activity.alertDialog.isShowing());
        // The dialog lists the app name, the installed version and the server's version on
        // separate lines; ScannerService is named because it is the first app that differs.
        assertEquals("ScannerService\n現在のバージョン\nver :1.0\n更新バージョン\nver :2.0", dialogText());
        assertTrue(activity.alertDialog.findViewById(R.id.buttonStartDownload).isShown());
    }

    @Test
    public void updateCheckNamesTheFirstAppThatDiffers() throws Exception {
        // Once ScannerService matches the server, OpticonScan is the first app that differs; once
        // both match, the dialog names this app with 1.0 against 1.1.
        SystemPart.installApp("com.opticon.scannerservice", "2.0");
        SystemPart.checkForUpdates(activity);
        assertTrue(dialogText().startsWith("OpticonScan\n"));

        SystemPart.installApp("com.opticon.opticonscan", "2.0");
        SystemPart.checkForUpdates(activity);
        assertEquals("本アプリ(Download)\n現在のバージョン\nver :1.0\n更新バージョン\nver :1.1", dialogText());
    }

    @Test
    public void updateCheckSaysUpToDateAndHidesTheStartButton() throws Exception {
        server.stop(0);
        // The server resolves a request path under its folder, so the version file must sit at
        // apk/version.txt under the root. Its lines are Name:version pairs separated by CRLF.
        File apk = temporaryFolder.newFolder("apk");
        Files.write(new File(apk, "version.txt").toPath(), "ScannerService:2.0\r\nOpticonScan:3.1\r\nDownload:1.0".getBytes());
        server = SystemPart.startServer(temporaryFolder.getRoot().toPath());
        SystemPart.installApp("com.opticon.scannerservice", "2.0");
        SystemPart.installApp("com.opticon.opticonscan", "3.1");
        SystemPart.checkForUpdates(activity);
        assertEquals("現在のバージョンは最新です。\nver 2.0", dialogText());
        assertEquals(View.GONE, activity.alertDialog.findViewById(R.id.buttonStartDownload).getVisibility());
    }

    @Test
    public void updateCheckWithoutAWholeAnswerOnlyToasts() throws Exception {
        server.stop(0);
        SystemPart.checkForUpdates(activity);
        assertEquals("ネットワークに接続できませんでした。\nネットワークを確認してください。", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        File apk = temporaryFolder.newFolder("apk");
        // A version file without the Download entry counts as incomplete, so the same toast
        // appears and no dialog is created.
        Files.write(new File(apk, "version.txt").toPath(), "ScannerService:2.0\r\nOpticonScan:2.0".getBytes());
        server = SystemPart.startServer(temporaryFolder.getRoot().toPath());
        SystemPart.checkForUpdates(activity);
        assertEquals("ネットワークに接続できませんでした。\nネットワークを確認してください。", ShadowToast.getTextOfLatestToast());
        assertNull(activity.alertDialog);
    }

    @Test
    public void updateCheckOfflineOnlyToasts() {
        // With no active network the tap only shows a toast: no task is started and no dialog is
        // created, so the network check comes before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals("ネットワークに接続できませんでした。\nネットワークを確認してください。", ShadowToast.getTextOfLatestToast());
        assertNull(activity.task);
        assertNull(activity.alertDialog);
    }

    @Test
    public void downloadAndInstallAllThreeThenReboot() throws Exception {
        startDownload();
        assertEquals("ダウンロードしています...", dialogText());
        // Cancel stays disabled while the downloads run.
        assertFalse(activity.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        // Each APK goes into the app's external Downloads folder under its own name; this app's
        // own APK comes from the URL in opto_dl_download_url.
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(folder, "ScannerService.apk")),
                shadowOf(shadowOf(downloadManager()).getRequest(activity.downloadIdScannerService)).getDestination());
        assertEquals(Uri.parse(app.getString(R.string.opto_dl_download_url)),
                shadowOf(shadowOf(downloadManager()).getRequest(activity.downloadIdThis)).getUri());

        // Without PendingSession each install session finishes inside commit(), so finishing the
        // three downloads takes the dialog straight to the install-complete text.
        SystemPart.finishDownloads(activity);
        assertEquals("インストールが完了しました。\n再起動してください。", dialogText());
        assertTrue(activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertTrue(activity.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        // All three downloaded APKs are deleted once they are installed.
        assertTrue(Stream.of(activity.fileScannerService, activity.fileOpticonScan, activity.fileThis).noneMatch(File::exists));

        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemPart.idle();
        // The positive button asks PowerManager to reboot once; rebootRequests counts the reasons
        // the shadow recorded.
        assertEquals(1, SystemPart.rebootRequests());
    }

    @Test
    @Config(shadows = SystemPart.PendingSession.class)
    public void installCompletesOnlyWhenEachAppsOwnSessionHasFinished() throws Exception {
        startDownload();
        SystemPart.finishDownloads(activity);
        // After one of three sessions has finished, the dialog still says it is installing, and
        // this app's APK is still on disk.
        finishInstall("com.opticon.opticonscan", true);
        assertEquals("インストールしています...", dialogText());
        assertTrue(activity.fileThis.exists());

        finishInstall("com.opticon.scannerservice", true);
        finishInstall(SystemPart.THIS_PACKAGE, true);
        assertEquals("インストールが完了しました。\n再起動してください。", dialogText());
    }

    @Test
    @Config(shadows = SystemPart.PendingSession.class)
    public void failedInstallSaysSoAndOffersNoReboot() throws Exception {
        startDownload();
        SystemPart.finishDownloads(activity);
        // One failed session out of three gives the failure text; Cancel is enabled and no reboot
        // button is shown.
        finishInstall("com.opticon.scannerservice", false);
        finishInstall("com.opticon.opticonscan", true);
        finishInstall(SystemPart.THIS_PACKAGE, true);
        assertEquals("インストールに失敗しました。\n再試行してください。", dialogText());
        assertTrue(activity.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertFalse(activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void failedDownloadSaysSoAndEnablesCancel() throws Exception {
        startDownload();
        // Only OpticonScan's download finishes, and it fails; the failure text appears without the
        // other two downloads completing.
        SystemPart.finishDownload(activity.downloadIdOpticonScan, DownloadManager.STATUS_FAILED);
        assertEquals("ダウンロードに失敗しました。\nネットワークを確認してください。", dialogText());
        assertTrue(activity.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
    }

    @Test
    public void leavingTheScreenStopsTheDownloads() throws Exception {
        startDownload();
        // Pausing removes the status poller from the handler, dismisses the dialog and removes
        // every queued download.
        controller.pause();
        assertFalse(activity.handler.hasCallbacks(activity.statusPoller));
        assertFalse(activity.alertDialog.isShowing());
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());

        // The receiver for the download-complete broadcast stays registered until onStop.
        controller.stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
