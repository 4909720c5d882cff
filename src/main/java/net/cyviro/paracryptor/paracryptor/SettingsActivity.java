/*
 * Settings screen that shows the values held in SettingsData and changes them on clicks. onResume
 * reloads them from SharedPreferences and refreshes the controls, and onPause writes them back, so
 * a change made here is saved only when the screen pauses. Unchecking screen-off deletion also
 * queues a clear of the pending deletion list in ScreenOffObserveThread.
 */
package net.cyviro.paracryptor.paracryptor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SettingsData.writeSharedPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsData.readSharedPreferences();
        updateControls();
    }

    /**
     * Turning the option off queues LIST_CLEAR, so files already queued are dropped without being
     * deleted, and the saved list is removed once the observer thread runs the command.
     */
    public void chkDeleteFileScreenOffOnClick(View view){
        SettingsData.setDeleteScreenOff(((CheckBox) view).isChecked());
        if(!SettingsData.isDeleteScreenOff())
            ScreenOffObserveThread.delList();
        updateControls();
    }

    /**
     * Sets every control from SettingsData; the delay text and the app-deletion checkbox are
     * enabled only while screen-off deletion is checked, and each click handler calls this so they
     * follow changes.
     */
    private void updateControls()
    {
        CheckBox chkDelFScreenOff = findViewById(R.id.chkDeleteFileScreenOff);
        chkDelFScreenOff.setChecked(SettingsData.isDeleteScreenOff());
        boolean mEnableDependItems = chkDelFScreenOff.isChecked();
        TextView tv = findViewById(R.id.tvDeleteAfterSec);
        tv.setEnabled(mEnableDependItems);
        tv.setText(String.format(Locale.getDefault(), "%s %d %s",
                getResources().getString(R.string.set_tv_delete_sec),
                SettingsData.getDeleteAfterSec(),
                getResources().getString(R.string.set_measure_sec)));


        CheckBox chkDelAppScreenOff = findViewById(R.id.chkDeleteAppScreenOff);
        chkDelAppScreenOff.setChecked(SettingsData.isDeleteAppScreenOff());
        chkDelAppScreenOff.setEnabled(mEnableDependItems);

        CheckBox chkDelOrigAfterEncrypt = findViewById(R.id.chkDelOrigAfterEncrypt);
        chkDelOrigAfterEncrypt.setChecked(SettingsData.isDeleteOriginalFileAfterEncrypting());

        CheckBox chkShowPswdAlways = findViewById(R.id.chkShowPswdAlways);
        chkShowPswdAlways.setChecked(SettingsData.isShowPswdAlways());

        CheckBox chkDeleteShutdown = findViewById(R.id.chkDeleteShutdown);
        chkDeleteShutdown.setChecked(SettingsData.isDeleteShutdown());

        CheckBox chkDeleteBootCompleted = findViewById(R.id.chkDeleteBootCompleted);
        chkDeleteBootCompleted.setChecked(SettingsData.isDeleteBootCompleted());
    }

    /**
     * Offers 12 choices shown as 00, 05 up to 55, where index i means i * 5 seconds. The current
     * delay selects index delay / 5, so 10 s selects index 2; OK stores the chosen index times 5,
     * so the last choice stores 55 s.
     */
    public void tvDeleteAfterSecOnClick(View view){
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mLayoutInflater = getLayoutInflater();
        View mDialogView = mLayoutInflater.inflate(R.layout.dialog_seconds,null);
        final NumberPicker mNumberPicker = mDialogView.findViewById(R.id.npSeconds);
        if(mNumberPicker != null) {
            String[] mValues = new String[12];
            for (int i = 0; i < 12; i++) {
                String s = Integer.toString(i * 5);
                // Values below 10 get a leading zero, so 0 and 5 display as 00 and 05.
                if (s.length() < 2)
                    s = "0" + s;
                mValues[i] = s;
            }
            mNumberPicker.setDisplayedValues(mValues);
            mNumberPicker.setMinValue(0);
            mNumberPicker.setMaxValue(11);
            mNumberPicker.setValue(SettingsData.getDeleteAfterSec() / 5);
        }
        // Cancel closes the dialog and leaves the stored delay unchanged.
        mDialogBuilder.setView(mDialogView)
                .setPositiveButton(R.string.set_dlg_delete_sec_ok,
                        (dialog, which) -> {
                            if(mNumberPicker != null) {
                                SettingsData.setDeleteAfterSec(mNumberPicker.getValue() * 5);
                                updateControls();
                            }
                        }
                )
                .setNegativeButton(R.string.set_dlg_delete_sec_cancel,
                        (dialog, which) -> {
                            dialog.cancel();
                        }
                );
        AlertDialog mAlertDialog = mDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * These checkbox handlers change only the in-memory value; it reaches SharedPreferences in
     * onPause.
     */
    public void chkDelOrigAfterEncryptOnClick(View view){
        SettingsData.setDeleteOriginalFileAfterEncrypting(((CheckBox) view).isChecked());
        updateControls();
    }

    public void chkShowPswdAlwaysOnClick(View view){
        SettingsData.setShowPswdAlways(((CheckBox) view).isChecked());
        updateControls();
    }

    public void chkDeleteShutdownOnClick(View view)
    {
        SettingsData.setDeleteShutdown(((CheckBox) view).isChecked());
        updateControls();
    }

    public void chkDeleteBootCompletedOnClick(View view)
    {
        SettingsData.setDeleteBootCompleted(((CheckBox) view).isChecked());
        updateControls();
    }

    public void chkDeleteAppScreenOffOnClick(View view)
    {
        SettingsData.setDeleteAppScreenOff(((CheckBox) view).isChecked());
        updateControls();
    }
}
