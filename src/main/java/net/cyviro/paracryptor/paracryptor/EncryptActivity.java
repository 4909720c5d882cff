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
import java.net.URLConnection;
import java.util.Locale;

/**
 * Активити с controller-ом для шифрования файла. View - в activity_encrypt.xml
 */
public class EncryptActivity extends BaseActivity implements TextView.OnEditorActionListener {
    // Обработчик сообщений из EncryptThread
    private Handler mHandler;
    // Поток шифрования, общий для всех экземпляров активити
    private static EncryptWorker mEncryptThread = new EncryptWorker();


    // запрос к файлу, проинициализирован в AnalizeIntent
    private String mEncryptFile; // sdcard/.../file.jpg
    // тип файла, проинициализирован в AnalizeIntent
    private String mTypeFile; // image/jpeg




    // очищаем очередь сообщений обработчика
    @Override
    protected void onDestroy() {
        // Drops worker messages that are still pending, so nothing is delivered after the activity
        // is destroyed.
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt);
        // Must be created before startThreadCareful, which passes mHandler to the worker.
        mHandler = new MyHandler(this);


        startThreadCareful();


        analizeIntent(getIntent());

        EditText ed;
        ed = findViewById(R.id.edPassword1);
        ed.setOnEditorActionListener(this);
        ed = findViewById(R.id.edPassword2);
        ed.setOnEditorActionListener(this);

        MyLogs.d("EncryptActivity OnCreate: "+ mEncryptFile);
    }



    @Override
    protected void onResume() {
        super.onResume();
        EditText ed1, ed2;
        ed1 = findViewById(R.id.edPassword1);
        ed2 = findViewById(R.id.edPassword2);
        if (ed1 != null && ed2 != null) {
            // Both password fields are cleared on every resume.
            ed1.setText("");
            ed1.requestFocus();
            ed2.setText("");
        }

        CheckBox chkShowPassword;
        chkShowPassword = findViewById(R.id.chkShowPassword);
        if (ed1 != null && chkShowPassword !=null && ed2 != null) {
            // значение берем по умолчанию
            chkShowPassword.setChecked(SettingsData.isShowPswdAlways());
            if(chkShowPassword.isChecked()){
                ed1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // With the password shown, the confirmation field is hidden and not compared.
                ed2.setVisibility(View.INVISIBLE);
            } else {
                ed1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ed2.setVisibility(View.VISIBLE);
            }

        }
        MyLogs.d("EncryptActivity onResume: "+ mEncryptFile);
    }

    /**
     * A Thread can be started only once, so a TERMINATED worker is replaced by a new one. The
     * worker starts only when it is NEW and the queue is not empty. While it runs, newly queued
     * files are picked up by its loop, and messages go to the handler of the latest activity.
     */
    private void startThreadCareful() {
            MyLogs.d("EncryptThread getState is "+ mEncryptThread.getState().ordinal());

            if (mEncryptThread.getState() == Thread.State.TERMINATED) {
                mEncryptThread.interrupt();
                mEncryptThread = new EncryptWorker();
            }
            // ставим обработчика сообщений
            mEncryptThread.setHandler(mHandler);

        // запускаем поток, только если он в "новом" состоянии и есть файлы для шифровки
            if (mEncryptThread.getState() == Thread.State.NEW && EncryptWorker.getQueueCount() > 0) {
                mEncryptThread.start();
            }

    }

    private void updateControls(int partOfEncrypted, String mCurrentFileName) {
        ProgressBar prb;
        TextView textView;

        // обновление прогрессбара
        prb = findViewById(R.id.prbarEncrypt);
        // Progress uses the same units as the maximum set by the begin message.
        prb.setProgress(partOfEncrypted);
        // отображение имени файла
        textView = findViewById(R.id.tvEncryptingFileName);
        textView.setText(mCurrentFileName);
        // обновление сообщения о размере очереди
        textView = findViewById(R.id.tvEncryptQueue);
        textView.setText(String.format(Locale.getDefault(), "%s %d", getResources().getString(R.string.tv_crypt_queue), EncryptWorker.getQueueCount()));
        if(EncryptWorker.getQueueCount()>0)
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            else
            textView.setTypeface(null, Typeface.NORMAL);

    }


    // запуск активити с критериями на файл
    private void analizeIntent(Intent intent) {

        String mAction;
        String mScheme;

        // All four extras are required. If any is missing, the file, type, action and scheme are
        // all cleared.
        if(intent.getStringExtra("file")!=null && intent.getStringExtra("type")!=null && intent.getStringExtra("action")!=null && intent.getStringExtra("scheme")!=null) {
            // запрос к файлу
             mEncryptFile = intent.getStringExtra("file"); // sdcard/.../file.jpg
            // действие, с которым вызвали фаил
            mAction = intent.getStringExtra("action");
            // протокол, с которым вызвали фаил
            mScheme = intent.getStringExtra("scheme"); // "file"
            // тип файла
            mTypeFile = intent.getStringExtra("type"); // image/jpeg
        } else {
            mTypeFile = null;
            mEncryptFile = null;
            mAction = null;
            mScheme = null;

        }
        // очистим от кривого вызова
        if (mEncryptFile != null && mAction != null && mScheme != null && (
                mAction.compareTo(Intent.ACTION_VIEW) != 0 || (mScheme.compareTo(ContentResolver.SCHEME_FILE) != 0 && mScheme.compareTo(ContentResolver.SCHEME_CONTENT) != 0))) {
            mEncryptFile = null;
        }

        updateTextViewEncryptedFile();
        updateControls(0, "");
    }


    // повторный вызов активити с новым файлом
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        analizeIntent(intent);
        MyLogs.d("EncryptActivity onNewIntent: "+ mEncryptFile);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_encrypt, menu);
        return true;
    }



    // при выборе "показать пароль"
    @SuppressWarnings("UnusedParameters")
    public void chkShowPasswordOnClick(View view) {
        EditText ed1, ed2;
        ed1 = findViewById(R.id.edPassword1);
        ed2 = findViewById(R.id.edPassword2);

        CheckBox chkShowPassword;
        chkShowPassword = findViewById(R.id.chkShowPassword);

        if(chkShowPassword.isChecked()){
            ed1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ed2.setVisibility(View.INVISIBLE);
        } else {
            ed1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ed2.setVisibility(View.VISIBLE);
        }
    }

    /** постановка на шифрование, если
     * 1) есть файл
     * 2) является файлом
     * 3) размер не больше 2147483447 байт
     * 4) доступен на чтение
     * 5) каталог, из которого загружается, доступен на запись
     */
    @SuppressWarnings("UnusedParameters")
    public void btnEncryptOnClick(View view) {
        hideKeyboard();
        if (mEncryptFile != null) {
            File fe = new File(mEncryptFile);

            if (!isFileReady(fe)) return;

            CheckBox chkShowPassword;
            EditText ed1, ed2;
            chkShowPassword = findViewById(R.id.chkShowPassword);
            ed1 = findViewById(R.id.edPassword1);
            ed2 = findViewById(R.id.edPassword2);

            // если пароль показан, второе поле не используется
            if (chkShowPassword.isChecked()) {
                // The password must be at least 4 characters.
                if (ed1.getText().toString().length() > 3) {
                    // постановка файла в очередь на шифровку
                    mEncryptThread.addFile(new CryptDataStruct(fe, ed1.getText().toString(), mTypeFile));
                    startThreadCareful();
                } else {
                    showToast(getResources().getString(R.string.password_len_wrong));
                }
            } else {
                // With the password hidden, both fields must match exactly.
                if (ed1.getText().toString().compareTo(ed2.getText().toString()) == 0) {
                    if (ed1.getText().toString().length() > 3) {
                        // постановка файла в очередь на шифровку
                        mEncryptThread.addFile(new CryptDataStruct(fe, ed1.getText().toString(), mTypeFile));
                        startThreadCareful();

                    } else {
                        showToast(getResources().getString(R.string.password_len_wrong));
                    }
                } else {
                    showToast(getResources().getString(R.string.passwords_dismatch));
                }
            }
        } else {
            showToast(getResources().getString(R.string.file_not_chosen));
        }

    }



    private void updateControls(Bundle msg){
        String filename;
        int progress;
        switch (msg.getInt("type")) {

            case EncryptWorker.MSG_TYPE_ENCRYPT_BEGIN: // начало шифрования
                 filename = msg.getString("filename");
                 long filesize = msg.getLong("filesize");
                // задаем размеры
                ProgressBar prb;
                prb = findViewById(R.id.prbarEncrypt);
                // The maximum is cast to int to match the int progress values.
                prb.setMax((int)filesize);
                updateControls(0, filename);
                break;

            case EncryptWorker.MSG_TYPE_ENCRYPT_PROCESS: // процесс шифрования

                 filename = msg.getString("filename");
                 progress = msg.getInt("progress");

                if (filename != null) {
                    updateControls(progress, filename);
                }
                break;

            case EncryptWorker.MSG_TYPE_ENCRYPT_END: // шифрование завершено
                updateControls(0, "");
                filename = msg.getString("filename");
                // The toast is suppressed only for an empty filename. A missing key gives null
                // from getString, so the toast is still shown.
                if (!"".equals(filename))
                showToast(getResources().getString(R.string.encrypt_ok));

                break;
            case EncryptWorker.MSG_TYPE_ENCRYPT_ERROR: // ошибка шифрования
                updateControls(0, "");
                filename = msg.getString("filename");
                if (!"".equals(filename))
                    showToast(getResources().getString(R.string.encrypt_error));

        }
    }

    private void updateTextViewEncryptedFile() {
        if (mEncryptFile != null) {
            ((TextView) findViewById(R.id.tvOriginalFileName)).setText(mEncryptFile);
        } else {
            ((TextView) findViewById(R.id.tvOriginalFileName)).setText(getResources().getString(R.string.file_not_spec));
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void btnOpenOnClick(View view) {
        openFileList(mEncryptFile, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == FileListActivity.ID) {
            // если вернулся штатный запрос
            if (resultCode == Activity.RESULT_OK) {

                // получаем файл
                mEncryptFile = result.getStringExtra("file");
                MyLogs.d("EncryptActivity.onActivityResult: selected file "+ mEncryptFile);
                // The MIME type is guessed from the file name, with application/octet-stream as
                // the fallback.
                mTypeFile = URLConnection.guessContentTypeFromName(new File(mEncryptFile).getName());
                if (mTypeFile == null)
                    mTypeFile = "application/octet-stream";
                updateTextViewEncryptedFile();

            } else {
                MyLogs.d("nothing select");
            }


        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 1 - перейти ко второму полю, 2 - запустить шифрование, 0 - поле не пароля
        int passRef = 0;
        if (view.getId() == R.id.edPassword1) {
                if(!((CheckBox) findViewById(R.id.chkShowPassword)).isChecked()) {
                    // второе поле видно, переводим фокус на него
                    passRef = 1;
                } else
                passRef = 2;
        } else if (view.getId() == R.id.edPassword2) {
                passRef = 2;
        }

        // Only NEXT and DONE from the password fields are handled. Any other case returns false so
        // the default editor handling runs.
        if((actionId!=EditorInfo.IME_ACTION_NEXT && actionId!=EditorInfo.IME_ACTION_DONE) || passRef==0)
            return false;

        if(passRef ==1 ) {
            // если пользователь ввел 1-ое поле
            // переводим фокус на 2-ое

            findViewById(R.id.edPassword2).requestFocus();
            return true;
        }
        findViewById(R.id.btnEncrypt).performClick();

        return true;
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive.
     * Once the activity is collected, messages are ignored.
     */
    static class MyHandler extends Handler {
        final WeakReference<EncryptActivity> wrActivity;

        public MyHandler(EncryptActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            EncryptActivity activity = wrActivity.get();
            if (activity != null) {
                activity.updateControls(b);
            }

        }
    }
}
