package com.zenravia.trading;

public final class R {

    private R() { /* prevent instantiation */ }

    public static final class style {
        public static int Theme_Zenravia = 2131361802;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131034118;
        public static int ic_launcher_foreground = 2131034119;
        public static int ic_stat_zenravia = 2131034120;
        public static int logo_zenravia = 2131034121;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class color {
        public static int launcher_background = 2130903044;
        private color() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        private xml() {}
    }
}
