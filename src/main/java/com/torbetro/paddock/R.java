package com.torbetro.paddock;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f060060;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_mute = 0x7f0801a9;
        public static int ic_notification = 0x7f0801aa;
        public static int ic_unmute = 0x7f0801ac;
        public static int icon_foreground = 0x7f0801b5;
        public static int slipstream_selected_icon = 0x7f080256;

        private drawable() {
        }
    }

    public static final class id {
        public static int return_to_paddock = 0x7f0a0128;

        private id() {
        }
    }

    public static final class layout {
        public static int login_return = 0x7f0d0031;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int return_to_paddock = 0x7f1000d6;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int screenshot_paths = 0x7f130002;
        public static int update_paths = 0x7f130003;

        private xml() {
        }
    }
}
