package net.cyviro.paracryptor.paracryptor;

/**
 * Intent action and extra names. Actions carry the package prefix to keep them distinct from other
 * apps' actions.
 */
class IntentExtra {
    // Restart application
    static final String ACTION_RESTART_APP = "net.cyviro.paracryptor.paracryptor.action.restart_app";

    // Delete files
    static final String ACTION_DELETE_FILES = "net.cyviro.paracryptor.paracryptor.action.delete_files";

    // After boot
    static final String ACTION_AFTER_BOOT_COMPLETED = "net.cyviro.paracryptor.paracryptor.action.after_boot_completed";

    // My boot action name
    static final String MY_AFTER_BOOT_COMPLETED = "after_boot_completed";

    // My mark name
    static final String MY_MARK_NAME = "net.cyviro.paracryptor.paracryptor.name.my_mark";

    // Dont open this file
    static final String MY_DONT_OPEN_THIS_FILE = "dont_open_this_file";
}
