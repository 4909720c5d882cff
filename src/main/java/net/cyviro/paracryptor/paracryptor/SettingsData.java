/*
 * Holds the app settings in static fields with built-in defaults and copies them to and from one
 * SharedPreferences file. init stores the first context given and loads the saved values; before
 * that, reads and writes do nothing and the defaults apply. Setters change only memory, except
 * setShowEnableAutostart, which also saves its own key at once.
 */
package net.cyviro.paracryptor.paracryptor;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsData {

    private static final String APP_PREFERENCES_FILE_NAME = "mysettings";

    private static final String APP_PREF_DELETE_SCREEN_OFF = "DELETE_SCREEN_OFF";
    private static final String APP_PREF_DELETE_AFTER_SEC = "DELETE_AFTER_SEC";
    private static final String APP_PREF_DEL_ORG_FILE_AFTER_ENCRYPT = "DEL_ORG_FILE_AFTER_ENCRYPT";
    private static final String APP_PREF_SHOW_PSWD_ALWAYS = "SHOW_PSWD_ALWAYS";
    private static final String APP_PREF_DEL_SHUTDOWN = "DELETE_SHUTDOWN";
    private static final String APP_PREF_DEL_BOOT_COMPLETED = "DELETE_BOOT_COMPLETED";
    private static final String APP_PREF_DELETE_APP_SCREEN_OFF = "DELETE_APP_SCREEN_OFF";
    private static final String APP_PREF_SHOW_ENABLE_AUTOSTART = "SHOW_ENABLE_AUTOSTART";

    /**
     * Context from the first init call; later init calls do not replace it.
     */
    private static Context mMyContext = null;

    private static boolean mDeleteScreenOff = true;//это мы показываем с помощью chk
    /**
     * Delay in seconds between screen off and deletion, kept a multiple of 5 by setDeleteAfterSec.
     */
    private static int mDeleteAfterSec = 10;
    private static boolean mDeleteOriginalFileAfterEncrypting = true;
    private static boolean mShowPswdAlways = false;
    private static boolean mDeleteShutdown = true; //по умолчанию удаляем файлы при выключении
    private static boolean mDeleteBootCompleted = true; //по умолчанию удаляем файлы после загрузки
    private static boolean mDeleteAppScreenOff = true; //по умолчанию удаляем файлы приложения при выключении экрана
    private static boolean mShowEnableAutostart = true;

    public static boolean isShowEnableAutostart(){return mShowEnableAutostart;}
    /**
     * Unlike the other setters, this saves its key right away, using apply, which writes to disk
     * asynchronously.
     */
    public static void setShowEnableAutostart(boolean v) {
        mShowEnableAutostart = v;
        if(mMyContext != null){
            SharedPreferences.Editor spEdit  = mMyContext.getSharedPreferences(
                    APP_PREFERENCES_FILE_NAME, 0).edit();
            spEdit.putBoolean(APP_PREF_SHOW_ENABLE_AUTOSTART, mShowEnableAutostart);
            spEdit.apply();
        }
    }

    public static boolean isDeleteShutdown() { return mDeleteShutdown; }
    public static void setDeleteShutdown(boolean mDeleteShutdown) {
        SettingsData.mDeleteShutdown = mDeleteShutdown;
    }

    public static boolean isDeleteBootCompleted() {
        return mDeleteBootCompleted;
    }
    public static void setDeleteBootCompleted(boolean mDeleteBootCompleted) {
        SettingsData.mDeleteBootCompleted = mDeleteBootCompleted;
    }

    public static int getDeleteAfterSec() { return mDeleteAfterSec; }
    /**
     * Integer division rounds toward zero to a multiple of 5: 13 gives 10, 4 gives 0 and -7 gives
     * -5. No upper or lower bound is applied.
     */
    public static void setDeleteAfterSec(int sec) {
        sec = sec / 5 * 5;
        mDeleteAfterSec = sec;
    }

    public static boolean isDeleteScreenOff() {return mDeleteScreenOff;}
    public static void setDeleteScreenOff(boolean ds) { mDeleteScreenOff = ds; }

    public static boolean isDeleteOriginalFileAfterEncrypting() {
        return mDeleteOriginalFileAfterEncrypting;
    }
    public static void setDeleteOriginalFileAfterEncrypting(boolean mDeleteOriginalFileAfterEncrypting) {
        SettingsData.mDeleteOriginalFileAfterEncrypting = mDeleteOriginalFileAfterEncrypting;
    }

    public static boolean isShowPswdAlways() {
        return mShowPswdAlways;
    }
    public static void setShowPswdAlways(boolean mShowPswdAlways) {
        SettingsData.mShowPswdAlways = mShowPswdAlways;
    }

    /**
     * Overwrites only fields whose key exists, so a missing key keeps the current in-memory value,
     * default or already set; the default arguments below are never reached.
     */
    public static void readSharedPreferences(){
        if(mMyContext != null) {
            SharedPreferences sp = mMyContext.getSharedPreferences(
                    APP_PREFERENCES_FILE_NAME, 0);
            if (sp.contains(APP_PREF_DELETE_SCREEN_OFF))
                mDeleteScreenOff = sp.getBoolean(APP_PREF_DELETE_SCREEN_OFF, true);
            if (sp.contains(APP_PREF_DELETE_AFTER_SEC))
                setDeleteAfterSec(sp.getInt(APP_PREF_DELETE_AFTER_SEC, 10));

            if (sp.contains(APP_PREF_DEL_ORG_FILE_AFTER_ENCRYPT))
                mDeleteOriginalFileAfterEncrypting =
                        sp.getBoolean(APP_PREF_DEL_ORG_FILE_AFTER_ENCRYPT, true);
            if (sp.contains(APP_PREF_SHOW_PSWD_ALWAYS))
                mShowPswdAlways =
                        sp.getBoolean(APP_PREF_SHOW_PSWD_ALWAYS, false);
            if (sp.contains(APP_PREF_DEL_SHUTDOWN))
                mDeleteShutdown = sp.getBoolean(APP_PREF_DEL_SHUTDOWN, true);
            if (sp.contains(APP_PREF_DEL_BOOT_COMPLETED))
                mDeleteBootCompleted = sp.getBoolean(APP_PREF_DEL_BOOT_COMPLETED, true);
            if (sp.contains(APP_PREF_DELETE_APP_SCREEN_OFF))
                mDeleteAppScreenOff = sp.getBoolean(APP_PREF_DELETE_APP_SCREEN_OFF, true);
            if (sp.contains(APP_PREF_SHOW_ENABLE_AUTOSTART))
                mShowEnableAutostart = sp.getBoolean(APP_PREF_SHOW_ENABLE_AUTOSTART, true);
        }
    }

    /**
     * Writes all eight fields in one apply, which updates the in-memory preferences at once and
     * saves to disk asynchronously.
     */
    public static void writeSharedPreferences(){
        if(mMyContext != null) {
            SharedPreferences.Editor spEdit  = mMyContext.getSharedPreferences(
                    APP_PREFERENCES_FILE_NAME, 0).edit();
            spEdit.putBoolean(APP_PREF_DELETE_SCREEN_OFF, mDeleteScreenOff);
            spEdit.putInt(APP_PREF_DELETE_AFTER_SEC, mDeleteAfterSec);
            spEdit.putBoolean(APP_PREF_DEL_ORG_FILE_AFTER_ENCRYPT,
                    mDeleteOriginalFileAfterEncrypting);
            spEdit.putBoolean(APP_PREF_SHOW_PSWD_ALWAYS, mShowPswdAlways);
            spEdit.putBoolean(APP_PREF_DEL_SHUTDOWN, mDeleteShutdown);
            spEdit.putBoolean(APP_PREF_DEL_BOOT_COMPLETED, mDeleteBootCompleted);
            spEdit.putBoolean(APP_PREF_DELETE_APP_SCREEN_OFF, mDeleteAppScreenOff);
            spEdit.putBoolean(APP_PREF_SHOW_ENABLE_AUTOSTART, mShowEnableAutostart);
            spEdit.apply();
        }
    }

    /**
     * Only a call made while no context is stored has effect, so later contexts are ignored and
     * preferences are not re-read.
     */
    public static void init(Context context){
        if(mMyContext == null) {
            mMyContext = context;
            readSharedPreferences();
        }
    }

    public static boolean isDeleteAppScreenOff() {
        return mDeleteAppScreenOff;
    }
    public static void setDeleteAppScreenOff(boolean mDeleteAppScreenOff) {
        SettingsData.mDeleteAppScreenOff = mDeleteAppScreenOff;
    }
}
