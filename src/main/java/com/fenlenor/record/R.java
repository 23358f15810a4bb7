package com.fenlenor.record;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int record_animate_01 = 0x7f020001;
        public static final int record_animate_02 = 0x7f020002;
        public static final int record_animate_03 = 0x7f020003;
        public static final int record_animate_04 = 0x7f020004;
        public static final int record_animate_05 = 0x7f020005;
        public static final int record_animate_06 = 0x7f020006;
        public static final int record_animate_07 = 0x7f020007;
        public static final int record_animate_08 = 0x7f020008;
        public static final int record_animate_09 = 0x7f020009;
        public static final int record_animate_10 = 0x7f02000a;
        public static final int record_animate_11 = 0x7f02000b;
        public static final int record_animate_12 = 0x7f02000c;
        public static final int record_animate_13 = 0x7f02000d;
        public static final int record_animate_14 = 0x7f02000e;
        public static final int record_bg = 0x7f02000f;
        public static final int voice_to_short = 0x7f020010;
    }

    public static final class id {
        public static final int dialog_img = 0x7f060000;
    }

    public static final class layout {
        public static final int my_dialog = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f050001;
        public static final int DialogStyle = 0x7f050000;
    }
}
