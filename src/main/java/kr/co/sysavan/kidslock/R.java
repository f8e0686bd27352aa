package kr.co.sysavan.kidslock;

public final class R {

    public static final class color {
        public static int black = 2131099688;
        public static int cyan = 2131099754;
        public static int eastern_blue = 2131099800;
        public static int grey = 2131099805;
        public static int white = 2131100729;

        private color() {
        }
    }

    public static final class dimen {
        public static int kidslock_bg_radius = 2131165513;
        public static int kidslock_bottom_number_area_margin_top = 2131165514;
        public static int kidslock_desc_height = 2131165515;
        public static int kidslock_desc_margin_top = 2131165516;
        public static int kidslock_desc_text_size = 2131165517;
        public static int kidslock_header_close_margin = 2131165518;
        public static int kidslock_header_close_size = 2131165519;
        public static int kidslock_header_height = 2131165520;
        public static int kidslock_header_text_size = 2131165521;
        public static int kidslock_height = 2131165522;
        public static int kidslock_number_btn_bg_radius = 2131165523;
        public static int kidslock_number_btn_height = 2131165524;
        public static int kidslock_number_btn_margin = 2131165525;
        public static int kidslock_number_btn_text_size = 2131165526;
        public static int kidslock_number_btn_width = 2131165527;
        public static int kidslock_op_area_height = 2131165528;
        public static int kidslock_op_area_margin_top = 2131165529;
        public static int kidslock_op_margin = 2131165530;
        public static int kidslock_op_text_size = 2131165531;
        public static int kidslock_result_bg_radius = 2131165532;
        public static int kidslock_result_bg_size = 2131165533;
        public static int kidslock_result_text_size = 2131165534;
        public static int kidslock_top_number_area_margin_top = 2131165535;
        public static int kidslock_width = 2131165536;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int kidslock_close_btn = 2131230949;
        public static int kidslock_dialog_bg = 2131230950;
        public static int kidslock_dialog_header_bg = 2131230951;
        public static int kidslock_number_bg_selector = 2131230952;
        public static int kidslock_number_non_press_bg = 2131230953;
        public static int kidslock_number_press_bg = 2131230954;
        public static int kidslock_number_text_color_selector = 2131230955;
        public static int kidslock_result_bg = 2131230956;

        private drawable() {
        }
    }

    public static final class id {
        public static int close = 2131361944;
        public static int num0 = 2131362282;
        public static int num1 = 2131362283;
        public static int num2 = 2131362284;
        public static int num3 = 2131362285;
        public static int num4 = 2131362286;
        public static int num5 = 2131362287;
        public static int num6 = 2131362288;
        public static int num7 = 2131362289;
        public static int num8 = 2131362290;
        public static int num9 = 2131362291;
        public static int operand_left = 2131362314;
        public static int operand_right = 2131362315;
        public static int result = 2131362391;
        public static int root = 2131362401;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_kidslock = 2131558465;

        private layout() {
        }
    }

    public static final class raw {
        public static int button = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static int description = 2131886179;
        public static int title = 2131886491;

        private string() {
        }
    }

    private R() {
    }
}
