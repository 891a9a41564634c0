package com.ay.addressacademy;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034897;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int bookmarkBtn = 2131230815;
        public static int bookmarkGroup = 2131230816;
        public static int bookmarkTime = 2131230817;
        public static int bookmarkTitle = 2131230818;
        public static int cacheHeaderLayout = 2131230825;
        public static int cacheTimeText = 2131230826;
        public static int deleteBookmarkBtn = 2131230871;
        public static int downloadListBtn = 2131230887;
        public static int infoBtn = 2131230957;
        public static int liveModeSwitch = 2131230975;
        public static int menuBtn = 2131231002;
        public static int newInfoBtn = 2131231047;
        public static int progressBar = 2131231091;
        public static int redownloadBtn = 2131231097;
        public static int swipeRefresh = 2131231167;
        public static int webview = 2131231231;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_bookmark = 2131427375;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_AddressAcademy = 2131820619;
        public static int Theme_AddressAcademy = 2131821068;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int provider_paths = 2131951619;

        private xml() {
        }
    }
}
