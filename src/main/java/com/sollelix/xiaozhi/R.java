package com.sollelix.xiaozhi;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_drawer_add_circle = 0x7f05000a;
        public static int ic_launcher_background = 0x7f05000b;
        public static int ic_launcher_foreground = 0x7f05000c;
        public static int ic_scene_building = 0x7f05000d;
        public static int ic_scene_invoice = 0x7f05000e;
        public static int ic_scene_shield = 0x7f05000f;
        public static int ic_scene_tax = 0x7f050010;
        public static int ic_xz_bell = 0x7f050011;
        public static int ic_xz_briefcase = 0x7f050012;
        public static int ic_xz_clipboard = 0x7f050013;
        public static int ic_xz_crown = 0x7f050014;
        public static int ic_xz_grid = 0x7f050015;
        public static int ic_xz_logout = 0x7f050016;
        public static int ic_xz_menu = 0x7f050017;
        public static int ic_xz_message = 0x7f050018;
        public static int ic_xz_mic = 0x7f050019;
        public static int ic_xz_new_conversation = 0x7f05001a;
        public static int ic_xz_person = 0x7f05001b;
        public static int ic_xz_send = 0x7f05001c;
        public static int ic_xz_settings = 0x7f05001d;
        public static int ic_xz_sparkle = 0x7f05001e;
        public static int splash = 0x7f05002d;
        public static int xiaozhi_logo = 0x7f05002e;
        public static int xz_splash_loader = 0x7f05002f;
        public static int xz_splash_loader_icon = 0x7f050030;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f030004;
        public static int xz_splash_background = 0x7f030009;
        public static int xz_splash_foreground = 0x7f03000a;
    }

    public static final class animator {
        private animator() {}

        public static int xz_splash_spin = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0006;
        public static int custom_url_scheme = 0x7f0b0010;
        public static int package_name = 0x7f0b005a;
        public static int title_activity_main = 0x7f0b0066;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0000;
        public static int AppTheme_Cutout = 0x7f0c0001;
        public static int AppTheme_NoActionBar = 0x7f0c0002;
        public static int AppTheme_NoActionBarLaunch = 0x7f0c0003;
    }
}
