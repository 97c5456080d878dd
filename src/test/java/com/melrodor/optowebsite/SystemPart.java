package com.melrodor.optowebsite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

// The system's part that Robolectric leaves out, and the steps that the start and the tests share.
class SystemPart {
    static final String THIS_PACKAGE = "com.melrodor.optowebsite";

    // The update-server stand-in on the port that strings.xml names
    static HttpServer startServer(Path folder) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        return UpdateServer.start(Uri.parse(app.getString(R.string.opto_apk_ver)).getPort(), folder);
    }

    static HttpServer startServer() throws IOException {
        return startServer(Paths.get("stubs/files"));
    }

    static void installApp(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rebootRequests() {
        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Application.POWER_SERVICE);
        return shadowOf(powerManager).getRebootReasons().size();
    }

    // Taps the update button and waits for the version check to show its dialog
    static void checkForUpdates(MainActivity activity) throws Exception {
        activity.findViewById(R.id.buttonDownload).performClick();
        activity.task.get(10, TimeUnit.SECONDS);
        idle();
    }

    // DownloadManager's part: fetch the request's URI into its destination on success,
    // set its status and broadcast that it is complete; a second passes before the next one
    static void finishDownload(long id, int status) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(request.getDestination().getPath()));
            }
        }
        request.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void finishDownloads(MainActivity activity) throws IOException {
        for (long id : new long[]{activity.downloadIdScannerService, activity.downloadIdOpticonScan, activity.downloadIdThis})
            finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
    }

    // PACKAGE_REPLACED goes to each manifest receiver that resolves for it, by class name
    static void packageReplaced(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            app.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        idle();
    }

    // On a device an install session finishes some time after commit(), not in it: a test that
    // uses this shadow finishes each session itself with ShadowPackageInstaller.setSession*
    @Implements(PackageInstaller.Session.class)
    public static class PendingSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
        }
    }
}
