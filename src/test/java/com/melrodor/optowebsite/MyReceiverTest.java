/*
 * Tests the manifest receiver through SystemPart.packageReplaced, which sends PACKAGE_REPLACED to
 * each receiver that resolves for it. When this app's own package is replaced, the receiver starts
 * MainActivity with the UPDATE action, and the activity built from that intent opens directly on
 * the reboot dialog. When another package is replaced, nothing is started.
 */
package com.melrodor.optowebsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    /**
     * The shadow records activities started from the application, so the test can read the
     * receiver's launch intent.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void replacingThisAppRelaunchesItWithTheRebootDialog() {
        SystemPart.packageReplaced(SystemPart.THIS_PACKAGE);
        Intent started = app.getNextStartedActivity();
        assertEquals("UPDATE", started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A receiver has no task of its own, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(activity.alertDialog.isShowing());
        assertEquals("インストールが完了しました。\n再起動してください。", activity.textViewDialog.getText().toString());
        // On the UPDATE launch only the reboot message is shown; the description, the progress bar
        // and the start button are all hidden.
        assertEquals(View.GONE, activity.textViewDialogDescription.getVisibility());
        assertEquals(View.GONE, activity.progressBarDialog.getVisibility());
        assertEquals(View.GONE, activity.alertDialog.findViewById(R.id.buttonStartDownload).getVisibility());

        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemPart.idle();
        assertEquals(1, SystemPart.rebootRequests());
    }

    @Test
    public void replacingAnotherAppStartsNothing() {
        SystemPart.packageReplaced("com.opticon.opticonscan");
        assertNull(app.getNextStartedActivity());
    }
}
