package com.melrodor.optowebsite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: runs the app on Robolectric against the update-server stand-in, taps as a user would
// and prints what the dialog shows. Not picked up by `mvn test`; run it with `mvn -q test -Dtest=AppStart`.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        HttpServer server = SystemPart.startServer();
        try {
            // The device's other two apps, older than the server's
            SystemPart.installApp("com.opticon.scannerservice", "1.0");
            SystemPart.installApp("com.opticon.opticonscan", "1.0");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

            SystemPart.checkForUpdates(activity);
            show("アップデート確認", activity);
            activity.alertDialog.findViewById(R.id.buttonStartDownload).performClick();
            SystemPart.idle();
            show("ダウンロード開始", activity);
            SystemPart.finishDownloads(activity);
            show("ダウンロード完了", activity);
            activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SystemPart.idle();
            System.out.println("[OK] 再起動要求: " + SystemPart.rebootRequests() + "件\n");

            // The system relaunches the app after it has replaced itself
            SystemPart.packageReplaced(SystemPart.THIS_PACKAGE);
            Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            show("再起動後 (" + relaunch.getAction() + ")", Robolectric.buildActivity(MainActivity.class, relaunch).setup().get());
        } finally {
            server.stop(0);
        }
    }

    private static void show(String step, MainActivity activity) {
        System.out.println("[" + step + "]\n" + activity.textViewDialog.getText() + "\n");
    }
}
