/*
 * Immutable job that a screen hands to EncryptWorker or DecryptWorker. DecryptActivity always
 * passes a null type.
 */
package net.cyviro.paracryptor.paracryptor;

import java.io.File;

/**
 * Файл, пароль и тип файла, поставленные в очередь на шифрование или расшифровку
 */
class CryptDataStruct {
    public final File mFile;
    public final String mPassword;
    // MIME type, stored in the header of an encrypted file
    public final String mIntentType;

    public CryptDataStruct(File file, String password, String intentType) {
        mFile = file;
        mPassword = password;
        mIntentType = intentType;
    }
}
