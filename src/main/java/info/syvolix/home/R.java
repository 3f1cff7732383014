package info.syvolix.home;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int home_banner = 0x7f050009;
        public static int motion_asteroid_far = 0x7f050011;
        public static int motion_asteroid_near = 0x7f050012;
        public static int motion_plate_far = 0x7f050013;
        public static int motion_plate_near = 0x7f050014;
        public static int motion_steam_parts = 0x7f050015;
        public static int usb_accessory = 0x7f050023;
        public static int usb_storage = 0x7f050024;
    }

    public static final class id {
        private id() {}

        public static int home_focus_animator = 0x7f060030;
    }

    public static final class string {
        private string() {}

        public static int add_favorite = 0x7f0a0000;
        public static int all_apps = 0x7f0a0001;
        public static int allow_rows = 0x7f0a0002;
        public static int animations = 0x7f0a0004;
        public static int app_info = 0x7f0a0017;
        public static int appearance_quick_menu = 0x7f0a0018;
        public static int appearance_reset = 0x7f0a0019;
        public static int appearance_reset_hint = 0x7f0a001a;
        public static int appearance_title = 0x7f0a001b;
        public static int aurora = 0x7f0a001c;
        public static int clear_image_cache = 0x7f0a0024;
        public static int clear_search_filter = 0x7f0a0025;
        public static int confirm_external_favorite = 0x7f0a0026;
        public static int confirm_home = 0x7f0a0027;
        public static int confirm_home_auto_message = 0x7f0a0028;
        public static int confirm_home_message = 0x7f0a0029;
        public static int content_unavailable = 0x7f0a002a;
        public static int continue_watching = 0x7f0a002b;
        public static int control = 0x7f0a002c;
        public static int disabled = 0x7f0a00c9;
        public static int enabled = 0x7f0a00ca;
        public static int facets = 0x7f0a00cb;
        public static int favorites = 0x7f0a00cc;
        public static int gallery_download_full = 0x7f0a00cd;
        public static int gallery_empty = 0x7f0a00ce;
        public static int gallery_title = 0x7f0a00cf;
        public static int gargantua = 0x7f0a00d0;
        public static int guide_title = 0x7f0a00d1;
        public static int hide = 0x7f0a00d2;
        public static int hold_for_more_options = 0x7f0a00d3;
        public static int home_functions = 0x7f0a00d4;
        public static int keep_home = 0x7f0a00d5;
        public static int language = 0x7f0a00d6;
        public static int motion_download = 0x7f0a00d7;
        public static int motion_gallery = 0x7f0a00d8;
        public static int motion_lighthouse = 0x7f0a00d9;
        public static int motion_night_lighthouse = 0x7f0a00da;
        public static int motion_station_clock = 0x7f0a00db;
        public static int move_app = 0x7f0a00dc;
        public static int move_app_hint = 0x7f0a00dd;
        public static int move_down = 0x7f0a00de;
        public static int move_left = 0x7f0a00df;
        public static int move_right = 0x7f0a00e0;
        public static int move_up = 0x7f0a00e1;
        public static int netflix_new = 0x7f0a00e2;
        public static int non_tv_apps = 0x7f0a00e3;
        public static int open_source = 0x7f0a00e4;
        public static int orbit = 0x7f0a00e5;
        public static int picker_unavailable = 0x7f0a00e6;
        public static int preview_sound = 0x7f0a00e7;
        public static int preview_video = 0x7f0a00e8;
        public static int release_history = 0x7f0a00e9;
        public static int remote_buttons = 0x7f0a00ea;
        public static int remove_favorite = 0x7f0a00eb;
        public static int rename = 0x7f0a00ec;
        public static int restore_remote_done = 0x7f0a00ed;
        public static int restore_remote_manual = 0x7f0a00ee;
        public static int restore_remote_message = 0x7f0a00ef;
        public static int restore_remote_title = 0x7f0a00f0;
        public static int restore_rows = 0x7f0a00f1;
        public static int row_entry_title = 0x7f0a00f2;
        public static int rows_error = 0x7f0a00f3;
        public static int saved_content = 0x7f0a00f4;
        public static int screensaver_title = 0x7f0a00f5;
        public static int search = 0x7f0a00f6;
        public static int settings = 0x7f0a00f7;
        public static int sleep_timer_title = 0x7f0a00f8;
        public static int smarttube_open_channel = 0x7f0a00f9;
        public static int stesh_wallpapers = 0x7f0a00fb;
        public static int system_settings = 0x7f0a00fc;
        public static int unavailable = 0x7f0a00fd;
        public static int usb_accessory = 0x7f0a00fe;
        public static int usb_before_eject = 0x7f0a00ff;
        public static int usb_eject = 0x7f0a0100;
        public static int usb_safe = 0x7f0a0101;
        public static int usb_settings = 0x7f0a0102;
        public static int usb_settings_missing = 0x7f0a0103;
        public static int usb_storage = 0x7f0a0104;
        public static int usb_unconfirmed = 0x7f0a0105;
        public static int usb_wait = 0x7f0a0106;
        public static int video_wallpaper_error = 0x7f0a0107;
        public static int video_wallpaper_import = 0x7f0a0108;
        public static int video_wallpaper_invalid = 0x7f0a0109;
        public static int video_wallpaper_loading = 0x7f0a010a;
        public static int video_wallpaper_off = 0x7f0a010b;
        public static int video_wallpapers = 0x7f0a010c;
        public static int voice = 0x7f0a010d;
        public static int wallpaper = 0x7f0a010e;
        public static int wallpaper_dim = 0x7f0a010f;
        public static int wallpaper_failed = 0x7f0a0110;
        public static int wallpaper_fit = 0x7f0a0111;
        public static int wallpaper_local = 0x7f0a0112;
        public static int wallpaper_reset = 0x7f0a0113;
        public static int wallpaper_saved = 0x7f0a0114;
        public static int wallpapers_title = 0x7f0a0115;
        public static int weather = 0x7f0a0116;
        public static int whats_new = 0x7f0a0117;
        public static int wifi_channel = 0x7f0a0118;
        public static int wifi_comparison = 0x7f0a0119;
        public static int wifi_disconnected = 0x7f0a011a;
        public static int wifi_frequency = 0x7f0a011b;
        public static int wifi_hidden = 0x7f0a011c;
        public static int wifi_hint = 0x7f0a011d;
        public static int wifi_link = 0x7f0a011e;
        public static int wifi_network = 0x7f0a011f;
        public static int wifi_position = 0x7f0a0120;
        public static int wifi_remember = 0x7f0a0121;
        public static int wifi_rssi = 0x7f0a0122;
        public static int wifi_show_name = 0x7f0a0123;
        public static int wifi_unavailable = 0x7f0a0124;
    }

    public static final class array {
        private array() {}

        public static int appearance_app_labels = 0x7f010000;
        public static int appearance_button_sizes = 0x7f010001;
        public static int appearance_channel_sizes = 0x7f010002;
        public static int appearance_colors = 0x7f010003;
        public static int appearance_focuses = 0x7f010004;
        public static int appearance_headers = 0x7f010005;
        public static int appearance_labels = 0x7f010006;
        public static int appearance_schemes = 0x7f010007;
        public static int appearance_shapes = 0x7f010008;
        public static int appearance_sizes = 0x7f010009;
        public static int appearance_surfaces = 0x7f01000a;
        public static int gallery_intervals = 0x7f01000b;
        public static int gallery_themes = 0x7f01000c;
        public static int home_function_actions = 0x7f01000d;
        public static int row_entry_choices = 0x7f01000e;
        public static int settings_tile_labels = 0x7f01000f;
    }

    public static final class xml {
        private xml() {}

        public static int home_dream = 0x7f0d0004;
    }
}
