package za.co.belrazo.linescope;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_blue = 2130837506;
        public static int brand_dark = 2130837507;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int linescope_brand = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }
}
