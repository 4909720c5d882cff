/*
 * Robolectric tests of EncryptActivity, with helpers that DecryptTest reuses. The intent carries
 * the extras MainActivity would set, startEncrypt fills both password fields and clicks, and
 * awaitEncrypt waits on EncryptWorker's static queue count. The tests cover a successful
 * encryption and its header, a screen recreated during a 16 MiB job, and mismatched passwords.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EncryptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Intent encryptIntent(File file, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), EncryptActivity.class)
                .putExtra("file", file.getAbsolutePath()).putExtra("type", type)
                .putExtra("action", Intent.ACTION_VIEW).putExtra("scheme", "file");
    }

    static EncryptActivity openEncrypt(File file) {
        return Robolectric.buildActivity(EncryptActivity.class, encryptIntent(file, "text/plain")).setup().get();
    }

    static void startEncrypt(EncryptActivity activity, String password1, String password2) {
        ((EditText) activity.findViewById(R.id.edPassword1)).setText(password1);
        ((EditText) activity.findViewById(R.id.edPassword2)).setText(password2);
        activity.findViewById(R.id.btnEncrypt).performClick();
    }

    static void awaitEncrypt() throws InterruptedException {
        // Waits at most 600 rounds of 50 ms, 30 s in all, then runs pending main-looper messages
        // so the toast and labels update.
        for (int i = 0; i < 600 && EncryptWorker.getQueueCount() > 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void encrypt(EncryptActivity activity, String password1, String password2) throws InterruptedException {
        startEncrypt(activity, password1, password2);
        awaitEncrypt();
    }

    @Test
    public void encryptsIntoCrpAndWipesTheOriginal() throws Exception {
        File plain = tmp.newFile("note.txt");
        Files.write(plain.toPath(), "secret text".getBytes());
        EncryptActivity activity = openEncrypt(plain);

        encrypt(activity, "pass1234", "pass1234");

        File crp = new File(plain.getPath() + ".crp");
        assertTrue(crp.exists());
        assertFalse(plain.exists());
        assertEquals(activity.getString(R.string.encrypt_ok), ShadowToast.getTextOfLatestToast());
        try (DataInputStream in = new DataInputStream(new FileInputStream(crp))) {
            // Fields are read in the order they are written; the leading int 4 matches the version
            // from which DecryptOutHMac's comment says headers carry an HMAC.
            assertEquals(4, in.readInt());
            // Two length-prefixed blocks are skipped without their contents being checked.
            in.skipBytes(in.readInt());
            in.readInt();
            in.skipBytes(in.readInt());
            // Two writeUTF strings follow: the original name, which decryption restores, then the
            // type from the intent.
            assertEquals("note.txt", in.readUTF());
            assertEquals("text/plain", in.readUTF());
            byte[] hmac = new byte[in.readInt()];
            in.readFully(hmac);
            boolean filled = false;
            // The test accepts any tag with at least one non-zero byte.
            for (byte b : hmac) filled |= b != 0;
            assertTrue(filled);
        }
    }

    @Test
    public void aScreenRecreatedWhileEncryptingShowsTheEnd() throws Exception {
        File plain = tmp.newFile("big.bin");
        // 16 << 20 = 16777216 zero bytes, so the job is still running when the screen is
        // recreated.
        Files.write(plain.toPath(), new byte[16 << 20]);
        ActivityController<EncryptActivity> screen = Robolectric.buildActivity(EncryptActivity.class, encryptIntent(plain, "text/plain")).setup();
        startEncrypt(screen.get(), "pass1234", "pass1234");
        EncryptActivity recreated = screen.recreate().get();
        awaitEncrypt();

        assertTrue(new File(plain.getPath() + ".crp").exists());
        // The recreated screen must show queue 0, the end of a job that the old screen started.
        assertEquals(recreated.getString(R.string.tv_crypt_queue) + " 0",
                ((TextView) recreated.findViewById(R.id.tvEncryptQueue)).getText().toString());
    }

    @Test
    public void mismatchedPasswordsEncryptNothing() throws Exception {
        File plain = tmp.newFile("note.txt");
        EncryptActivity activity = openEncrypt(plain);

        // encrypt still waits here, but the queue stays empty because nothing was added.
        encrypt(activity, "pass1234", "pass4321");

        assertEquals(activity.getString(R.string.passwords_dismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(plain.getPath() + ".crp").exists());
        // The original stays in place when the two passwords differ.
        assertTrue(plain.exists());
    }
}
