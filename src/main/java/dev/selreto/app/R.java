package dev.selreto.app;

public final class R {
    private R() {
    }

    public static final class animator {
        private animator() {
        }

        public static int nv_splash_wave = 2130771971;
        public static int nv_splash_glow = 2130771968;
        public static int nv_splash_ring_l = 2130771969;
        public static int nv_splash_ring_r = 2130771970;
    }

    public static final class color {
        private color() {
        }

        public static int nv_dark = 2130837506;
        public static int nv_cream = 2130837505;
        public static int nv_coral = 2130837504;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130903042;

        public static int ic_launcher_foreground = 2130903043;

        public static int ic_splash_symbol = 2130903044;

        public static int nv_logo_symbol = 2130903046;

        public static int nv_logo_symbol_intro = 2130903047;
        public static int nv_logo_symbol_intro_base = 2130903048;

        public static int makepad_launch_background = 2130903045;
    }

    public static final class id {
        private id() {
        }

        public static int menu_cut = 2130968577;

        public static int menu_copy = 2130968576;

        public static int menu_paste = 2130968578;
    }

    public static final class menu {
        private menu() {
        }

        public static int context_menu = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131099648;
        public static int ic_launcher_round = 2131099649;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131165184;

        public static int call_incoming_unknown = 2131165188;
        public static int call_incoming_subtitle = 2131165187;
        public static int call_accept_fallback = 2131165185;
        public static int call_decline_fallback = 2131165186;
        public static int push_service_channel_name = 2131165190;
        public static int push_service_channel_desc = 2131165189;
        public static int push_service_notif_title = 2131165191;
        public static int splash_loading = 2131165192;
        public static int api_base = 2131165193;
    }

    public static final class style {
        private style() {
        }

        public static int MakepadAppTheme = 2131230720;

        public static int MakepadLaunchTheme = 2131230721;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131296257;

        public static int data_extraction_rules = 2131296256;
    }
}
