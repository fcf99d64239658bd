package com.tp.adx.common;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int core_icon_close = 2131230929;
        public static int core_loading = 2131230930;
        public static int tp_icon = 2131231316;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_close = 2131361934;
        public static int tp_drag_buttom = 2131362687;
        public static int tp_layout_info = 2131362739;
        public static int tp_policy_agree_view = 2131362758;
        public static int tp_policy_content_view = 2131362759;
        public static int tp_policy_loading_view = 2131362760;
        public static int tp_policy_reject_view = 2131362761;
        public static int tp_policy_webview_area = 2131362762;
        public static int tp_tips = 2131362767;
        public static int tp_tx_appname = 2131362774;

        private id() {
        }
    }

    public static final class layout {
        public static int tp_layout_adinfo = 2131558697;
        public static int tp_layout_consent = 2131558698;
        public static int tp_layout_drap = 2131558699;
        public static int tp_privace_policy_layout = 2131558706;

        private layout() {
        }
    }

    public static final class xml {
        public static int tp_network_security_config = 2132082699;

        private xml() {
        }
    }
}
