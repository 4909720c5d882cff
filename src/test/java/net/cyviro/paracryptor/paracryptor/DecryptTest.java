/*
 * Robolectric tests and shared helpers for decryption. encryptedNote makes a .crp through
 * EncryptActivity, and decrypt drives DecryptActivity by typing a password and clicking.
 * awaitDecrypt polls the static queue count and then runs pending main-looper tasks so handler
 * messages reach the screen. The main test covers a wrong password, a correct one, the wipe list
 * entries, the chooser's VIEW intent and a second decryption of the same file.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DecryptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] TEXT = "secret text".getBytes();

    static File encryptedNote(TemporaryFolder tmp, String type) throws Exception {
        File plain = tmp.newFile("note.txt");
        Files.write(plain.toPath(), TEXT);
        EncryptActivity encrypt = Robolectric.buildActivity(EncryptActivity.class, EncryptTest.encryptIntent(plain, type)).setup().get();
        EncryptTest.encrypt(encrypt, "pass1234", "pass1234");
        // EncryptActivity writes the .crp beside the source and wipes note.txt, as EncryptTest
        // checks.
        return new File(plain.getPath() + ".crp");
    }

    static Intent decryptIntent(File crp) {
        // These are the four extras MainActivity sets for a file: VIEW; if any of them is missing,
        // analizeIntent clears the path.
        return new Intent(RuntimeEnvironment.getApplication(), DecryptActivity.class)
                .putExtra("file", crp.getAbsolutePath()).putExtra("type", "application/octet-stream")
                .putExtra("action", Intent.ACTION_VIEW).putExtra("scheme", "file");
    }

    static DecryptActivity decrypt(File crp, String password) throws InterruptedException {
        DecryptActivity activity = Robolectric.buildActivity(DecryptActivity.class, decryptIntent(crp)).setup().get();
        startDecrypt(activity, password);
        awaitDecrypt();
        return activity;
    }

    static void startDecrypt(DecryptActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.edPassword)).setText(password);
        activity.findViewById(R.id.btnDecrypt).performClick();
    }

    static void awaitDecrypt() throws InterruptedException {
        // Polls for at most 600 × 50 ms = 30 s while the queue is not empty, then idles the main
        // looper so queued handler messages such as FINISH are delivered.
        for (int i = 0; i < 600 && DecryptWorker.getQueueCount() > 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> wipeList() throws InterruptedException {
        Thread.sleep(300); // the observer saves the list within its 100 ms round
        return RuntimeEnvironment.getApplication().getSharedPreferences("mylist", 0).getStringSet("FILE_LIST", null);
    }

    @Test
    public void decryptsUnderTheStoredNameListsItAndOpensItInTheChosenApp() throws Exception {
        File crp = encryptedNote(tmp, "text/plain");
        File note = new File(tmp.getRoot(), "note.txt");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        // Registers a viewer for text/plain so that queryIntentActivities in ChooserActivity finds
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The wrong password comes first: it must give the error toast, no output file and no
        // chooser launch.
        DecryptActivity wrong = decrypt(crp, "wrong123");
        assertEquals(wrong.getString(R.string.decrypt_error), ShadowToast.getTextOfLatestToast());
        assertFalse(note.exists());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        DecryptActivity activity = decrypt(crp, "pass1234");
        assertArrayEquals(TEXT, Files.readAllBytes(note.toPath()));
        // Right after decryption the entry has the null prefix; once the file is opened in the
        // viewer, the entry carries the viewer's package.
        assertTrue(wipeList().contains("null;" + note.getAbsolutePath()));

        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        ChooserActivity chooser = Robolectric.buildActivity(ChooserActivity.class, chooserIntent).setup().get();
        ListView apps = ((PickerList) chooser.getFragmentManager().findFragmentById(R.id.fragPicker)).getListView();
        int row = 0; // this app, which opens any file, is listed too
        while (!"com.example.viewer".equals(((ResolveInfo) apps.getAdapter().getItem(row)).activityInfo.packageName)) row++;
        // Clicking the viewer's row must start it and finish the chooser.
        apps.performItemClick(null, row, row);

        Intent opened = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.example.viewer", opened.getPackage());
        // The content scheme comes from FileProvider, and the read permission flag must be set.
        assertEquals("content", opened.getData().getScheme());
        assertEquals("text/plain", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(chooser.isFinishing());
        assertTrue(wipeList().contains("com.example.viewer;" + note.getAbsolutePath()));

        // note.txt still exists, so the second decryption takes the free name note(1).txt.
        decrypt(crp, "pass1234");
        assertArrayEquals(TEXT, Files.readAllBytes(new File(tmp.getRoot(), "note(1).txt").toPath()));
    }
}
