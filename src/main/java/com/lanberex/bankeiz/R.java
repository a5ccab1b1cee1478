package com.lanberex.bankeiz;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static int bankeiz_verify_web_links = 0x7f040002;
    }

    public static final class drawable {
        private drawable() {}
        public static int bankeiz_launcher_mark = 0x7f07004f;
        public static int bankeiz_launcher_surface = 0x7f070050;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int bankeiz_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int bankeiz_app_name = 0x7f0d001d;
        public static int bankeiz_asset_statements = 0x7f0d001e;
        public static int bankeiz_device_check = 0x7f0d001f;
        public static int bankeiz_device_check_unavailable = 0x7f0d0020;
        public static int bankeiz_open_wallet = 0x7f0d0021;
    }

    public static final class xml {
        private xml() {}
        public static int bankeiz_shortcuts = 0x7f100000;
    }
}
