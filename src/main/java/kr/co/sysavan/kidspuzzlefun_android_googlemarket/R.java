package kr.co.sysavan.kidspuzzlefun_android_googlemarket;

public final class R {

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689475;
        public static int ic_launcher_foreground = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886123;

        private string() {
        }
    }

    private R() {
    }
}
