/*
 * Decryption screen. It takes a .crp path from the extras set by MainActivity or from
 * FileListActivity, checks the file and the password, and queues a CryptDataStruct on the static
 * DecryptWorker. The worker reports through MyHandler: its Bundle messages move the progress bar
 * and update the file name and queue count, and its finish message opens ChooserActivity. Each new
 * screen hands its own handler to the shared worker, so a screen recreated in the middle of
 * decryption still receives the end of the run.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Активити с controller-ом для расшифровки файла .crp. View - в activity_decrypt.xml
 */
public class DecryptActivity extends BaseActivity implements TextView.OnEditorActionListener {
    // Обработчик сообщений из DecryptWorker
    private Handler mHandler;
    // Поток расшифровки, общий для всех экземпляров активити
    private static DecryptWorker mDecryptThread = new DecryptWorker();

    // sdcard/.../file.jpg.crp
    private String mDecryptFile;

    @Override
    protected void onDestroy() {
        // Messages already queued for this screen's handler are dropped together with the screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decrypt);
        // The handler must exist before startThreadCareful gives it to the worker, and the layout
        // must be set before analizeIntent fills its views.
        mHandler = new MyHandler(this);
        startThreadCareful();
        analizeIntent(getIntent());
        ((EditText) findViewById(R.id.edPassword)).setOnEditorActionListener(this);
    }

    @Override
    protected void onResume() {
        // Each return to the screen clears the typed password and resets its visibility from the
        // settings.
        super.onResume();
        ((EditText) findViewById(R.id.edPassword)).setText("");
        ((CheckBox) findViewById(R.id.chkShowPassword)).setChecked(SettingsData.isShowPswdAlways());
        // Applies the checkbox state just set to the field's input type; the view argument is
        // unused, so null is passed.
        chkShowPasswordOnClick(null);
    }

    /**
     * Like EncryptActivity.startThreadCareful: a TERMINATED worker is replaced, a NEW one starts
     * when files wait.
     */
    private void startThreadCareful() {
        // A Thread can be started only once, so a TERMINATED worker is replaced before it is used
        // again.
        if (mDecryptThread.getState() == Thread.State.TERMINATED) {
            mDecryptThread = new DecryptWorker();
        }
        // This runs on every call, even when the worker is already running, so the newest screen
        // always receives the progress messages.
        mDecryptThread.setHandler(mHandler);
        // The worker starts only while it is NEW and work is waiting. With an empty queue it stays
        // unstarted until btnDecryptOnClick adds a file and calls this again.
        if (mDecryptThread.getState() == Thread.State.NEW && DecryptWorker.getQueueCount() > 0) {
            mDecryptThread.start();
        }
    }

    /**
     * Redraws the progress value and file name, and reads the queue count straight from
     * DecryptWorker.
     */
    private void updateControls(int partOfDecrypted, String currentFileName) {
        ((ProgressBar) findViewById(R.id.prbarDecrypt)).setProgress(partOfDecrypted);
        ((TextView) findViewById(R.id.tvDecryptingFile)).setText(currentFileName);
        TextView textView = findViewById(R.id.tvDecryptQueue);
        // With the default locale, two waiting files show the label followed by 2, in bold; an
        // empty queue shows 0 in normal weight.
        textView.setText(String.format(Locale.getDefault(), "%s %d", getResources().getString(R.string.tv_crypt_queue), DecryptWorker.getQueueCount()));
        textView.setTypeface(null, DecryptWorker.getQueueCount() > 0 ? Typeface.BOLD : Typeface.NORMAL);
    }

    // The same four extras as EncryptActivity.analizeIntent, from a VIEW of a file: or content: URI
    private void analizeIntent(Intent intent) {
        // Any missing or unexpected extra clears the path. For example, a start from the main menu
        // has no extras at all and shows file_not_spec.
        mDecryptFile = intent.getStringExtra("file");
        String action = intent.getStringExtra("action");
        String scheme = intent.getStringExtra("scheme");
        if (intent.getStringExtra("type") == null || !Intent.ACTION_VIEW.equals(action)
                || !(ContentResolver.SCHEME_FILE.equals(scheme) || ContentResolver.SCHEME_CONTENT.equals(scheme))) {
            mDecryptFile = null;
        }
        updateTextViewDecryptedFile();
        // Progress and file name are reset, while the queue count is redrawn from the worker.
        updateControls(0, "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent sent to a screen that is already running replaces the chosen file the same
        // way onCreate does.
        analizeIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_decrypt, menu);
        return true;
    }

    // при выборе "показать пароль"
    @SuppressWarnings("UnusedParameters")
    public void chkShowPasswordOnClick(View view) {
        EditText ed = findViewById(R.id.edPassword);
        if (((CheckBox) findViewById(R.id.chkShowPassword)).isChecked()) {
            // VISIBLE_PASSWORD shows the text unmasked; TYPE_CLASS_TEXT stays set in both
            // branches.
            ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * постановка на расшифровку файла, прошедшего проверки isFileReady, с паролем не короче 4
     * символов
     */
    @SuppressWarnings("UnusedParameters")
    public void btnDecryptOnClick(View view) {
        hideKeyboard();
        // Null means neither the intent nor the file list supplied a usable path.
        if (mDecryptFile == null) {
            showToast(getResources().getString(R.string.file_not_chosen));
            return;
        }
        File fe = new File(mDecryptFile);
        if (!isFileReady(fe)) return;
        String password = ((EditText) findViewById(R.id.edPassword)).getText().toString();
        // length() > 3 means at least four characters: "abcd" is queued and "abc" gets
        // password_len_wrong. A wrong password is not caught here; it comes back later as
        // MSG_TYPE_DECRYPT_ERROR.
        if (password.length() > 3) {
            // The type is read from the file's header
            mDecryptThread.addFile(new CryptDataStruct(fe, password, null));
            // If the worker is already running, this call only points it at this screen's handler
            // again.
            startThreadCareful();
        } else {
            showToast(getResources().getString(R.string.password_len_wrong));
        }
    }

    private void updateControls(Bundle msg) {
        // Every Bundle carries an int "type", and the other keys depend on it: filesize and
        // filename with BEGIN, progress and filename with PROCESS, file and IntentType with
        // FINISH.
        switch (msg.getInt("type")) {
            case DecryptWorker.MSG_TYPE_DECRYPT_BEGIN:
                // The maximum is cast to int to match the int progress values.
                ((ProgressBar) findViewById(R.id.prbarDecrypt)).setMax((int) msg.getLong("filesize"));
                updateControls(0, msg.getString("filename"));
                break;
            case DecryptWorker.MSG_TYPE_DECRYPT_PROCESS:
                updateControls(msg.getInt("progress"), msg.getString("filename"));
                break;
            case DecryptWorker.MSG_TYPE_DECRYPT_END:
                updateControls(0, "");
                break;
            // An error resets the controls as END does and adds a toast; in DecryptTest a wrong
            // password ends here and leaves no output file.
            case DecryptWorker.MSG_TYPE_DECRYPT_ERROR:
                updateControls(0, "");
                showToast(getResources().getString(R.string.decrypt_error));
                break;
            case DecryptWorker.MSG_TYPE_DECRYPT_FINISH:
                // выбор приложения для открытия расшифрованного файла
                Intent intent = new Intent(this, ChooserActivity.class);
                // FINISH carries the decrypted file's path and the type from its header, the two
                // extras that ChooserActivity reads.
                intent.putExtra("file", msg.getString("file"));
                intent.putExtra("type", msg.getString("IntentType"));
                startActivity(intent);
        }
    }

    private void updateTextViewDecryptedFile() {
        ((TextView) findViewById(R.id.tvDecryptedFile)).setText(
                mDecryptFile != null ? mDecryptFile : getResources().getString(R.string.file_not_spec));
    }

    @SuppressWarnings("UnusedParameters")
    public void btnOpenOnClick(View view) {
        // Starts at the folder of the current .crp and lists only names ending in .crp.
        openFileList(mDecryptFile, ".crp");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled pick or a different request code leaves the chosen file as it was.
        if (requestCode == FileListActivity.ID && resultCode == Activity.RESULT_OK) {
            // A picked path skips analizeIntent's checks, but isFileReady still runs when Decrypt
            // is pressed.
            mDecryptFile = result.getStringExtra("file");
            updateTextViewDecryptedFile();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done on the keyboard in the password field acts like pressing Decrypt, and returning
        // true consumes the action.
        if (view.getId() == R.id.edPassword && actionId == EditorInfo.IME_ACTION_DONE) {
            findViewById(R.id.btnDecrypt).performClick();
            return true;
        }
        return false;
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive.
     */
    static class MyHandler extends Handler {
        final WeakReference<DecryptActivity> wrActivity;

        public MyHandler(DecryptActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // get() returns null once the activity has been collected, and the message is then
            // dropped.
            DecryptActivity activity = wrActivity.get();
            if (activity != null) {
                // Runs on the looper of the thread that created the handler, here the main thread
                // in onCreate, so views can be updated.
                activity.updateControls(msg.getData());
            }
        }
    }
}
