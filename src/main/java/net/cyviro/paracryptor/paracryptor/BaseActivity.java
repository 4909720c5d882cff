/*
 * Shared base for the app's screens. Every onCreate loads SettingsData, makes sure the single
 * process-wide ScreenOffObserveThread is running and re-arms the repeating restart alarm. onResume
 * and onPause keep a static count of the screens in front. Subclasses use showToast, isFileReady
 * and hideKeyboard to check input, and openFileList to browse for a file; the picked path comes
 * back through their onActivityResult with request code FileListActivity.ID. All of this state is
 * static, so it outlives a recreated screen but not the process.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Общая часть активити: настройки, поток наблюдения за экраном, будильник перезапуска приложения,
 * меню настроек, выбор и проверка файла
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * 60000 ms = 1 minute between restarts of a process that was killed while files wait for
     * wiping.
     */
    private static final long RESTART_APP_INTERVAL_MSEC = 60000;

    // Число активити на экране; MyReceiver открывает приложение после загрузки, только если их нет
    static int mActivityResumedCount = 0;

    // One observer for the process
    private static ScreenOffObserveThread mScreenOffObserveThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are initialised before anything else runs, so a subclass's onCreate and
        // onResume can read SettingsData once super.onCreate has returned.
        super.onCreate(savedInstanceState);
        SettingsData.init(getApplicationContext());
        // Runs on every screen creation. The observer is created only once, but the alarm is armed
        // again on each call.
        prepareScreenOffObserveThread(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count goes up after super.onResume and down before super.onPause, so it is positive
        // only between those two points; both run on the main thread.
        mActivityResumedCount++;
    }

    @Override
    protected void onPause() {
        mActivityResumedCount--;
        super.onPause();
    }

    /**
     * Creates, prepares and starts the observer once for the process, then arms the repeating
     * restart-app alarm, which MyReceiver cancels when nothing waits.
     */
    static synchronized void prepareScreenOffObserveThread(Context context) {
        // The method is synchronized on the class, so the null check and the creation happen as
        // one step and two callers cannot start two observers.
        if (mScreenOffObserveThread == null) {
            mScreenOffObserveThread = new ScreenOffObserveThread();
            mScreenOffObserveThread.prepare(context);
            mScreenOffObserveThread.start();
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval from now, for example now + 60000 ms, and then every
        // 60000 ms; RTC_WAKEUP wakes the device for it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_APP_INTERVAL_MSEC,
                RESTART_APP_INTERVAL_MSEC, MyReceiver.getAlarmIntent(context, IntentExtra.ACTION_RESTART_APP));
        MyLogs.d("set Alarm: restart app");
    }

    /**
     * Builds the PendingIntent the same way prepareScreenOffObserveThread does, because
     * AlarmManager.cancel removes only alarms whose intent is equal to this one.
     */
    static void cancelAlarmRestartApp(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(MyReceiver.getAlarmIntent(context, IntentExtra.ACTION_RESTART_APP));
        MyLogs.d("cancel Alarm: restart app");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Every subclass whose menu has action_settings gets this item handled here; any other
            // item falls through to the superclass.
            Intent intent = new Intent(this, SettingsActivity.class);

            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void showToast(String msg) {
        // The application context keeps the toast independent of the activity's lifetime; it is
        // shown centred and for the long duration.
        Toast toast = Toast.makeText(getApplicationContext(),
                msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows the toast of the first check that the file fails, and then returns false.
     */
    protected boolean isFileReady(File fe) {
        // The order of checks decides which message appears: a missing path reports file_not_found
        // even when its folder is also unwritable.
        if (!fe.exists()) {
            showToast(getResources().getString(R.string.file_not_found));
            return false;
        }
        if (!fe.isFile()) {
            showToast(getResources().getString(R.string.not_a_file));
            return false;
        }

        // The limit is 2147483647 - 200 = 2147483447 bytes.
        if (fe.length() > Integer.MAX_VALUE - 200) {
            showToast(getResources().getString(R.string.file_too_large));
            return false;
        }
        // The parent directory must exist and be writable, and the file must be readable.
        if (fe.getParentFile() == null || !fe.getParentFile().isDirectory() || !fe.getParentFile().canWrite() || !fe.canRead()) {
            // The folder must be writable because the output is created beside the source, as the
            // tests show for both note.txt.crp and the decrypted note.txt.
            showToast(getResources().getString(R.string.file_no_access));
            return false;
        }
        return true;
    }

    protected void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is no window token
        // to hide the keyboard from.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens FileListActivity in the folder of the current file; extFilter, when not null, keeps
     * only the files whose names end with it.
     */
    protected void openFileList(String currentFile, String extFilter) {
        File curr;
        // получаем текущий каталог
        if (currentFile == null) {
            // With no file chosen, browsing starts at the external storage root.
            curr = Environment.getExternalStorageDirectory();
        } else {
            // Browsing starts in the folder of the chosen file; for example /sdcard/docs/a.txt.crp
            // opens /sdcard/docs.
            curr = new File(currentFile).getParentFile();
        }
        // list() returns null for an unreadable path or a non-directory, so the no-access toast is
        // shown instead.
        if (curr.list() != null) {

            Intent intent = new Intent(this, FileListActivity.class);

            // FileListActivity receives the start folder and the suffix filter as extras.
            intent.putExtra(FileListActivity.EXTRA_CURRENT_PATH, curr.getAbsolutePath());
            intent.putExtra(FileListActivity.EXTRA_NAME_EXT_FILTER, extFilter);
            // The request code is the one checked in onActivityResult.
            startActivityForResult(intent, FileListActivity.ID);
        } else {
            // The folder's path is appended so the user sees which folder could not be listed.
            showToast(getResources().getString(R.string.file_no_access)+" "+curr.getAbsolutePath());
        }
    }
}
