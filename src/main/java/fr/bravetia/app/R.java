package fr.bravetia.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }

    public static final class color {
        private color() {}
        public static int cream = 0x7f05003a;
        public static int ink = 0x7f05006c;
        public static int orange = 0x7f0503a9;
        public static int mint = 0x7f05036f;
        public static int forest = 0x7f050069;
    }

    public static final class style {
        private style() {}
        public static int Theme_BraveTia = 0x7f0f02b8;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f0700aa;
        public static int ic_launcher_cyc = 0x7f0700ab;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
