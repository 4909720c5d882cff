/*
 * Two decryption cases in their own Robolectric class. The first decrypts a file encrypted with an
 * empty type string; the second recreates the screen while its worker is still running, and the
 * new screen must still see the end and a zero queue. The helpers from DecryptTest do the
 * encrypting, clicking and waiting.
 */
package net.cyviro.paracryptor.paracryptor;

import static net.cyviro.paracryptor.paracryptor.DecryptTest.TEXT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    @Test
    public void decryptsAFileEncryptedWithAnEmptyComment() throws Exception {
        DecryptTest.decrypt(DecryptTest.encryptedNote(tmp, ""), "pass1234");

        // Encryption wiped note.txt, so its contents here can only come from decryption under the
        // name stored in the header.
        assertArrayEquals(TEXT, Files.readAllBytes(new File(tmp.getRoot(), "note.txt").toPath()));
    }

    @Test
    public void aScreenRecreatedWhileDecryptingShowsTheEnd() throws Exception {
        File crp = DecryptTest.encryptedNote(tmp, "text/plain");
        ActivityController<DecryptActivity> screen = Robolectric.buildActivity(DecryptActivity.class, DecryptTest.decryptIntent(crp)).setup();
        DecryptTest.startDecrypt(screen.get(), "pass1234");
        DecryptActivity recreated = screen.recreate().get(); // each key takes half a second
        DecryptTest.awaitDecrypt();

        assertArrayEquals(TEXT, Files.readAllBytes(new File(tmp.getRoot(), "note.txt").toPath()));
        // The label can read 0 only if the recreated screen's handler received the later messages
        // from the worker that the old screen started.
        assertEquals(recreated.getString(R.string.tv_crypt_queue) + " 0",
                ((TextView) recreated.findViewById(R.id.tvDecryptQueue)).getText().toString());
    }
}
