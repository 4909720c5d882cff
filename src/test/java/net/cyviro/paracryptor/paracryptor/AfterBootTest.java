/*
 * Robolectric test of the boot path. It stores a wipe list in the mylist preferences, broadcasts
 * BOOT_COMPLETED and checks that the reachable file is wiped at once while the file in a missing
 * folder stays listed. It then creates that folder, fires the after-boot alarm and builds the
 * MainActivity the alarm launches, which must wipe the remaining file. The helpers come from
 * ScreenOffTest.
 */
package net.cyviro.paracryptor.paracryptor;

import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.alarms;
import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.fire;
import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.stored;
import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AfterBootTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wipesTheStoredListAtBootAndTheAppTheAlarmOpensWipesWhatFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File note = tmp.newFile("note.txt");
        File photo = new File(tmp.getRoot(), "card/photo.jpg"); // on a card not mounted yet
        // Entries have the form prefix;path, with the prefix "null" or an app package; the photo's
        // folder does not exist yet, so its storage counts as unmounted.
        app.getSharedPreferences("mylist", 0).edit().putStringSet("FILE_LIST", new HashSet<>(
                Arrays.asList("null;" + note, "com.example.viewer;" + photo))).commit();

        long boot = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(note.exists());
        // The unreachable entry is kept, but its prefix becomes null.
        assertEquals(Collections.singleton("null;" + photo), stored());
        ScheduledAlarm alarm = alarms(IntentExtra.ACTION_AFTER_BOOT_COMPLETED).get(0);
        // A tolerance of 1000 ms covers the time between reading boot and the receiver setting the
        // alarm.
        assertEquals(boot + MyReceiver.START_APP_AFTER_BOOT_COMPLETED_MSEC, alarm.triggerAtTime, 1000);

        tmp.newFolder("card");
        photo.createNewFile();
        fire(alarm);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(IntentExtra.MY_AFTER_BOOT_COMPLETED, launch.getStringExtra(IntentExtra.MY_MARK_NAME));
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The wipe can finish after setup returns, so the test polls instead of asserting at once.
        waitUntil(() -> !photo.exists());
    }
}
