package kr.co.sysavan.pinkfongid;

public final class R {

    public static final class attr {
        public static int pidQrHeight = 2130969633;
        public static int pidQrOrientation = 2130969634;
        public static int pidQrSize = 2130969635;
        public static int pidQrType = 2130969636;
        public static int pidQrWidth = 2130969637;

        private attr() {
        }
    }

    public static final class color {
        public static int pid_qr_benefit_badge_bg = 2131100692;
        public static int pid_qr_benefit_badge_text = 2131100693;
        public static int pid_qr_benefit_box = 2131100694;
        public static int pid_qr_benefit_text = 2131100695;
        public static int pid_qr_bg = 2131100696;
        public static int pid_qr_card_stroke = 2131100697;
        public static int pid_qr_code_placeholder = 2131100698;
        public static int pid_qr_expired = 2131100699;
        public static int pid_qr_retry_fill = 2131100700;
        public static int pid_qr_retry_stroke = 2131100701;
        public static int pid_qr_scan_text = 2131100702;
        public static int pid_qr_text_primary = 2131100703;
        public static int pid_qr_text_secondary = 2131100704;

        private color() {
        }
    }

    public static final class dimen {
        public static int pid_qr_size = 2131166499;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int back = 2131230847;
        public static int close = 2131230856;
        public static int forward = 2131230886;
        public static int membershipqr_error = 2131231058;
        public static int membershipqr_scan_icon = 2131231059;
        public static int membershipqr_scan_login = 2131231060;
        public static int membershipqr_scan_ticket_header = 2131231061;
        public static int more = 2131231062;
        public static int pid_qr_benefit_badge_bg = 2131231119;
        public static int pid_qr_benefit_box_bg = 2131231120;
        public static int pid_qr_card_bg = 2131231121;
        public static int pid_qr_refresh_icon = 2131231122;
        public static int pid_qr_retry_bg = 2131231123;

        private drawable() {
        }
    }

    public static final class id {
        public static int addressView = 2131361873;
        public static int appBar = 2131361886;
        public static int backButton = 2131361899;
        public static int closeButton = 2131361945;
        public static int forwardButton = 2131362042;
        public static int landscape = 2131362161;
        public static int portrait = 2131362337;
        public static int qr_character = 2131362370;
        public static int qr_close_button = 2131362371;
        public static int qr_content = 2131362372;
        public static int qr_desc = 2131362373;
        public static int qr_error_group = 2131362374;
        public static int qr_error_text = 2131362375;
        public static int qr_expired_overlay = 2131362376;
        public static int qr_image = 2131362377;
        public static int qr_login_view = 2131362378;
        public static int qr_progress = 2131362379;
        public static int qr_retry_button = 2131362380;
        public static int qr_subscription_view = 2131362381;
        public static int qr_timer = 2131362382;
        public static int qr_usercode = 2131362383;
        public static int redeem = 2131362388;
        public static int sensor = 2131362430;
        public static int subscription = 2131362473;
        public static int swipeRefresh = 2131362475;
        public static int toolbar = 2131362513;
        public static int webView = 2131362551;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_pid_local_web_browser = 2131558428;
        public static int activity_pid_qr_login = 2131558429;
        public static int activity_pid_qr_subscription = 2131558430;
        public static int view_pid_qr_error_landscape = 2131558579;
        public static int view_pid_qr_error_portrait = 2131558580;
        public static int view_pid_qr_login_landscape = 2131558581;
        public static int view_pid_qr_login_portrait = 2131558582;
        public static int view_pid_qr_subscription_landscape = 2131558583;
        public static int view_pid_qr_subscription_portrait = 2131558584;

        private layout() {
        }
    }

    public static final class string {
        public static int manifest_applinks_scheme = 2131886245;
        public static int pid_browser_action_back = 2131886398;
        public static int pid_browser_action_close = 2131886399;
        public static int pid_browser_action_forward = 2131886400;
        public static int pid_network_error = 2131886401;
        public static int pid_qr_benefit_1 = 2131886402;
        public static int pid_qr_benefit_2 = 2131886403;
        public static int pid_qr_benefit_3 = 2131886404;
        public static int pid_qr_benefit_4 = 2131886405;
        public static int pid_qr_benefit_bullet = 2131886406;
        public static int pid_qr_benefit_title = 2131886407;
        public static int pid_qr_code_label = 2131886408;
        public static int pid_qr_code_placeholder_text = 2131886409;
        public static int pid_qr_error = 2131886410;
        public static int pid_qr_expired = 2131886411;
        public static int pid_qr_login_desc = 2131886412;
        public static int pid_qr_redeem_sub_title = 2131886413;
        public static int pid_qr_scan = 2131886414;
        public static int pid_qr_subscription_sub_title = 2131886415;
        public static int pid_qr_time_label = 2131886416;
        public static int pid_qr_timer_placeholder_text = 2131886417;
        public static int pid_server_error = 2131886418;

        private string() {
        }
    }

    public static final class styleable {
        public static int[] PIDQRLoginView = {2130969633, 2130969634, 2130969635, 2130969637};
        public static int PIDQRLoginView_pidQrHeight = 0;
        public static int PIDQRLoginView_pidQrOrientation = 1;
        public static int PIDQRLoginView_pidQrSize = 2;
        public static int PIDQRLoginView_pidQrWidth = 3;
        public static int[] PIDQRSubscriptionView = {2130969633, 2130969634, 2130969635, 2130969636, 2130969637};
        public static int PIDQRSubscriptionView_pidQrHeight = 0;
        public static int PIDQRSubscriptionView_pidQrOrientation = 1;
        public static int PIDQRSubscriptionView_pidQrSize = 2;
        public static int PIDQRSubscriptionView_pidQrType = 3;
        public static int PIDQRSubscriptionView_pidQrWidth = 4;

        private styleable() {
        }
    }

    private R() {
    }
}
