/*
 * Entry screen with buttons for the encrypt and decrypt screens, and the target of VIEW intents
 * from other apps. A VIEW intent with data is forwarded with the extras that analizeIntent
 * expects, and this screen finishes without showing a layout. A launch marked
 * MY_AFTER_BOOT_COMPLETED also asks ScreenOffObserveThread to wipe the files still listed.
 */
package net.cyviro.paracryptor.paracryptor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Главное окно: переход к шифрованию и расшифровке. Файл, открытый этим приложением из другого
 * (VIEW), передается экрану расшифровки, если это .crp, иначе экрану шифрования.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // finish() right after the forward leaves only the target screen, and return skips
        // setContentView.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openFile(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // MyReceiver.openApp starts the app after boot to wipe what the receiver could not
        if (IntentExtra.MY_AFTER_BOOT_COMPLETED.equals(intent.getStringExtra(IntentExtra.MY_MARK_NAME))) {
            // AfterBootTest expects a file that could not be reached at boot to be gone after this
            // launch.
            ScreenOffObserveThread.deleteFiles(false);
        }
    }

    // hands the file to the screen that reads the "file", "type", "action" and "scheme" extras
    private void openFile(Intent intent) {
        Uri uri = intent.getData();
        // Only the path is passed on. For a content: URI it is the provider's path, not
        // necessarily a file on disk, and the scheme extra records which kind it was.
        String path = uri.getPath();
        String type = intent.getType();
        // The type falls back from the intent's own type, to a guess from the name, to
        // application/octet-stream, so the type extra is never null and analizeIntent does not
        // reject the file for lack of it.
        if (type == null)
            type = URLConnection.guessContentTypeFromName(path);
        if (type == null)
            type = "application/octet-stream";
        // Locale.ROOT makes the lower-casing independent of the device locale, so NOTE.CRP also
        // opens the decrypt screen.
        boolean encrypted = path != null && path.toLowerCase(Locale.ROOT).endsWith(".crp");
        Intent screen = new Intent(this, encrypted ? DecryptActivity.class : EncryptActivity.class);
        screen.putExtra("file", path);
        screen.putExtra("type", type);
        screen.putExtra("action", intent.getAction());
        screen.putExtra("scheme", uri.getScheme());
        startActivity(screen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    public void btnEncryptFileOnClick(View view) {
        startActivity(new Intent(this, EncryptActivity.class));
    }

    @SuppressWarnings("UnusedParameters")
    public void btnDecryptFileOnClick(View view) {
        startActivity(new Intent(this, DecryptActivity.class));
    }
}
