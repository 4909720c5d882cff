package net.cyviro.paracryptor.paracryptor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Общая часть активити: настройки, поток наблюдения за экраном и будильник перезапуска приложения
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
        super.onCreate(savedInstanceState);
        SettingsData.init(getApplicationContext());
        prepareScreenOffObserveThread(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        if (mScreenOffObserveThread == null) {
            mScreenOffObserveThread = new ScreenOffObserveThread();
            mScreenOffObserveThread.prepare(context);
            mScreenOffObserveThread.start();
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_APP_INTERVAL_MSEC,
                RESTART_APP_INTERVAL_MSEC, getRestartAppIntent(context));
        MyLogs.d("set Alarm: restart app");
    }

    static void cancelAlarmRestartApp(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getRestartAppIntent(context));
        MyLogs.d("cancel Alarm: restart app");
    }

    private static PendingIntent getRestartAppIntent(Context context) {
        Intent intent = new Intent(context, MyReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(IntentExtra.ACTION_RESTART_APP);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
