/*
 * Tests MainActivity as the app's entry point. A VIEW intent for a file sends it to the encrypt
 * screen, or to the decrypt screen when the name ends in .crp in any letter case. MainActivity
 * finishes once it has handed the file on. Without a file, its two buttons open the same two
 * screens.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An explicit VIEW intent with a file URI, aimed at MainActivity.
     */
    private static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so consecutive calls see consecutive
     * starts.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensAPlainFileOnTheEncryptScreen() throws Exception {
        // The upper-case extension still maps to image/jpeg, passed on in the "type" extra.
        File file = tmp.newFile("photo.JPG");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view(file)).setup().get();
        // MainActivity finishes during setup, right after starting the next screen.
        assertTrue(main.isFinishing());

        Intent screen = next(main);
        assertEquals(EncryptActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("image/jpeg", screen.getStringExtra("type"));
        // The forwarded intent alone is enough for the encrypt screen to show the file's absolute
        // path.
        EncryptActivity encrypt = Robolectric.buildActivity(EncryptActivity.class, screen).setup().get();
        assertEquals(file.getAbsolutePath(), ((TextView) encrypt.findViewById(R.id.tvOriginalFileName)).getText().toString());
    }

    @Test
    public void opensACrpOnTheDecryptScreen() throws Exception {
        // An upper-case .CRP still counts as an encrypted file.
        File file = tmp.newFile("photo.jpg.CRP");
        Intent screen = next(Robolectric.buildActivity(MainActivity.class, view(file)).setup().get());

        assertEquals(DecryptActivity.class.getName(), screen.getComponent().getClassName());
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, screen).setup().get();
        assertEquals(file.getAbsolutePath(), ((TextView) decrypt.findViewById(R.id.tvDecryptedFile)).getText().toString());
    }

    @Test
    public void buttonsOpenTheEncryptAndDecryptScreens() {
        // With no intent data, MainActivity starts nothing on its own, so each click's start is
        // the next one in the queue.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btnEncryptFile).performClick();
        assertEquals(EncryptActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.btnDecryptFile).performClick();
        assertEquals(DecryptActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
