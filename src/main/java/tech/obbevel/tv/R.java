package tech.obbevel.tv;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int btv_green = 0x7f060027;
        public static int btv_live_red = 0x7f060028;
        public static int ic_launcher_background = 0x7f060041;
    }
    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f080050;
        public static int btv_focus_pill = 0x7f080059;
        public static int btv_focus_round = 0x7f08005a;
        public static int btv_live_badge = 0x7f08005b;
        public static int btv_next_card = 0x7f08005c;
        public static int btv_scrim = 0x7f08005d;
        public static int ic_btv_back = 0x7f0800b1;
        public static int ic_btv_minimize = 0x7f0800b2;
        public static int ic_btv_pip = 0x7f0800b3;
        public static int ic_btv_play_small = 0x7f0800b4;
        public static int ic_btv_settings = 0x7f0800b5;
        public static int ic_btv_skip_next = 0x7f0800b6;
        public static int ic_launcher_background = 0x7f0800bd;
        public static int ic_launcher_foreground = 0x7f0800be;
        public static int splash = 0x7f0800cd;
    }
    public static final class id {
        private id() {}
        public static int btv_back = 0x7f0a0043;
        public static int btv_live_badge = 0x7f0a0044;
        public static int btv_next = 0x7f0a0045;
        public static int btv_next_card = 0x7f0a0046;
        public static int btv_pip = 0x7f0a0047;
        public static int btv_player_view = 0x7f0a0048;
        public static int btv_settings = 0x7f0a0049;
        public static int btv_subtitle_line = 0x7f0a004a;
        public static int btv_title = 0x7f0a004b;
        public static int btv_top_bar = 0x7f0a004c;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int btv_player_activity = 0x7f0d001e;
        public static int btv_player_controls = 0x7f0d001f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int btv_aspect = 0x7f10001d;
        public static int btv_audio = 0x7f10001e;
        public static int btv_back = 0x7f10001f;
        public static int btv_close = 0x7f100020;
        public static int btv_fill = 0x7f100021;
        public static int btv_fit = 0x7f100022;
        public static int btv_live = 0x7f100023;
        public static int btv_next = 0x7f100024;
        public static int btv_no_tracks = 0x7f100025;
        public static int btv_pip = 0x7f100026;
        public static int btv_quality = 0x7f100027;
        public static int btv_quality_changed = 0x7f100028;
        public static int btv_quality_changed_plain = 0x7f100029;
        public static int btv_quality_option = 0x7f10002a;
        public static int btv_screen = 0x7f10002b;
        public static int btv_settings = 0x7f10002c;
        public static int btv_speed = 0x7f10002d;
        public static int btv_speed_normal = 0x7f10002e;
        public static int btv_subtitle = 0x7f10002f;
        public static int btv_tracks = 0x7f100030;
        public static int custom_url_scheme = 0x7f100038;
        public static int package_name = 0x7f10006e;
        public static int title_activity_main = 0x7f100071;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
        public static int PlayerTheme = 0x7f1100d5;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;
    }
}
