package com.synovia.notify;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int colorAccent = 2131034158;
        public static int card = 2131034153;
        public static int muted = 2131034833;
        public static int ok = 2131034836;
        public static int warn = 2131034859;
        public static int ic_launcher_background = 2131034209;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 2131165322;
    }

    public static final class id {
        private id() { }
        public static int version = 2131231165;
        public static int subtitle = 2131231112;
        public static int accessStatus = 2131230735;
        public static int btnAccess = 2131230810;
        public static int posStatus = 2131231027;
        public static int btnScan = 2131230813;
        public static int urlInput = 2131231163;
        public static int btnSave = 2131230812;
        public static int batteryStatus = 2131230804;
        public static int btnBattery = 2131230811;
        public static int btnTest = 2131230814;
        public static int log = 2131230937;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131820553;
        public static int Card = 2131820826;
    }
}
