/*
 * Robolectric tests of the file list screen that the encrypt and decrypt screens open with their
 * Open button. The list shows a parent entry, then folders in brackets, then files with an icon
 * for each kind. A tap on a file hands its absolute path back as the "file" extra to the screen
 * that asked for it. The helpers build the list from the intent the caller started for a result,
 * and they read each row's text and icon through the adapter.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The intent is only peeked, so it stays queued on the encrypt screen. The first test later
     * peeks it again to deliver the result to the same request.
     */
    private FileListActivity openFromEncrypt(EncryptActivity encrypt) {
        encrypt.findViewById(R.id.btnOpen).performClick();
        Intent intent = shadowOf(encrypt).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    }

    /**
     * Builds the row straight from the adapter with no view to reuse. The test then reads what the
     * adapter produces for that position, whatever the ListView itself has laid out.
     */
    private static View row(FileListActivity activity, int position) {
        ListView lv = activity.findViewById(R.id.lvMain);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvText)).getText().toString();
    }

    /**
     * Robolectric's drawable shadow records the resource the drawable came from, so icons can be
     * compared as R.drawable ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsFoldersFirstMarksCrpAndReturnsTheTappedFile() throws Exception {
        // The temporary root ends up holding the folder sub, photo.jpg, its photo.jpg.crp and
        // a.txt.
        tmp.newFolder("sub");
        File photo = tmp.newFile("photo.jpg");
        // Closing the prepared stream leaves photo.jpg.crp beside photo.jpg, which is the third
        // file row the list must show.
        Utils.prepareEncryptFile("pass1234", "image/jpeg", photo).bos.close();
        File other = tmp.newFile("a.txt");
        // a.txt sits in the temporary root, so the list opened from this encrypt screen shows that
        // folder.
        EncryptActivity encrypt = EncryptTest.openEncrypt(other);
        FileListActivity activity = openFromEncrypt(encrypt);

        ListView lv = activity.findViewById(R.id.lvMain);
        // Five rows: the parent entry, the one folder and the three files.
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("[..]", text(row(activity, 0)));
        assertEquals("[sub]", text(row(activity, 1)));
        // the files follow in the sort order last chosen in this process
        Map<String, Integer> icons = new HashMap<>();
        // Rows 2 to 4 are keyed by their names, because their order depends on the sort order.
        for (int i = 2; i < 5; i++) icons.put(text(row(activity, i)), icon(row(activity, i)));
        assertEquals(R.drawable.file, (int) icons.get("a.txt"));
        assertEquals(R.drawable.unlock, (int) icons.get("photo.jpg"));
        assertEquals(R.drawable.lock, (int) icons.get("photo.jpg.crp"));

        // getItem returns the row's File, so the loop finds photo.jpg's row whatever the sort
        // order is.
        int photoRow = 2;
        while (!photo.equals(lv.getAdapter().getItem(photoRow))) photoRow++;
        lv.performItemClick(row(activity, photoRow), photoRow, photoRow);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("file"));
        // Hands the list's result back to the encrypt screen for the request it started. The
        // encrypt screen then shows the chosen path in place of a.txt.
        shadowOf(encrypt).receiveResult(shadowOf(encrypt).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(photo.getAbsolutePath(),
                ((TextView) encrypt.findViewById(R.id.tvOriginalFileName)).getText().toString());
    }

    @Test
    public void sortsFilesBySizeDescendingBelowTheFolders() throws Exception {
        tmp.newFolder("sub");
        // The three files get 1, 100 and 10 bytes. mid.txt is written only after the list has
        // opened.
        Files.write(tmp.newFile("small.txt").toPath(), new byte[1]);
        Files.write(tmp.newFile("big.txt").toPath(), new byte[100]);
        FileListActivity activity = openFromEncrypt(EncryptTest.openEncrypt(tmp.newFile("mid.txt")));
        Files.write(new File(tmp.getRoot(), "mid.txt").toPath(), new byte[10]);

        // The expected order big (100), mid (10), small (1) holds only with mid.txt's later
        // length. So sorting uses lengths read after the list was first shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sorting));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the sorting dialog is the choice this test expects to sort by size, largest
        // first.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Row 0 is still the parent entry and the folder stays above every file after the sort.
        assertEquals("[sub]", text(row(activity, 1)));
        assertEquals("big.txt", text(row(activity, 2)));
        assertEquals("mid.txt", text(row(activity, 3)));
        assertEquals("small.txt", text(row(activity, 4)));
    }

    @Test
    public void listsOnlyCrpFilesForTheDecryptScreen() throws Exception {
        File crp = tmp.newFile("a.txt.crp");
        tmp.newFile("b.txt");
        DecryptActivity decrypt = DecryptTest.decrypt(crp, "");
        // getNextStartedActivityForResult consumes the started intent, unlike peek in the helper
        // above.
        decrypt.findViewById(R.id.btnOpen).performClick();

        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(decrypt).getNextStartedActivityForResult().intent).setup().get();

        ListView lv = activity.findViewById(R.id.lvMain);
        // Two rows: the parent entry and a.txt.crp. b.txt is left out of the decrypt screen's
        // list.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(crp, lv.getAdapter().getItem(1));
    }
}
