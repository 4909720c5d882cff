/*
 * Checks that MyLogs appends a line with date, time and level to log.txt in the ParaCryptor folder
 * on mounted external storage. It also checks that once log.txt grows past one MiB, a later write
 * moves it to log.bak and starts a new log.txt.
 */
package net.cyviro.paracryptor.paracryptor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void writesItsLineToLogTxtAndMovesItToLogBakPastOneMib() throws Exception {
        // The log is written only with the storage shown as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "ParaCryptor");

        MyLogs.i("encrypting note.txt");

        File log = new File(folder, "log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).matches("[0-9.]+ [0-9:.]+ \\(INFO\\): encrypting note.txt\n"));

        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // One byte over 1 MiB puts the log past the limit. At least one of the hundred debug
            // lines that follow then moves it.
            file.setLength(1024 * 1024 + 1);
        }
        for (int i = 0; i < 100; i++) MyLogs.d("line " + i);

        // log.bak keeps the padded file, so it is longer than 1 MiB, and the new log.txt no longer
        // holds the first line.
        assertTrue(new File(folder, "log.bak").length() > 1024 * 1024);
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("encrypting"));
    }
}
