/*
 * Static logger that sends each message to logcat under the APP_NAME tag. Unless the build product
 * name contains "sdk", it also appends a timestamped line to log.txt in an APP_NAME folder on
 * external storage. The public level methods pass each message to logToLogCat and logToFile.
 * logToFile formats the line, and logToFileNative keeps the shared file handle and write counter,
 * reopens the file when it has gone and renames it to log.bak once it grows past 1 MB.
 */
package net.cyviro.paracryptor.paracryptor;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class MyLogs {
    private static final String FILENAME = "log.txt";
    private static final String FILENAME_BAK = "log.bak";
    private static final int MAX_FILE_SIZE = 1024 * 1024;    //max 1MB
    private static final boolean log_to_logcat = true;
    /**
     * False when Build.PRODUCT contains "sdk" anywhere, since the underscores in the pattern are
     * optional; such builds log only to logcat.
     */
    private static final boolean log_to_file = !Build.PRODUCT.matches(".*_?sdk_?.*");

    /**
     * Cached log file, looked up again by logToFileNative whenever it is null, no longer exists or
     * cannot be written.
     */
    private static File logFile = null;

    public static String APP_NAME = "ParaCryptor";
    /**
     * Number of writes since the last size check; only logToFileNative reads and resets it.
     */
    private static int logCount = 0;

    private MyLogs() {}

    private enum MsgType {
        tError, tWarning, tInfo, tDebug
    }

    private static void logToLogCat(MsgType tp, String msg) {
        switch (tp) {
            case tDebug:
                Log.d(APP_NAME, msg);
                break;
            case tError:
                Log.e(APP_NAME, msg);
                break;
            case tInfo:
                Log.i(APP_NAME, msg);
                break;
            case tWarning:
                Log.w(APP_NAME, msg);
                break;
        }
    }

    /**
     * Returns APP_NAME/log.txt under the external storage root and creates the folder if needed.
     * Returns null when storage is not mounted or the folder cannot be made; the file itself is
     * not created here.
     */
    private static File getFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(APP_NAME, "External sd card in not available for read/write access rights " +
                    Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + APP_NAME + File.separator);
            if (!f.isDirectory() || !f.exists()) {
                if (!f.mkdirs()) {
                    Log.e(APP_NAME, "can't create folder " + f.getAbsolutePath());
                } else {
                    return new File(Environment.getExternalStorageDirectory() + File.separator + APP_NAME + File.separator, FILENAME);
                }
            } else {
                return new File(Environment.getExternalStorageDirectory() + File.separator + APP_NAME + File.separator, FILENAME);
            }
        }
        return null;
    }

    private static void logToFileNative(String msg) {
        // The file is looked up and created again when the cached one was renamed away or became
        // unwritable. A failed createNewFile is ignored, and the check below then skips the write.
        if ((logFile == null) || (!logFile.exists()) || (!logFile.canWrite())) {
            logFile = getFile();
            if (logFile != null) {
                try {
                    logFile.createNewFile();
                } catch (IOException err) {
                }
            }
        }
        if ((logFile != null) && (logFile.exists()) && (logFile.canWrite())) {
            // check the size only every 100 writes; rotate to the backup file when too large
            if (logCount >= 100) {
                // Because the counter starts at zero, the first size check runs before the 101st
                // write and then every 100 writes. The file can therefore pass 1 MB by whatever up
                // to 100 lines add.
                if (logFile.length() > MAX_FILE_SIZE) {
                    File bakFile = new File(logFile.getParent() + File.separator + FILENAME_BAK);
                    // After the rename logFile still names log.txt, so the append below starts a
                    // fresh file at that path.
                    if (logFile.renameTo(bakFile)) {
                        Log.d(APP_NAME, "backup success");
                    } else {
                        Log.d(APP_NAME, "backup error");
                    }
                }
                // Reset even when no rotation happened, so the next check waits another 100
                // writes.
                logCount = 0;
            }

            // Append mode, with the stream closed after each message, so the line is written out
            // before the method returns. getBytes uses the platform default charset.
            try (FileOutputStream outs = new FileOutputStream(logFile, true)) {
                outs.write(msg.getBytes());
                outs.write("\n".getBytes());
            } catch (IOException err) {
                err.printStackTrace();
            }

            // Counted after the try block, so a write that threw still counts toward the next size
            // check.
            logCount++;
        }
    }

    private static void logToFile(MsgType tp, String msg) {
        // The pattern is day.month.year hour:minute:second.millis, and a new formatter is built on
        // each call. The finished line is the timestamp, the level in parentheses, then the
        // message.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.GERMAN);
        StringBuilder sb = new StringBuilder("");
        sb.append(sdf.format(new Date()));
        sb.append(" (");
        switch (tp) {
            case tDebug:
                sb.append("DEBUG");
                break;
            case tError:
                sb.append("!!!ERROR!!!");
                break;
            case tInfo:
                sb.append("INFO");
                break;
            case tWarning:
                sb.append("WARNING!");
                break;
        }
        sb.append("): ").append(msg);

        logToFileNative(sb.toString());
    }

    public static void e(String msg) {
        logToLogCat(MsgType.tError, msg);
        if (log_to_file)
            logToFile(MsgType.tError, msg);
    }

    public static void w(String msg) {
        logToLogCat(MsgType.tWarning, msg);
        if (log_to_file)
            logToFile(MsgType.tWarning, msg);
    }

    public static void i(String msg) {
        logToLogCat(MsgType.tInfo, msg);
        if (log_to_file)
            logToFile(MsgType.tInfo, msg);
    }

    public static void d(String msg) {
        logToLogCat(MsgType.tDebug, msg);
        if (log_to_file)
            logToFile(MsgType.tDebug, msg);
    }

    /**
     * Captures the same text printStackTrace would print, including any causes.
     */
    private static String getStackTraceAsStr(Exception err) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        err.printStackTrace(pw);
        return sw.toString();
    }

    public static void saveStack(Exception err) {
        // The stack trace text is built separately for each output and logged at error level.
        logToLogCat(MsgType.tError, getStackTraceAsStr(err));
        if (log_to_file)
            logToFile(MsgType.tError, getStackTraceAsStr(err));
    }

}
