/*
 * A single static check that looks only at the file's parent folder, never at the file itself.
 */
package net.cyviro.paracryptor.paracryptor;

import java.io.File;

class MountStorage {
    /**
     * A file's storage counts as mounted while the folder that holds the file is there: an
     * unmounted card takes its folders with it. A missing file on mounted storage is already gone.
     */
    public static boolean isFileInMountedStorage(File file) {
        // getAbsoluteFile comes first, so a bare name such as "a.txt" gets the working directory
        // as its parent instead of null.
        File folder = file.getAbsoluteFile().getParentFile();
        return folder != null && folder.isDirectory();
    }
}
