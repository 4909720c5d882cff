package net.cyviro.paracryptor.paracryptor;

import java.io.File;

/**
 * Расшифрованный файл и пакет, открывший его
 */
class DecryptedFile {
    /**
     * объект файла
     */
    public final File file;
    /**
     * имя пакета, ответственного за чтение этого файла
     */
    public String packageName;

    /**
     * Конструктор, проверяющий имя пакета на пустоту
     * @param f объект файла, предназначенного к стиранию при выключении дисплея
     * @param p имя пакета, открывшего этот файл
     */
    public DecryptedFile(File f, String p) {
        file = f;
        // A null or empty package name is stored as the string "null", so packageName is never
        // null.
        if(p==null || p.equals(""))
            packageName = Utils.NO_PACKAGE;
        else
            packageName = p;
    }
}
