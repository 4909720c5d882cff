/*
 * Tests the settings screen opened from the encrypt screen's menu. It covers two checkboxes and
 * the seconds picker, what they write to the "mysettings" preferences, and that SettingsData reads
 * them back. It also checks that turning off wiping on screen off empties the wipe list without
 * deleting anything. Finally, a new encrypt screen is opened to show that the stored setting takes
 * effect there.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesTheCheckboxesAndTheSecondsReadsThemBackAndEmptiesTheWipeList() throws Exception {
        EncryptActivity encrypt = EncryptTest.openEncrypt(tmp.newFile("a.txt"));
        shadowOf(encrypt).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(encrypt).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();

        settings.findViewById(R.id.chkShowPswdAlways).performClick();
        // Tapping the seconds text opens a dialog with a NumberPicker. The value 7 chosen here
        // comes back as 35 seconds in the preferences and in SettingsData.
        settings.findViewById(R.id.tvDeleteAfterSec).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npSeconds)).setValue(7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        File listed = tmp.newFile("c.txt");
        ScreenOffObserveThread.addFile(listed);
        // Waits until the file is stored, so the unchecking below has a non-empty list to clear.
        ScreenOffTest.waitUntil(() -> ScreenOffTest.stored() != null);
        // The box starts checked, since after this click DELETE_SCREEN_OFF reads false.
        settings.findViewById(R.id.chkDeleteFileScreenOff).performClick();
        ScreenOffTest.waitUntil(() -> ScreenOffObserveThread.isEmptyList() && ScreenOffTest.stored() == null);
        // The list is emptied but the listed file is kept.
        assertTrue(listed.exists());
        // The preferences are read only after the screen is paused.
        controller.pause();

        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
        assertTrue(sp.getBoolean("SHOW_PSWD_ALWAYS", false));
        assertEquals(35, sp.getInt("DELETE_AFTER_SEC", 0));
        assertFalse(sp.getBoolean("DELETE_SCREEN_OFF", true));
        // Setting other values in memory first shows that readSharedPreferences replaces them with
        // the stored ones.
        SettingsData.setShowPswdAlways(false);
        SettingsData.setDeleteAfterSec(10);
        SettingsData.readSharedPreferences();
        assertTrue(SettingsData.isShowPswdAlways());
        assertEquals(35, SettingsData.getDeleteAfterSec());

        // with the password always shown, the encrypt screen hides the second field
        EncryptActivity next = EncryptTest.openEncrypt(tmp.newFile("b.txt"));
        assertEquals(View.INVISIBLE, next.findViewById(R.id.edPassword2).getVisibility());
    }
}
