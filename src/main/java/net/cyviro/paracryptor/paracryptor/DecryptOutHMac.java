/*
 * Plain holder with final fields, set once in the constructor. It carries the input stream, the
 * expected tag and the Mac that the decryption stage uses for its check.
 */
package net.cyviro.paracryptor.paracryptor;

import java.io.BufferedInputStream;

import javax.crypto.Mac;

/**
 * Поток зашифрованного файла после заголовка, HMAC из заголовка и Mac, которым он проверяется
 */
class DecryptOutHMac {
    public final BufferedInputStream bis;
    // null for headers older than version 4, which carry no HMAC
    public final byte[] tagHmac;
    public final Mac hmac;

    public DecryptOutHMac(BufferedInputStream bis, byte[] tagHmac, Mac hmac) {
        this.bis = bis;
        this.tagHmac = tagHmac;
        this.hmac = hmac;
    }
}
