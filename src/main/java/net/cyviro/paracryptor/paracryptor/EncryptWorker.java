/*
 * A background thread that drains a process-wide queue of files, encrypting each one in turn and
 * reporting to an optional Handler through Bundles keyed "type" and "filename", plus "filesize" or
 * "progress". For each file, Utils.prepareEncryptFile supplies a cipher, an output stream, an HMAC
 * and the output file. The plaintext is streamed through the cipher, and each ciphertext chunk is
 * both written and fed to the HMAC. The finished MAC is then written back at a reserved offset in
 * the output file. Callers queue items with addFile and then start the thread, which stops once
 * the queue is empty.
 */
package net.cyviro.paracryptor.paracryptor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class EncryptWorker extends Thread {
    /**
     * Values stored under the "type" key of each message Bundle, telling the receiver which of the
     * other keys are present.
     */
    public static final int MSG_TYPE_ENCRYPT_BEGIN = 0;
    public static final int MSG_TYPE_ENCRYPT_PROCESS = 1;
    public static final int MSG_TYPE_ENCRYPT_END = 2;
    public static final int MSG_TYPE_ENCRYPT_ERROR = 3;

    /**
     * Static, so every worker instance shares one queue; the concurrent queue lets other threads
     * add items while run() drains it.
     */
    private static final Queue<CryptDataStruct> mQueueFile = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so a handler set from another thread is seen by the worker; while it is null every
     * message is dropped.
     */
    private volatile Handler mHandler = null;

    public EncryptWorker() {
        setPriority(Thread.MAX_PRIORITY);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void addFile(CryptDataStruct itemFile) {
        mQueueFile.add(itemFile);
    }

    public static int getQueueCount() {
        return mQueueFile.size();
    }

    /**
     * The progress value is the running count of plaintext bytes read, not a percentage; the
     * receiver can scale it by the size sent in the begin message.
     */
    private void sendMsgProcess(String name, int progress) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("type", MSG_TYPE_ENCRYPT_PROCESS);
            data.putString("filename", name);
            data.putInt("progress", progress);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Begin and progress carry the absolute path, while end and error carry only the file name.
     */
    private void sendMsgBegin(String name, long size) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("type", MSG_TYPE_ENCRYPT_BEGIN);
            data.putString("filename", name);
            data.putLong("filesize", size);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    private void sendMsgEnd(String name) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("type", MSG_TYPE_ENCRYPT_END);
            data.putString("filename", name);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    private void sendMsgError(String name) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("type", MSG_TYPE_ENCRYPT_ERROR);
            data.putString("filename", name);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Begin is sent before preparation, so a receiver may see begin followed directly by error
     * when prepareEncryptFile returns null or throws.
     */
    private void encryptFile(CryptDataStruct itemFile) {
        sendMsgBegin(itemFile.mFile.getAbsolutePath(), itemFile.mFile.length());
        try {
            EncryptIn data = Utils.prepareEncryptFile(itemFile.mPassword, itemFile.mIntentType, itemFile.mFile);
            if (data == null) {
                sendMsgError(itemFile.mFile.getName());
                return;
            }
            byte[] hMac;
            byte[] buf = new byte[Utils.BUFFER_SIZE];
            long totalRead = 0;
            int read;
            try(InputStream in = new BufferedInputStream(new FileInputStream(itemFile.mFile), Utils.BLOCK_SIZE)) {
                while ((read = in.read(buf)) != -1) {
                    // update may return null while the cipher buffers input that is too short to
                    // produce output, so null chunks are skipped.
                    byte[] out = data.cipher.update(buf, 0, read);
                    if (out != null) {
                        data.bos.write(out);
                        data.hmac.update(out);
                    }
                    totalRead += read;
                    sendMsgProcess(itemFile.mFile.getAbsolutePath(), (int) totalRead);
                }
                // doFinal emits whatever the cipher still holds, which must also be written and
                // counted in the MAC.
                byte[] out = data.cipher.doFinal();
                if (out != null) {
                    data.bos.write(out);
                    data.hmac.update(out);
                }
                data.bos.flush();
                hMac = data.hmac.doFinal();
            } finally {
                // Closing in finally releases the output even when reading or encryption fails;
                // the exception still reaches the outer catch.
                data.bos.close();
            }
            if(data.encodedFile.exists()) {
                // Store the HMAC in its reserved field of the encrypted file
                try (RandomAccessFile writer = new RandomAccessFile(data.encodedFile, "rws")) {
                    // The "rws" mode makes the MAC bytes reach storage synchronously before the
                    // original may be wiped below.
                    writer.seek(data.hmac_field_offset);
                    writer.write(hMac);
                }
            } else {
                sendMsgError(itemFile.mFile.getName());
                return;
            }
            // The original is wiped only after the encrypted file has been fully written and its
            // HMAC stored.
            if(SettingsData.isDeleteOriginalFileAfterEncrypting()) Utils.wipeFile(itemFile.mFile, false, Utils.NO_PACKAGE, null);
            sendMsgEnd(itemFile.mFile.getName());
        } catch (Exception e) {
            // Any failure in preparation, I/O or cryptography is logged and reported as an error
            // for this file only; the loop in run() continues with the next item.
            MyLogs.saveStack(e);
            sendMsgError(itemFile.mFile.getName());
        }
    }

    @Override
    public void run() {
        // Items added while the thread runs are picked up by the same loop; once the queue is
        // empty the thread ends, and later items need a new started worker.
        while (!mQueueFile.isEmpty()) {
            // peek, not poll, keeps the file in the queue while it is processed, so getQueueCount
            // still counts it; files that no longer exist are dropped without a begin or error
            // message.
            CryptDataStruct itemFile = mQueueFile.peek();
            if (itemFile.mFile.exists()) encryptFile(itemFile);
            mQueueFile.poll();
            // An end message with an empty name follows every dequeued item, whether it was
            // encrypted, skipped or failed, so it works as a per-item completion tick.
            sendMsgEnd("");
        }
    }
}
