/*
 * Watches the display on a polling thread and deletes a queue of decrypted files once the screen
 * has been off for the configured delay, either at once or by setting a wake-up alarm that
 * broadcasts ACTION_DELETE_FILES to MyReceiver. Callers on any thread add files and request
 * actions through static methods that only push onto two static concurrent queues. The run loop
 * drains the command queue every 100 ms and does the file work and the SharedPreferences writes on
 * its own thread. prepare must be called with a context before display watching or persistence
 * takes effect, and it reloads the saved list into the queue; tryDeleteFiles works from the saved
 * list alone.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScreenOffObserveThread extends Thread {

    private PowerManager mPowerManager;
    private AlarmManager mAlarmManager;
    //<Alarm>
    private Intent mIntent;
    private PendingIntent mPendingIntent;
    //</Alarm>
    private boolean mPrepared = false;
    private Display mDisplay;
    private Context mApplicationContext;

    private static final String APP_PREFERENCES_FILELIST_NAME = "mylist";
    private static final String APP_PREF_FILE_LIST = "FILE_LIST";

    /**
     * Files waiting for deletion, shared by the static methods on caller threads and by the run
     * loop; entries whose deletion fails are put back, so the queue can stay non-empty across
     * attempts.
     */
    private static final Queue<DecryptedFile> mDecryptedFiles = new ConcurrentLinkedQueue<>();
    /**
     * Reads the shared queue without a lock, so the answer can change as soon as another thread
     * adds or drains entries.
     */
    public static boolean isEmptyList(){return mDecryptedFiles.isEmpty();}

    /**
     * Wall-clock start of the current screen-off period in ms; 0 means no off period is in
     * progress, so each off period is acted on only at its first poll.
     */
    private long mScrOffStartTime = 0;

    private enum DisplayState {
        dsUnknown,
        dsOn,
        dsOff }

    public ScreenOffObserveThread(){
        super();
        setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Command codes from other threads, run in arrival order by processCommands on this thread;
     * the codes carry no data, which travels in mDecryptedFiles.
     */
    private static final Queue<Integer> mCommands = new ConcurrentLinkedQueue<>();
    private static final int LIST_DELETE_ALL = 0; // удалить ВСЕ файлы по списку; неудаленные повторяются по будильнику
    private static final int LIST_ADD = 1;
    private static final int LIST_DELETE_ALL_DONT_REPEAT = 2;//удалить ВСЕ файлы по списку без повтора
    private static final int LIST_CLEAR = 3;
    private static final int LIST_SET_PCKG = 4;
    /**
     * The package is Utils.NO_PACKAGE, the string "null", not a null reference. loadList and
     * saveList use the same value.
     */
    public static void addFile(File file){
        // The entry is queued at once, but it is saved only when the run loop handles LIST_ADD,
        // and only after prepare has set the context.
        mDecryptedFiles.add(new DecryptedFile(file, Utils.NO_PACKAGE));
        MyLogs.d("ScreenOffObserveThread.add: " + file.getAbsolutePath());
        mCommands.add(LIST_ADD);
    }

    /**
     * Sets the package on every queued entry whose absolute path matches, ignoring case, then
     * queues a save; a save is queued even when no entry matched.
     */
    public static void addPckgForFile(File file, String pckgName){
        for(DecryptedFile df : mDecryptedFiles)
            if(df.file.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath()))
                df.packageName = pckgName;

        MyLogs.d("ScreenOffObserveThread.addPckgForFile: " + file.getAbsolutePath() + "; " + pckgName);
        mCommands.add(LIST_SET_PCKG);
    }

    //очистить список файлов и удалить его из настроек
    public static void delList(){mCommands.add(LIST_CLEAR);}

    /**
     * Initializes only while one of the system objects is still null, so repeated calls keep the
     * first context and do not load the saved list twice.
     */
    public void prepare(Context context){
        if(mDisplay == null
                || mPowerManager == null
                || mAlarmManager == null
                || mIntent == null
                || mPendingIntent == null){
            mApplicationContext = context;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mDisplay = wm.getDefaultDisplay() ;
            mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //<Alarm>
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //<Intent>
            mIntent = new Intent(context, MyReceiver.class);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even while the
            // app is in the stopped state.
            mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mIntent.setAction(IntentExtra.ACTION_DELETE_FILES);
            //</Intent>
            int mFlag = 0;
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set
            // there; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mFlag = PendingIntent.FLAG_IMMUTABLE;
            // This one PendingIntent is kept and used by both sendAlarm and cancelAlarm, so a
            // cancel removes the alarm that a set registered.
            mPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, mFlag);
            //</Alarm>
            loadList();
            // Set after loadList, so display watching begins with the saved entries already in the
            // queue.
            mPrepared = true;
            MyLogs.d("ScreenOffObserveThread: prepare");
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm, which wakes the device at the given wall-clock time; a new
     * call with the same PendingIntent replaces a pending one. Example: timeStart 1000000 ms with
     * a 10 s delay fires at 1010000 ms.
     */
    private void sendAlarm(long timeStart){
        if(mAlarmManager != null && mIntent != null && mPendingIntent != null){
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                    timeStart + SettingsData.getDeleteAfterSec() * 1000,
                    mPendingIntent
            );
            MyLogs.d("send Alarm: delete files after screen off");
        }
    }

    /**
     * Removes any pending alarm for mPendingIntent; with none set it does nothing.
     */
    private void cancelAlarm(){
        if(mAlarmManager != null && mIntent != null && mPendingIntent != null){

            mAlarmManager.cancel(mPendingIntent);

            MyLogs.d("cancel Alarm: delete files after screen off");
        }
    }

    /**
     * Returns dsUnknown while the needed object is null, which the run loop's switch ignores. From
     * API 20 only Display.STATE_OFF counts as off, so any other state, dozing included, counts as
     * on; older versions ask PowerManager.isScreenOn.
     */
    @SuppressWarnings("deprecation")
    private DisplayState getDisplayState() {
        DisplayState result = DisplayState.dsUnknown;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if(mDisplay != null)
                if(mDisplay.getState() == Display.STATE_OFF)
                    result = DisplayState.dsOff;
                else
                    result = DisplayState.dsOn;
        } else {
            if(mPowerManager != null)
                if (mPowerManager.isScreenOn())
                    result = DisplayState.dsOn;
                else
                    result = DisplayState.dsOff;
        }
        return result;
    }

    /**
     * Runs before the display check on each pass, so a deletion queued by the run loop itself
     * executes on the next pass, about 100 ms later.
     */
    private void processCommands(){
        while (!mCommands.isEmpty()) {
            switch (mCommands.poll()) {
                case LIST_ADD:
                    MyLogs.d("LIST_ADD");
                    saveList();
                    break;
                case LIST_SET_PCKG:
                    MyLogs.d( "LIST_SET_PCKG");
                    saveList();
                    break;
                case LIST_DELETE_ALL:
                    MyLogs.d("LIST_DELETE_ALL");
                    // Any entry whose wipe failed stays queued; those entries are saved and an
                    // alarm is set for now plus the delay, while an empty queue removes the saved
                    // list.
                    deleteFilesInternal(false);
                    if (mDecryptedFiles.isEmpty()) {
                        clearList();
                    } else {
                        //оставить "плохие" для попытки затирания после перезагрузки (если файлы не каталоги и не удаленные)
                        saveList();
                        //команда на оповещение аларм на запуск удаления
                        // Retry fires the delay after now, e.g. a 10 s delay gives now + 10000 ms;
                        // a 0 s delay fires at once.
                        sendAlarm(System.currentTimeMillis());
                    }
                    break;
                case LIST_DELETE_ALL_DONT_REPEAT:
                    // Passes true to Utils.wipeFile and sets no alarm, so the remaining entries
                    // wait only in the queue and in the saved list.
                    deleteFilesInternal(true);
                    if (mDecryptedFiles.isEmpty()) {
                        clearList();
                    } else {
                        //оставить "плохие" для попытки затирания после перезагрузки (если файлы не каталоги и не удаленные)
                        saveList();
                    }
                    MyLogs.d("..LIST_DELETE_ALL_DONT_REPEAT");
                    break;
                case LIST_CLEAR:
                    MyLogs.d("LIST_CLEAR");
                    // Drops every queued entry without trying to delete any file, then removes the
                    // saved list.
                    mDecryptedFiles.clear();
                    clearList();
                    break;
            } // switch
        } //while
    }

    /**
     * Each pass handles queued commands, then, once prepared, compares the display state with
     * mScrOffStartTime to detect the off and on edges, and sleeps 100 ms.
     */
    @Override
    public void run() {
        while (!this.isInterrupted()) {
            processCommands();

            if(mPrepared) {
                switch (getDisplayState()) {
                    case dsOff:
                        // With a 0 s delay the deletion is queued at once; otherwise an alarm is
                        // set for the off start plus the delay, and only if screen-off deletion is
                        // enabled and files are queued.
                        if (mScrOffStartTime == 0) {
                            mScrOffStartTime = System.currentTimeMillis();
                            if (SettingsData.isDeleteScreenOff())
                                if (!mDecryptedFiles.isEmpty()) {
                                    if (SettingsData.getDeleteAfterSec() == 0)
                                        deleteFiles(false);
                                    else
                                        sendAlarm(mScrOffStartTime);
                                }
                            MyLogs.i("screen off start");
                            MyLogs.i(String.format(Locale.getDefault(), "isDeleteScreenOff %s; DeleteAfterSec %d; size %d",
                                    SettingsData.isDeleteScreenOff(),
                                    SettingsData.getDeleteAfterSec(),
                                    mDecryptedFiles.size()));
                        }
                        break;
                    case dsOn:
                        // The length of the off period decides the action: with a 10 s delay, 4000
                        // ms off cancels the alarm and deletes nothing, while 12000 ms off keeps
                        // the alarm and, when screen-off deletion is enabled, also queues a
                        // deletion. With a 0 s delay no cancel happens and every off period queues
                        // one.
                        if (mScrOffStartTime != 0) {
                            long offTime = System.currentTimeMillis() - mScrOffStartTime;
                            mScrOffStartTime = 0;
                            if (offTime < SettingsData.getDeleteAfterSec() * 1000) {
                                //пусть это будет работать и не проверяя запущено или нет
                                cancelAlarm();
                            }
                            if (SettingsData.isDeleteScreenOff()) {
                                if (offTime >= SettingsData.getDeleteAfterSec() * 1000) {
                                    deleteFiles(false);
                                }
                            }
                            MyLogs.i("screen on");
                        }
                        break;
                }
            } // if prepared

            // sleep clears the interrupted flag when it throws, so interrupt() sets it again and
            // the while condition ends the loop.
            try { sleep(100); } catch (InterruptedException e) { e.printStackTrace(); interrupt(); }
        } // while
    }

    /**
     * Drains the queue and calls Utils.wipeFile on each entry, keeping those for which it returns
     * false; the entry's package is passed only when app deletion on screen off is enabled. Null
     * entries and entries with no file are dropped.
     */
    private void deleteFilesInternal(boolean dontRepeat) {
        List<DecryptedFile> tmpList = new LinkedList<>();
        // Failures are re-added only after this loop; putting them back inside it would keep the
        // queue non-empty and the loop would never end.
        while (!mDecryptedFiles.isEmpty()) {
            DecryptedFile tmp = mDecryptedFiles.poll();
            if(tmp != null)
                if(tmp.file != null )
                    if(!Utils.wipeFile(tmp.file, dontRepeat, SettingsData.isDeleteAppScreenOff() ? tmp.packageName : Utils.NO_PACKAGE, mApplicationContext))
                        tmpList.add(tmp);
        }
        // оставить "плохие"
        if (!tmpList.isEmpty()) {
            //noinspection ResultOfMethodCallIgnored
            mDecryptedFiles.addAll(tmpList);
        }
    }

    /**
     * Only queues a command for the observer thread; an empty file queue queues nothing.
     */
    public static void deleteFiles(boolean dontRepeat){
        if(!mDecryptedFiles.isEmpty())
            if(dontRepeat)
                mCommands.add(LIST_DELETE_ALL_DONT_REPEAT);
            else
                mCommands.add(LIST_DELETE_ALL);
    }

    /**
     * Entries come back in the stored set's iteration order, which is unordered; each is a
     * "package;path" string as written by saveList.
     */
    private void loadList(){
        if(mApplicationContext != null) {
            MyLogs.d("loadList for ScreenObserver");
            SharedPreferences sp = mApplicationContext.getSharedPreferences(
                    APP_PREFERENCES_FILELIST_NAME, 0);
            if (sp.contains(APP_PREF_FILE_LIST)) {
                Set<String> lst = sp.getStringSet(APP_PREF_FILE_LIST, null);
                if(lst != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : lst) {
                        String mName, mPckgName;
                        sb.setLength(0);
                        sb.append(s);
                        int mIdx = sb.indexOf(";");//после pckg
                        // A ';' at index 0 or no ';' at all makes the whole string the path, with
                        // no package.
                        if (mIdx > 0) {
                            mPckgName = sb.substring(0, mIdx);//pckg
                            mIdx += 1;//после ;
                            mName = sb.substring(mIdx, sb.length());//name
                            sb.delete(mIdx, sb.length());
                            // The buffer now holds only the text up to and including ';'. A '/'
                            // there means the ';' lay inside a path: "pkg.a;/data/f.txt" gives
                            // package pkg.a and path /data/f.txt, while "/data/a;b.txt" keeps the
                            // whole text as the path.
                            mIdx = sb.indexOf("/");
                            if(mIdx < 0) {
                                //слэш идет в начале имени, если нет то это точно pckg а то что мы вычленили это имя файла
                                mDecryptedFiles.add(new DecryptedFile(new File(mName), mPckgName));
                                MyLogs.d("loadList: " + mName + "; pckg: " + mPckgName);
                            } else {
                                mDecryptedFiles.add(new DecryptedFile(new File(s), Utils.NO_PACKAGE));
                                MyLogs.d("loadList: " + s + "; pckg: " + Utils.NO_PACKAGE);
                            }
                        } else {
                            mDecryptedFiles.add(new DecryptedFile(new File(s), Utils.NO_PACKAGE));
                            MyLogs.d("loadList: " + s + "; pckg: " + Utils.NO_PACKAGE);
                        }

                    }
                }
            }
        }
    }

    /**
     * Removes only the saved-list key with a synchronous commit; before prepare it does nothing.
     */
    private void clearList(){
        if(mApplicationContext != null) {
            SharedPreferences sp = mApplicationContext.getSharedPreferences(
                    APP_PREFERENCES_FILELIST_NAME, 0);
            if (sp.contains(APP_PREF_FILE_LIST)) {
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.remove(APP_PREF_FILE_LIST);
                spEdit.commit();
            }
            MyLogs.d("clearList for ScreenObserver");
        }
    }

    /**
     * Rewrites the saved list from the current queue as "package;absolutePath" strings; duplicates
     * collapse in the set, and an empty queue stores an empty set, not a missing key.
     */
    private void saveList(){
        if(mApplicationContext != null) {
            SharedPreferences.Editor spEdit  = mApplicationContext.getSharedPreferences(
                    APP_PREFERENCES_FILELIST_NAME, 0).edit();
            Set<String> lst = new HashSet<>();
            for (DecryptedFile f : mDecryptedFiles) {
                if(f != null)
                    if(f.file != null)
                        lst.add(f.packageName + ";" + f.file.getAbsolutePath());
            }
            // The old key is removed and committed before the new set is put and committed, so the
            // value is replaced in two synchronous writes.
            spEdit.remove(APP_PREF_FILE_LIST);
            spEdit.commit();
            spEdit.putStringSet(APP_PREF_FILE_LIST, lst);
            spEdit.commit();
            MyLogs.d("saveList for ScreenObserver");
        }
    }

    /**
     * Retries deletion straight from the saved list with the given context, with no need for
     * prepare or the run loop. Entries are parsed as in loadList and wiped with no package and a
     * null context; failures are queued in memory and saved again as NO_PACKAGE entries, losing
     * their package. Returns false if any wipe failed, otherwise true, including when the context
     * is null or nothing is saved.
     */
    public static boolean tryDeleteFiles(Context context)
    {

        if(context != null) {
            MyLogs.d("tryDeleteFiles for ScreenObserver:");
            SharedPreferences sp = context.getSharedPreferences(
                    APP_PREFERENCES_FILELIST_NAME, 0);
            if (sp.contains(APP_PREF_FILE_LIST)) {
                Set<String> lst = sp.getStringSet(APP_PREF_FILE_LIST, null);

                List<String> tmpList = new ArrayList<>();
                if(lst != null)
                {
                    StringBuilder sb = new StringBuilder();
                    for (String l: lst)
                    {
                        sb.setLength(0);
                        sb.append(l);
                        // These defaults stand when there is no usable ';'. The parsed package
                        // appears only in the log, since the wipe below always passes NO_PACKAGE.
                        String mPckg = Utils.NO_PACKAGE, mName = l;
                        int mIdx = sb.indexOf(";");//после pckg
                        if (mIdx > 0) {
                            mPckg = sb.substring(0, mIdx);//pckg
                            mIdx += 1;//после ;
                            String mTail = sb.substring(mIdx, sb.length());//name
                            sb.delete(mIdx, sb.length());
                            mIdx = sb.indexOf("/");
                            if(mIdx < 0) {
                                //слэш идет в начале имени, если нет то это точно pckg а то что мы вычленили это имя файла
                                mName = mTail;
                            } else {
                                mPckg = Utils.NO_PACKAGE;
                            }
                        }
                        MyLogs.d("tryDeleteFiles: " + mName + "; pckg: " + mPckg);
                        if(!Utils.wipeFile(new File(mName), false, Utils.NO_PACKAGE, null)) {
                            // Only an entry whose wipe failed is also queued in memory.
                            mDecryptedFiles.add(new DecryptedFile(new File(mName), Utils.NO_PACKAGE));
                            tmpList.add(mName);
                        }
                    }
                }

                // The key is removed even when every wipe succeeded, so a successful call leaves
                // nothing saved for a later retry.
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.remove(APP_PREF_FILE_LIST);
                spEdit.commit();

                if(!tmpList.isEmpty()) {
                    Set<String> setNew = new HashSet<>();
                    for (String f: tmpList)
                    {
                        if(f != null)
                            setNew.add(Utils.NO_PACKAGE + ";" + f);
                    }
                    if(!setNew.isEmpty()) {
                        spEdit.putStringSet(APP_PREF_FILE_LIST, setNew);
                        spEdit.commit();
                    }
                    return false;
                }
            }
        }

        return true;
    }
}
