/*
 * Checks PackageUtil against what Robolectric's ShadowPackageManager reports as installed or
 * resolvable. It also checks that DialogUtil's dialogs show the given text and wire only the named
 * button. Each test builds its own Activity, so installs and dialogs do not carry over between
 * tests.
 */
package com.calletor.photopoi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilTest {

    /**
     * A PackageInfo holding only a package name is enough to make that package count as installed.
     */
    static void install(ShadowPackageManager pm, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
    }

    @Test
    public void packageChecksSeeWhatIsInstalled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // With nothing installed or registered, all three checks start out false.
        assertFalse(PackageUtil.hasMarketApp(activity));
        assertFalse(PackageUtil.hasMapsApp(activity));
        assertFalse(PackageUtil.canHandleIntent(activity, Intent.ACTION_SEND));

        install(pm, "com.android.vending");
        install(pm, "com.google.android.apps.maps");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.share";
        handler.activityInfo.name = "Share";
        // canHandleIntent turns true once an activity is registered to resolve ACTION_SEND. The
        // ResolveInfo needs an ActivityInfo with a package and class name to describe that
        // activity.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), handler);
        assertTrue(PackageUtil.hasMarketApp(activity));
        assertTrue(PackageUtil.hasMapsApp(activity));
        assertTrue(PackageUtil.canHandleIntent(activity, Intent.ACTION_SEND));
    }

    @Test
    public void dialogsShowTheMessageAndRunOnlyTheNamedButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        DialogUtil.showMessageWithAction(activity, "Open the store?", "Store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        });
        // Picks up the dialog that the call above showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open the store?", shadowOf(dialog).getMessage().toString());
        assertEquals("Store", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The dialog also has a neutral button, and clicking it must not reach the listener passed
        // in.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs any click handling that was posted, so the empty list is a
        // real result and not a timing gap.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicks.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button, labelled Store, calls the listener exactly once.
        assertEquals(1, clicks.size());

        // Passing false gives a dialog that cannot be cancelled, with its text on the neutral
        // button.
        DialogUtil.showMessageWithButton(activity, "Done", false, "Close");
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close", plain.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(shadowOf(plain).isCancelable());
    }
}
