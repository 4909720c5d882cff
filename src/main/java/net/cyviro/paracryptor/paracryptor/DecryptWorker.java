package net.cyviro.paracryptor.paracryptor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Вычисляет в отдельном потоке HMAC файла, прежде чем расшифровать его.
 */
class DecryptWorker extends Thread {
    /**
     * Static, so every DecryptWorker instance shares one queue. A concurrent queue lets the GUI
     * thread add files while the worker thread drains them.
     */
    private static final Queue<CryptDataStruct> mQueueFile = new ConcurrentLinkedQueue<>();
    /**
     * Values sent under the "type" key of each message Bundle; the receiving handler switches on
     * them.
     */
    public static final int MSG_TYPE_DECRYPT_BEGIN=0, MSG_TYPE_DECRYPT_PROCESS = 1, MSG_TYPE_DECRYPT_END = 2,
    MSG_TYPE_DECRYPT_FINISH=3, MSG_TYPE_DECRYPT_ERROR=4;
    private volatile Handler mHandler=null;

    public DecryptWorker() {
        super();
        setPriority(Thread.MAX_PRIORITY);
    }


    /**
     * Must be set before start(). While it is null, every progress, end and error message is
     * silently dropped.
     */
    public void setHandler(Handler mNewHandler) {
        mHandler = mNewHandler;
    }

    // Постановка файла в очередь на расшифровку
    public void addFile(CryptDataStruct fileData) {
        mQueueFile.add(fileData);
    }
    /**
     * Counts the file being decrypted as well, because run() removes an entry only after
     * decryptFile returns.
     */
    public static int getQueueCount() {
        return mQueueFile.size();
    }




    // прогресс расчета HMAC или расшифровки
    private void sendMsgProcess(String mCurrentFileName, int partOfDecrypted) {
        if (mHandler != null) {
            // сообщаем GUI-потоку о прогрессе
            Message msg = mHandler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putInt("type", MSG_TYPE_DECRYPT_PROCESS);
            bdl.putString("filename", mCurrentFileName);
            bdl.putInt("progress", partOfDecrypted);
            msg.setData(bdl);
            mHandler.sendMessage(msg);
        }
    }

    // Начало процесса (HMAC или расшифровки)
    private void sendMsgBegin(String mCurrentFileName, long fullProgressSize) {
        if (mHandler != null) {
            // сообщаем GUI-потоку о прогрессе
            Message msg = mHandler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putInt("type", MSG_TYPE_DECRYPT_BEGIN);
            bdl.putString("filename", mCurrentFileName);
            bdl.putLong("filesize", fullProgressSize);
            msg.setData(bdl);
            mHandler.sendMessage(msg);
        }
    }

    // завершение процесса
    private void sendMsgEnd() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putInt("type", MSG_TYPE_DECRYPT_END);
            msg.setData(bdl);
            mHandler.sendMessage(msg);
        }
    }

    // завершение процесса с ошибкой
    private void sendMsgError(String mCurrentFileName) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putInt("type", MSG_TYPE_DECRYPT_ERROR);
            bdl.putString("filename", mCurrentFileName);
            msg.setData(bdl);
            mHandler.sendMessage(msg);
        }
    }

    // передача GUI-потоку расшифрованного файла для открытия
    private void sendActivityFinish(File decryptedFile, String intentType) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putInt("type", MSG_TYPE_DECRYPT_FINISH);
            bdl.putString("file", decryptedFile.getAbsolutePath());
            bdl.putString("IntentType", intentType);
            msg.setData(bdl);
            mHandler.sendMessage(msg);
        }
    }// ==========================================================================================================
    // Открытие расшифрованного файла
    // ==========================================================================================================
    private void openFileView(File decryptedFile, String intentType) {
        // The file is handed to the GUI only if it exists and intentType is non-empty. intentType
        // must not be null.
        if (decryptedFile.exists()) {
            if (intentType.length() > 0) {
                sendActivityFinish(decryptedFile, intentType);
            }
        }
    }



    private void decryptFile(CryptDataStruct fd) {

        boolean hOk = false;
        DecryptOutCipher out=null;

        // начинаем расшифровку файла
        DecryptOutHMac outh;
        // расчитываем HMAC для файла. Если срабатывает MAC замок, процесс остановится в районе 50% (ошибка пароля)

        // Поэтому надо уведомить GUI о количестве байт до начала расшифровки
        sendMsgBegin(fd.mFile.getAbsolutePath(), fd.mFile.length() * 2);


        long partOfDecryptedFile=0L;
        try {

            outh = Utils.prepareDecryptFileHMac(fd.mPassword, fd.mFile);

            if (outh != null) {

                try {

                    // With no tag or no Mac, verification is skipped. The maximum is resent as a
                    // single file length, and decryption progress starts from 0.
                    if ((outh.tagHmac == null || outh.hmac == null)) {
                        // HMAC в файле нет, расчет пропускаем
                        hOk = true;
                        // уведомляем GUI о размере без учета расчета HMAC
                        sendMsgBegin(fd.mFile.getAbsolutePath(), fd.mFile.length());
                    } else {

                        byte[] bb = new byte[Utils.BUFFER_SIZE];
                        long readed = 0;
                        byte[] hmacdigest;
                        int status = 0;


                        while ((status = outh.bis.read(bb)) != -1) {
                            outh.hmac.update(bb, 0, status);

                            readed += status;
                            // сообщение GUI о процессе расчета HMAC
                            sendMsgProcess(fd.mFile.getAbsolutePath(), (int)readed);
                        }


                        hmacdigest = outh.hmac.doFinal();
                        // делаем флаг в зависимости от того, прочитали ли мы хоть что-то из файла и совпал ли HMAC
                        hOk = (readed > 0) && Arrays.equals(hmacdigest, outh.tagHmac);

                        if (hOk) {
                            // Decryption progress continues from the end of the HMAC pass, which
                            // is the value the doubled maximum expects.
                            partOfDecryptedFile=fd.mFile.length();
                            // сообщение GUI о конце расчета HMAC = файл весь прочитан
                            sendMsgProcess(fd.mFile.getAbsolutePath(), (int)fd.mFile.length());

                        }


                        if (!Arrays.equals(hmacdigest, outh.tagHmac)) {
                            MyLogs.d(String.format("tagHmac %s", Utils.bytesToHex(hmacdigest)));
                            MyLogs.d(String.format("outh.tagHmac %s", Utils.bytesToHex(outh.tagHmac)));
                            MyLogs.d("HMAC не совпал");
                        }
                    }


                } finally {
                    // Closes the stream even if reading throws; the exception still reaches the
                    // outer catch and marks the run as failed.
                    outh.bis.close();
                }
            }

        } catch (Exception e1) {
            // при ошибках расшифровка не состоится
            MyLogs.saveStack(e1);
            hOk = false;
        }


        if (hOk) {
            try {



                out = Utils.prepareDecryptFileCipher(fd.mPassword, fd.mFile, false);

                if (out != null) {
                    // позиция прогресса до начала расшифровки
                    long decryptStart = partOfDecryptedFile;

                    try {
                        byte[] bb = new byte[Utils.BUFFER_SIZE];
                        int status = 0;


                        // Each block is written as soon as it is read, so a failure can leave a
                        // partial output file.
                        while ((status = out.cis.read(bb)) != -1) {
                            out.bos.write(bb, 0, status);
                            partOfDecryptedFile += status;


                            // сообщение GUI о процессе расшифровки
                            sendMsgProcess(fd.mFile.getAbsolutePath(), (int)partOfDecryptedFile);
                        }

                    } finally {
                        try {
                            out.bos.close();
                        } finally {
                            out.cis.close();
                        }
                    }
                    // расшифровка удалась, если что-то было записано
                    hOk = partOfDecryptedFile>decryptStart;
                } else {
                    hOk = false;
                }
            } catch (Exception e1) {
                MyLogs.saveStack(e1);
                hOk = false;
                // очистим выходной файл от мусора
                if(out!=null)
                  if(out.decryptedFile!=null)
                    if(out.decryptedFile.exists())
                        Utils.wipeFile(out.decryptedFile, false, Utils.NO_PACKAGE, null);
            }
        }

        if (hOk) {
            // run() sends another END after this method returns, so a successful file produces two
            // END messages.
            sendMsgEnd();

            // out is non-null here: hOk stays true only on the branch where
            // prepareDecryptFileCipher returned an object.
            if(SettingsData.isDeleteScreenOff())
                    ScreenOffObserveThread.addFile(out.decryptedFile);

            openFileView(out.decryptedFile, out.intentType);

        } else {
            // сообщаем GUI-потоку об ошибке расшифровки
            sendMsgError(fd.mFile.getName());

        }
    }



    @Override
    public void run() {

        CryptDataStruct fd;

        // цикл извлечения из очереди
        while (!mQueueFile.isEmpty()) {
            // peek, not poll, so getQueueCount still includes the file in progress. A file that no
            // longer exists is skipped, but END is still sent for it.
            fd = mQueueFile.peek();

            // расшифровываем, только если такой файл есть
            if (fd.mFile.exists()) {
                decryptFile(fd);
            }

            // удаляем файл из списка
            mQueueFile.poll();


            // сообщаем GUI-потоку о конце расшифровки
            sendMsgEnd();
        }
    }
}
