/*
 * Broadcast receiver that deletes the files tracked by ScreenOffObserveThread when alarm, shutdown
 * and boot broadcasts arrive, and that reopens the app after boot. The IntentExtra alarm actions
 * come from PendingIntents built by getAlarmIntent. Shutdown and boot actions are matched against
 * action names read from string resources. Most branches call SettingsData.init before reading
 * settings. When deletion at boot cannot finish yet, an alarm is scheduled that returns here as
 * the after-boot action.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Delay of 20000 ms (20 s) after a boot broadcast before the after-boot alarm fires.
     */
    public static final long START_APP_AFTER_BOOT_COMPLETED_MSEC = 20000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(IntentExtra.ACTION_DELETE_FILES)) {
            MyLogs.d("onReceive: delete files after screen off time elapsed");
            SettingsData.init(context.getApplicationContext());
            BaseActivity.prepareScreenOffObserveThread(context.getApplicationContext());
            if (SettingsData.isDeleteScreenOff()) {
                ScreenOffObserveThread.deleteFiles(false);
            }
        } else if (action != null && action.equals(IntentExtra.ACTION_RESTART_APP)) {
            MyLogs.d("onReceive: restart app");
            SettingsData.init(context.getApplicationContext());
            BaseActivity.prepareScreenOffObserveThread(context.getApplicationContext());
            // The restart alarm is kept only while files wait for deletion or decryptions are
            // queued and screen-off deletion is on; otherwise it is cancelled.
            boolean nothingWaits = ScreenOffObserveThread.isEmptyList() && (DecryptWorker.getQueueCount() == 0);
            if (nothingWaits || !SettingsData.isDeleteScreenOff()) {
                BaseActivity.cancelAlarmRestartApp(context.getApplicationContext());
            }
        } else if (action != null && action.equals(IntentExtra.ACTION_AFTER_BOOT_COMPLETED)) {
            MyLogs.d("onReceive: after boot completed");
            // When BaseActivity.mActivityResumedCount is positive, only the file list is deleted.
            // Otherwise the launcher activity starts with the after-boot mark. This branch does
            // not call SettingsData.init.
            if (BaseActivity.mActivityResumedCount > 0) {
                MyLogs.d("only delete file list");
                ScreenOffObserveThread.deleteFiles(false);
            } else {
                MyLogs.d("open app");
                openApp(context, getClass().getPackage().getName());
            }
        } else {
            // Shutdown and boot action names are read from string resources for the comparisons
            // below; any action that matches none of them is ignored.
            String a1 = context.getResources().getString(R.string.shutdown_action1);
            String a2 = context.getResources().getString(R.string.shutdown_action2);
            String b1 = context.getResources().getString(R.string.boot_action1);
            String b2 = context.getResources().getString(R.string.boot_action2);
            String b3 = context.getResources().getString(R.string.boot_action3);
            if (action != null && (action.equals(a1) || action.equals(a2))) {
                SettingsData.init(context.getApplicationContext());
                BaseActivity.prepareScreenOffObserveThread(context.getApplicationContext());
                if (SettingsData.isDeleteShutdown()) {
                    ScreenOffObserveThread.deleteFiles(true);
                }
                MyLogs.d("Shutdown Action Received");
            } else if (action != null && (action.equals(b1) || action.equals(b2) || action.equals(b3))) {
                SettingsData.init(context.getApplicationContext());
                // What can't be wiped yet (storage not mounted) is tried again by the after-boot
                // alarm.
                if (SettingsData.isDeleteBootCompleted() && !ScreenOffObserveThread.tryDeleteFiles(context.getApplicationContext())) {
                    setAlarmAfterBootCompleted(context.getApplicationContext());
                }
                MyLogs.d("Boot Action Received");
            }
        }

    }

    /**
     * The broadcast with this action that an alarm sends to this receiver.
     */
    static PendingIntent getAlarmIntent(Context ctx, String action) {
        Intent intent = new Intent(ctx, MyReceiver.class);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app while it is in the
        // stopped state. All actions share request code 0, so their PendingIntents differ only by
        // action, and asking again for the same action returns the existing one.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(action);
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void setAlarmAfterBootCompleted(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // One-shot alarm on wall-clock time that wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + START_APP_AFTER_BOOT_COMPLETED_MSEC,
                getAlarmIntent(ctx, IntentExtra.ACTION_AFTER_BOOT_COMPLETED));
        MyLogs.d("set Alarm: after boot completed");
    }

    private void openApp(Context ctx, String packageName) {
        PackageManager manager = ctx.getPackageManager();
        try {
            // Null when the package has no launcher activity, in which case nothing starts; any
            // exception from starting the activity is swallowed.
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.putExtra(IntentExtra.MY_MARK_NAME, IntentExtra.MY_AFTER_BOOT_COMPLETED);
                ctx.startActivity(i);
            }
        } catch (Exception ignored) {
        }
    }

}
