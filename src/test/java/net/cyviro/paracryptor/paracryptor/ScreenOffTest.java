/*
 * Tests the wipe that follows the screen going off. Files added to ScreenOffObserveThread are
 * stored in the "mylist" preferences under FILE_LIST. Turning the display off schedules an
 * ACTION_DELETE_FILES alarm after the delay, and turning it back on first cancels that alarm. When
 * the alarm fires, the files are deleted and the stored list is removed. With a zero delay, the
 * files go at once and no alarm is set. The static helpers are shared with WipeTest and
 * SettingsTest.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.view.Display;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the observer and the receivers work on their own threads and queues
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds. The final assert fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps only alarms whose PendingIntent carries the given action, so other alarms, such as the
     * restart alarm, are not counted.
     */
    static List<ScheduledAlarm> alarms(String action) {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        return shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .collect(Collectors.toList());
    }

    static void fire(ScheduledAlarm alarm) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling the main looper lets the receiver handle the alarm before fire returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Set<String> stored() {
        // Returns null when no list is stored, which the tests treat as an empty wipe list.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mylist", 0).getStringSet("FILE_LIST", null);
    }

    private static void display(int state) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
    }

    @Test
    public void wipesWhenTheAlarmGoesOffUnlessTheScreenComesOnFirstAndAtOnceWithNoDelay() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        File first = tmp.newFile("first.txt");
        File second = tmp.newFile("second.txt");
        ScreenOffObserveThread.addFile(first);
        // Each stored entry has the form "null;" followed by the absolute path.
        waitUntil(() -> stored() != null && stored().contains("null;" + first.getAbsolutePath()));

        long off = System.currentTimeMillis();
        display(Display.STATE_OFF);
        waitUntil(() -> alarms(IntentExtra.ACTION_DELETE_FILES).size() == 1);
        // The alarm time must fall between 10 and 11 seconds after the display went off. The extra
        // second covers the observer's polling and thread delays.
        long at = alarms(IntentExtra.ACTION_DELETE_FILES).get(0).triggerAtTime;
        assertTrue(at >= off + 10000 && at < off + 11000);
        display(Display.STATE_ON);
        // Turning the screen on before the alarm fires cancels it, and the file survives.
        waitUntil(() -> alarms(IntentExtra.ACTION_DELETE_FILES).isEmpty());
        assertTrue(first.exists());

        display(Display.STATE_OFF);
        waitUntil(() -> alarms(IntentExtra.ACTION_DELETE_FILES).size() == 1);
        fire(alarms(IntentExtra.ACTION_DELETE_FILES).get(0));
        waitUntil(() -> !first.exists());
        // After the wipe the stored list is removed altogether, not left empty.
        waitUntil(() -> stored() == null);
        display(Display.STATE_ON);
        Thread.sleep(300); // the observer looks at the display every 100 ms

        // With zero seconds the wipe happens as soon as the display goes off. The final assert
        // shows no alarm is involved.
        SettingsData.setDeleteAfterSec(0);
        ScreenOffObserveThread.addFile(second);
        display(Display.STATE_OFF);
        waitUntil(() -> !second.exists());
        assertEquals(0, alarms(IntentExtra.ACTION_DELETE_FILES).size());
    }
}
