package kr.co.sysavan.unitywrapper;

/** Generated resource identifiers. */
public final class R {
    private R() { }

    public static final class style {
        public static int MoreAppsWebViewTheme_Light_Fullscreen_unity = 0x7f13014f;
        public static int MoreAppsWebViewTheme_Light_unity = 0x7f130150;

        private style() { }
    }
}
