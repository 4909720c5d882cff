package net.cyviro.paracryptor.paracryptor;

import java.io.BufferedOutputStream;
import java.io.File;

import javax.crypto.CipherInputStream;

/**
 * Расшифровывающий поток, поток в выходной файл, тип файла из заголовка и сам выходной файл
 */
class DecryptOutCipher {
    public final CipherInputStream cis;
    public final BufferedOutputStream bos;
    public final String IntentType;
    public final File DecryptedFile;

    public DecryptOutCipher(CipherInputStream cis, BufferedOutputStream bos, String intentType, File decryptedFile) {
        this.cis = cis;
        this.bos = bos;
        this.IntentType = intentType;
        this.DecryptedFile = decryptedFile;
    }
}
