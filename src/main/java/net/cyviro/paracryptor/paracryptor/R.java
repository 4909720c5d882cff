package net.cyviro.paracryptor.paracryptor;

public final class R {
    private R() {
    }

    public static final class array {
        public static int sort_type = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static int colorAccent = 0x7f06002d;
        public static int colorPrimary = 0x7f06002e;
        public static int colorPrimaryDark = 0x7f06002f;
        public static int main_background = 0x7f0601fd;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_horizontal_margin_half = 0x7f070052;
        public static int activity_vertical_margin = 0x7f070053;
        public static int activity_vertical_margin_half = 0x7f070054;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int arrow2 = 0x7f080077;
        public static int button_decrypt = 0x7f080082;
        public static int button_encrypt = 0x7f080083;
        public static int button_open = 0x7f080084;
        public static int file = 0x7f08008a;
        public static int folder = 0x7f08008b;
        public static int lock = 0x7f080098;
        public static int stepn = 0x7f0800e1;
        public static int unlock = 0x7f0800e5;
        public static int up = 0x7f0800e6;
        public static int yellowfolder = 0x7f0800e7;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 0x7f090040;
        public static int action_sorting = 0x7f090041;
        public static int breakline = 0x7f09005a;
        public static int breakline2 = 0x7f09005b;
        public static int breakline3 = 0x7f09005c;
        public static int btnCloseChooser = 0x7f09005d;
        public static int btnDecrypt = 0x7f09005e;
        public static int btnDecryptFile = 0x7f09005f;
        public static int btnEncrypt = 0x7f090060;
        public static int btnEncryptFile = 0x7f090061;
        public static int btnOpen = 0x7f090062;
        public static int chkDelOrigAfterEncrypt = 0x7f09006e;
        public static int chkDeleteAppScreenOff = 0x7f09006f;
        public static int chkDeleteBootCompleted = 0x7f090070;
        public static int chkDeleteFileScreenOff = 0x7f090071;
        public static int chkDeleteShutdown = 0x7f090072;
        public static int chkShowPassword = 0x7f090073;
        public static int chkShowPswdAlways = 0x7f090074;
        public static int coord_layour_ID = 0x7f090082;
        public static int decStep1 = 0x7f09008b;
        public static int decStep2 = 0x7f09008c;
        public static int decStep3 = 0x7f09008d;
        public static int decStep4 = 0x7f09008e;
        public static int decTextStep1 = 0x7f09008f;
        public static int decTextStep2 = 0x7f090090;
        public static int decTextStep3 = 0x7f090091;
        public static int decTextStep4 = 0x7f090092;
        public static int edPassword = 0x7f0900ae;
        public static int edPassword1 = 0x7f0900af;
        public static int edPassword2 = 0x7f0900b0;
        public static int encStep1 = 0x7f0900b5;
        public static int encStep2 = 0x7f0900b6;
        public static int encStep3 = 0x7f0900b7;
        public static int encStep4 = 0x7f0900b8;
        public static int encTextStep1 = 0x7f0900b9;
        public static int encTextStep2 = 0x7f0900ba;
        public static int encTextStep3 = 0x7f0900bb;
        public static int encTextStep4 = 0x7f0900bc;
        public static int fragPicker = 0x7f0900d2;
        public static int iconP1 = 0x7f0900e2;
        public static int imageView = 0x7f0900e8;
        public static int linLayoutHoriz = 0x7f0900f6;
        public static int linearLayout = 0x7f0900fa;
        public static int lvMain = 0x7f0900fd;
        public static int npSeconds = 0x7f090147;
        public static int prbarDecrypt = 0x7f090168;
        public static int prbarEncrypt = 0x7f090169;
        public static int scroll = 0x7f09017d;
        public static int textP1 = 0x7f0901c0;
        public static int tvDecryptQueue = 0x7f0901de;
        public static int tvDecryptedFile = 0x7f0901df;
        public static int tvDecryptingFile = 0x7f0901e0;
        public static int tvDeleteAfterSec = 0x7f0901e1;
        public static int tvEncryptQueue = 0x7f0901e2;
        public static int tvEncryptingFileName = 0x7f0901e3;
        public static int tvMsg = 0x7f0901e4;
        public static int tvOriginalFileName = 0x7f0901e5;
        public static int tvText = 0x7f0901e6;
        public static int tvTitle = 0x7f0901e7;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_chooser = 0x7f0c001c;
        public static int activity_decrypt = 0x7f0c001d;
        public static int activity_encrypt = 0x7f0c001e;
        public static int activity_file_list = 0x7f0c001f;
        public static int activity_main = 0x7f0c0020;
        public static int activity_settings = 0x7f0c0021;
        public static int app_item = 0x7f0c0022;
        public static int content_main = 0x7f0c0023;
        public static int dialog_seconds = 0x7f0c0034;
        public static int file_item = 0x7f0c0035;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_decrypt = 0x7f0e0000;
        public static int menu_encrypt = 0x7f0e0001;
        public static int menu_filelist = 0x7f0e0002;
        public static int menu_main = 0x7f0e0003;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f11001b;
        public static int action_sorting = 0x7f11001c;
        public static int app_name = 0x7f11001e;
        public static int autostart_explain = 0x7f110020;
        public static int boot = 0x7f110021;
        public static int boot_action1 = 0x7f110022;
        public static int boot_action2 = 0x7f110023;
        public static int boot_action3 = 0x7f110024;
        public static int boot_auto_start_denied = 0x7f110025;
        public static int boot_auto_start_denied_info = 0x7f110026;
        public static int btn_allow = 0x7f11002d;
        public static int btn_asc = 0x7f11002e;
        public static int btn_cancel = 0x7f11002f;
        public static int btn_decrypt = 0x7f110030;
        public static int btn_decrypt_file = 0x7f110031;
        public static int btn_des = 0x7f110032;
        public static int btn_encrypt = 0x7f110033;
        public static int btn_encrypt_file = 0x7f110034;
        public static int btn_grant = 0x7f110035;
        public static int chk_show_password = 0x7f110039;
        public static int chooser_close = 0x7f11003a;
        public static int dec_step2_text = 0x7f11003c;
        public static int dec_step3_text = 0x7f11003d;
        public static int decrypt_error = 0x7f11003e;
        public static int ed_decrypt_password_hint = 0x7f11003f;
        public static int ed_encrypt_password2_hint = 0x7f110040;
        public static int ed_encrypt_password_hint = 0x7f110041;
        public static int enable_autortart = 0x7f110042;
        public static int enable_autostart_app = 0x7f110043;
        public static int enc_step1_text = 0x7f110044;
        public static int enc_step2_text = 0x7f110045;
        public static int enc_step3_text = 0x7f110046;
        public static int enc_step4_text = 0x7f110047;
        public static int encrypt_error = 0x7f110048;
        public static int encrypt_ok = 0x7f110049;
        public static int ext_storage_denied = 0x7f11004d;
        public static int file_no_access = 0x7f110050;
        public static int file_not_chosen = 0x7f110051;
        public static int file_not_found = 0x7f110052;
        public static int file_not_spec = 0x7f110053;
        public static int file_too_large = 0x7f110054;
        public static int kill_proc_denied = 0x7f110058;
        public static int kill_proc_denied_info = 0x7f110059;
        public static int not_a_file = 0x7f1100be;
        public static int not_ask_again = 0x7f1100bf;
        public static int password_len_wrong = 0x7f1100c0;
        public static int passwords_dismatch = 0x7f1100c2;
        public static int set_chk_del_bootcompleted = 0x7f1100cb;
        public static int set_chk_del_orig_file_after_encr = 0x7f1100cc;
        public static int set_chk_del_shutdown = 0x7f1100cd;
        public static int set_chk_deleteapp = 0x7f1100ce;
        public static int set_chk_deletefile = 0x7f1100cf;
        public static int set_chk_show_pswd = 0x7f1100d0;
        public static int set_dlg_delete_sec_cancel = 0x7f1100d1;
        public static int set_dlg_delete_sec_msg = 0x7f1100d2;
        public static int set_dlg_delete_sec_ok = 0x7f1100d3;
        public static int set_dlg_delete_sec_title = 0x7f1100d4;
        public static int set_measure_sec = 0x7f1100d5;
        public static int set_tv_delete_sec = 0x7f1100d6;
        public static int shutdown = 0x7f1100d7;
        public static int shutdown_action1 = 0x7f1100d8;
        public static int shutdown_action2 = 0x7f1100d9;
        public static int stor_perm_grant = 0x7f1100dd;
        public static int stor_perm_not_granted = 0x7f1100de;
        public static int title_activity_decrypt = 0x7f1100df;
        public static int title_activity_encrypt = 0x7f1100e0;
        public static int title_activity_settings = 0x7f1100e1;
        public static int tv_crypt_queue = 0x7f1100e2;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;

        private style() {
        }
    }

    public static final class xml {
        public static int my_backup_rules = 0x7f140000;
        public static int provider_paths = 0x7f140001;

        private xml() {
        }
    }
}
