package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Apart from DecryptTest, whose wipe list check needs the observer of its own application. */
@RunWith(RobolectricTestRunner.class)
public class DecryptFaultTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] TEXT = "secret text".getBytes();

    private File encryptedNote(String type) throws Exception {
        File plain = tmp.newFile("note.txt");
        Files.write(plain.toPath(), TEXT);
        EncryptActivity encrypt = Robolectric.buildActivity(EncryptActivity.class, EncryptTest.encryptIntent(plain, type)).setup().get();
        EncryptTest.encrypt(encrypt, "pass1234", "pass1234");
        return new File(plain.getPath() + ".crp");
    }

    @Test
    public void decryptsAFileEncryptedWithAnEmptyComment() throws Exception {
        DecryptTest.decrypt(encryptedNote(""), "pass1234");

        assertArrayEquals(TEXT, Files.readAllBytes(new File(tmp.getRoot(), "note.txt").toPath()));
    }

    @Test
    public void aScreenRecreatedWhileDecryptingShowsTheEnd() throws Exception {
        File crp = encryptedNote("text/plain");
        ActivityController<DecryptActivity> screen = Robolectric.buildActivity(DecryptActivity.class, DecryptTest.decryptIntent(crp)).setup();
        ((EditText) screen.get().findViewById(R.id.edPassword)).setText("pass1234");
        screen.get().findViewById(R.id.btnDecrypt).performClick();
        DecryptActivity recreated = screen.recreate().get(); // each key takes half a second
        for (int i = 0; i < 600 && DecryptWorker.getQueueCount() > 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(TEXT, Files.readAllBytes(new File(tmp.getRoot(), "note.txt").toPath()));
        assertEquals(recreated.getString(R.string.tv_crypt_queue) + " 0",
                ((TextView) recreated.findViewById(R.id.tvDecryptQueue)).getText().toString());
    }
}
