/*
 * Holds the cipher, the buffered output stream, the Mac, the offset of the HMAC field and the
 * output file together as one value in final fields.
 */
package net.cyviro.paracryptor.paracryptor;

import java.io.BufferedOutputStream;
import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * структура для упаковки сущностей cipher, BufferedOutputStream, Mac, смещения поля HMAC и выходного файла
 */
class EncryptIn {
    public final Cipher cipher;
    public final BufferedOutputStream bos;
    public final Mac hmac;

    public final int hmac_field_offset;
    public final File encodedFile;


    /**
     * Stores each argument as given, with no null checks or copies.
     */
    public EncryptIn(Cipher cipher, BufferedOutputStream bos, Mac hmac, int hmac_field_offset, File encodedFile) {
        this.cipher = cipher;
        this.bos = bos;
        this.hmac = hmac;
        this.hmac_field_offset = hmac_field_offset;
        this.encodedFile = encodedFile;
    }
}
