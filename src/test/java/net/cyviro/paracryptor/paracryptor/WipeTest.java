/*
 * Tests the wipes that do not come from the screen going off: shutdown broadcasts, boot
 * completion, the restart alarm, and closing the app that opened a wiped file. Settings live in
 * static SettingsData state shared by the process, so a test that switches one off sets it back
 * for the tests after it. The polling, alarm and firing helpers come from ScreenOffTest.
 */
package net.cyviro.paracryptor.paracryptor;

import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.alarms;
import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.fire;
import static net.cyviro.paracryptor.paracryptor.ScreenOffTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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

import java.io.File;
import java.util.Collections;

/**
 * The tests of this class share one process, as the app's tests do (see pom.xml): each leaves the
 * wipe list empty.
 */
@RunWith(RobolectricTestRunner.class)
public class WipeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the registered receivers handle the broadcast before the method
     * returns.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutdownWipesTheListOnlyWithItsSetting() throws Exception {
        File file = tmp.newFile("note.txt");
        ScreenOffObserveThread.addFile(file);

        // With its setting off, a shutdown broadcast leaves the file in place.
        SettingsData.setDeleteShutdown(false);
        broadcast(Intent.ACTION_SHUTDOWN);
        Thread.sleep(300); // the observer takes its commands every 100 ms
        assertTrue(file.exists());

        SettingsData.setDeleteShutdown(true);
        // The QUICKBOOT_POWEROFF action counts as a shutdown too. The wipe also empties the list,
        // as the later tests in this process expect.
        broadcast("android.intent.action.QUICKBOOT_POWEROFF");
        waitUntil(() -> !file.exists() && ScreenOffObserveThread.isEmptyList());
    }

    @Test
    public void bootWipesNothingWithItsSettingOff() throws Exception {
        File file = tmp.newFile("note.txt");
        // Writes the stored list directly in the same "null;" plus path form that the observer
        // uses.
        app.getSharedPreferences("mylist", 0).edit()
                .putStringSet("FILE_LIST", Collections.singleton("null;" + file)).commit();
        SettingsData.setDeleteBootCompleted(false);

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertTrue(file.exists());
        // With the setting off, no ACTION_AFTER_BOOT_COMPLETED alarm is scheduled either.
        assertTrue(alarms(IntentExtra.ACTION_AFTER_BOOT_COMPLETED).isEmpty());
        // Restores the setting for the tests that share this process.
        SettingsData.setDeleteBootCompleted(true);
    }

    @Test
    public void restartAlarmStaysWhileFilesWaitAndIsCancelledWhenNoneDo() throws Exception {
        ScreenOffObserveThread.addFile(tmp.newFile("note.txt"));
        // With a file waiting, setting up the main screen schedules exactly one restart alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, alarms(IntentExtra.ACTION_RESTART_APP).size());

        fire(alarms(IntentExtra.ACTION_RESTART_APP).get(0));
        // Firing it while files still wait leaves one restart alarm scheduled.
        assertEquals(1, alarms(IntentExtra.ACTION_RESTART_APP).size());

        ScreenOffObserveThread.deleteFiles(false);
        waitUntil(ScreenOffObserveThread::isEmptyList);
        // Once the list is empty, the next firing leaves no restart alarm behind.
        fire(alarms(IntentExtra.ACTION_RESTART_APP).get(0));
        assertTrue(alarms(IntentExtra.ACTION_RESTART_APP).isEmpty());
    }

    @Test
    public void wipingClosesTheAppThatOpenedTheFileOnlyWithItsSetting() throws Exception {
        File kept = tmp.newFile("kept.txt");
        File closed = tmp.newFile("closed.txt");
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Prepares the observer with the application context directly, with no activity on screen.
        BaseActivity.prepareScreenOffObserveThread(app);

        SettingsData.setDeleteAppScreenOff(false);
        ScreenOffObserveThread.addFile(kept);
        // Records the viewer's package for the file, so the wipe knows which app to close.
        ScreenOffObserveThread.addPckgForFile(kept, "com.example.viewer");
        ScreenOffObserveThread.deleteFiles(false);
        waitUntil(() -> !kept.exists());
        Thread.sleep(500); // a closed app would be killed 250 ms after the wipe
        // The ActivityManager shadow records the package passed to killBackgroundProcesses. Null
        // means nothing was closed.
        assertNull(shadowOf(am).getBackgroundPackage());

        SettingsData.setDeleteAppScreenOff(true);
        ScreenOffObserveThread.addFile(closed);
        ScreenOffObserveThread.addPckgForFile(closed, "com.example.viewer");
        ScreenOffObserveThread.deleteFiles(false);
        // With the setting on, the viewer's package is closed after the wipe.
        waitUntil(() -> "com.example.viewer".equals(shadowOf(am).getBackgroundPackage()));
    }
}
