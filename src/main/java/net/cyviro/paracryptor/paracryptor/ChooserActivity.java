/*
 * Builds a VIEW intent for the decrypted file through the app's FileProvider with read permission
 * granted. It then gives PickerList the matching apps, that intent and the file, all before
 * PickerList's onActivityCreated reads them. The close button only finishes the screen.
 */
package net.cyviro.paracryptor.paracryptor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Lists the apps that can view the decrypted file ("file", of MIME type "type") in PickerList,
 * which opens it in the chosen one.
 */
public class ChooserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);
        File file = new File(getIntent().getStringExtra("file"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider turns the path into a content: URI under the authority package name +
        // ".fileprovider", so another app can read the file through the granted permission. The
        // type comes from the file's header, passed on by DecryptActivity.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                getIntent().getStringExtra("type"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // PickerList reads these in onActivityCreated, which follows this onCreate
        PickerList picker = (PickerList) getFragmentManager().findFragmentById(R.id.fragPicker);
        picker.mActivities = getPackageManager().queryIntentActivities(intent, 0);
        picker.mOpenIntent = intent;
        picker.mOpenFile = file;
        findViewById(R.id.btnCloseChooser).setOnClickListener(v -> finish());
    }
}
