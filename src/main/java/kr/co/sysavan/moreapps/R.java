package kr.co.sysavan.moreapps;

public final class R {

    public static final class attr {
        public static int slCornerRadius = 2130969749;
        public static int slDx = 2130969750;
        public static int slDy = 2130969751;
        public static int slShadowColor = 2130969752;
        public static int slShadowSize = 2130969753;

        private attr() {
        }
    }

    public static final class color {
        public static int moreapps_Black = 2131100620;
        public static int moreapps_Black05 = 2131100621;
        public static int moreapps_Black10 = 2131100622;
        public static int moreapps_Black20 = 2131100623;
        public static int moreapps_Black30 = 2131100624;
        public static int moreapps_Black40 = 2131100625;
        public static int moreapps_Gray = 2131100626;
        public static int moreapps_Gray10 = 2131100627;
        public static int moreapps_Gray20 = 2131100628;
        public static int moreapps_Silver = 2131100629;
        public static int moreapps_White = 2131100630;
        public static int moreapps_White10 = 2131100631;
        public static int moreapps_White20 = 2131100632;
        public static int moreapps_White30 = 2131100633;

        private color() {
        }
    }

    public static final class dimen {
        public static int moreapps_closeSize = 2131166279;
        public static int moreapps_titleHeight = 2131166280;
        public static int moreapps_titleWidth = 2131166281;
        public static int moreapps_toolbarHeight = 2131166282;
        public static int moreapps_toolbarPaddingLeft = 2131166283;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230928;
        public static int moreapps_btn_close = 2131231063;
        public static int moreapps_btn_close_vector = 2131231064;
        public static int moreapps_progress_drawable = 2131231065;
        public static int moreapps_title = 2131231066;
        public static int selector_light_theme = 2131231144;
        public static int selector_light_theme_holo = 2131231145;

        private drawable() {
        }
    }

    public static final class id {
        public static int centerLayout = 2131361930;
        public static int close = 2131361944;
        public static int dwebview = 2131362008;
        public static int network_error_layout = 2131362255;
        public static int progressBar = 2131362363;
        public static int retry = 2131362393;
        public static int toolbarLayout = 2131362514;
        public static int toolbar_and_divider = 2131362515;

        private id() {
        }
    }

    public static final class layout {
        public static int moreapps_view = 2131558518;

        private layout() {
        }
    }

    public static final class string {
        public static int moreapps_cancel = 2131886298;
        public static int moreapps_close = 2131886299;
        public static int moreapps_confirm = 2131886300;
        public static int moreapps_http_retry_over = 2131886301;
        public static int moreapps_http_server_error = 2131886302;
        public static int moreapps_retry = 2131886303;
        public static int moreapps_unknown_host = 2131886304;

        private string() {
        }
    }

    public static final class style {
        public static int MoreAppsWebViewTheme = 2131951948;
        public static int MoreAppsWebViewTheme_Light = 2131951949;
        public static int MoreAppsWebViewTheme_Light_Fullscreen = 2131951950;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ShadowLayout = {2130969749, 2130969750, 2130969751, 2130969752, 2130969753};
        public static int ShadowLayout_slCornerRadius = 0;
        public static int ShadowLayout_slDx = 1;
        public static int ShadowLayout_slDy = 2;
        public static int ShadowLayout_slShadowColor = 3;
        public static int ShadowLayout_slShadowSize = 4;

        private styleable() {
        }
    }

    private R() {
    }
}
