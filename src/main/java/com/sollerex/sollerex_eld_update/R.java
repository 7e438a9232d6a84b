package com.sollerex.sollerex_eld_update;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int black = 2131034145;
        public static final int purple_200 = 2131034683;
        public static final int purple_500 = 2131034684;
        public static final int purple_700 = 2131034685;
        public static final int teal_200 = 2131034699;
        public static final int teal_700 = 2131034700;
        public static final int white = 2131034706;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background_ = 2131165287;
        public static final int ic_launcher_foreground_ = 2131165288;
    }

    public static final class id {
        private id() {
        }

        public static final int available_version_text_label = 2131230807;
        public static final int available_version_text_view = 2131230808;
        public static final int installed_version_text_label = 2131230939;
        public static final int installed_version_text_view = 2131230940;
        public static final int progressBar = 2131231055;
        public static final int source_editText = 2131231105;
        public static final int source_text_label = 2131231106;
        public static final int status_textView = 2131231126;
        public static final int status_text_label = 2131231127;
        public static final int update_eld_button = 2131231187;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_ = 2131558401;
        public static final int ic_launcher_round = 2131558402;
        public static final int ic_launcher_round_ = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689500;
        public static final int app_update_eld_available_version_label = 2131689501;
        public static final int app_update_eld_available_version_text = 2131689502;
        public static final int app_update_eld_button = 2131689503;
        public static final int app_update_eld_installed_version_label = 2131689504;
        public static final int app_update_eld_installed_version_text = 2131689505;
        public static final int app_update_eld_source_label = 2131689506;
        public static final int app_update_eld_source_text = 2131689507;
        public static final int app_update_eld_status_label = 2131689508;
        public static final int app_update_eld_status_text = 2131689509;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_TrackM2MELDUpdate = 2131755581;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int provider_paths = 2131886082;
    }
}
