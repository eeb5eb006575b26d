package com.example.flu_youzan_service;

public final class R {
    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int auth_fail = 0x7f11001f;
        public static int clear = 0x7f110030;
        public static int loading_page = 0x7f110076;
        public static int open_page = 0x7f1100de;
        public static int share = 0x7f1100eb;
    }

    public static final class color {
        private color() {}

        public static int primary = 0x7f0502ec;
        public static int primaryLight = 0x7f0502ef;
        public static int primaryShadowEnd = 0x7f0502f1;
        public static int primaryShadowStart = 0x7f0502f2;
        public static int secondaryBlue = 0x7f0502ff;
        public static int secondaryOrange = 0x7f050300;
        public static int secondaryRed = 0x7f050301;
        public static int white = 0x7f050310;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_close = 0x7f0700ca;
        public static int ic_share = 0x7f0700d8;
        public static int nav_back = 0x7f07012f;
    }

    public static final class id {
        private id() {}

        public static int action_share = 0x7f080046;
        public static int auth_ac = 0x7f080064;
        public static int auth_view = 0x7f080065;
        public static int btn_back = 0x7f08007c;
        public static int btn_close = 0x7f08007d;
        public static int common_activity_root = 0x7f08009b;
        public static int placeholder = 0x7f080207;
        public static int toolbar = 0x7f08029b;
        public static int tv_title = 0x7f0802c8;
        public static int view = 0x7f0802f3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_auth_login = 0x7f0b001c;
        public static int activity_youzan = 0x7f0b0020;
        public static int fragment_auth = 0x7f0b003c;
        public static int fragment_youzan = 0x7f0b0040;
    }

    public static final class menu {
        private menu() {}

        public static int menu_youzan_share = 0x7f0d0000;
    }
}
