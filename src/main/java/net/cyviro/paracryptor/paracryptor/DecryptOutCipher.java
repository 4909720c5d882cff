/*
 * Plain holder with final fields, set once in the constructor. It groups the open streams, the
 * type read from the header and the output file that decryption has prepared.
 */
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
    public final String intentType;
    public final File decryptedFile;

    public DecryptOutCipher(CipherInputStream cis, BufferedOutputStream bos, String intentType, File decryptedFile) {
        this.cis = cis;
        this.bos = bos;
        this.intentType = intentType;
        this.decryptedFile = decryptedFile;
    }
}
