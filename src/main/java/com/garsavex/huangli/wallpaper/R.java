package com.garsavex.huangli.wallpaper;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_bg = 0x7f020004;
        public static int ic_fg = 0x7f020005;
    };

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    };

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int btn_set_wallpaper = 0x7f090002;
        public static int settings_title = 0x7f09000a;
        public static int wallpaper_desc = 0x7f09000c;
        public static int weather_hint = 0x7f09000d;
    };

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
        public static int wallpaper = 0x7f0c0001;
    };
}
