package info.syvolix.g2modifier;

public final class R {
    private R() {}

    public static final class color {
        public static int ctl_accent = 0x7f030004;
        public static int ctl_background = 0x7f030005;
        public static int ctl_panel = 0x7f030006;
        public static int ctl_text_primary = 0x7f030007;
        public static int ctl_text_secondary = 0x7f030008;

        private color() {}
    }

    public static final class drawable {
        public static int ctl_cyber_stefania_command_center = 0x7f050001;
        public static int ctl_cyber_stefania_neon_kyiv = 0x7f050002;
        public static int ctl_cyber_stefania_orbit = 0x7f050003;
        public static int ctl_home_icon = 0x7f050004;
        public static int ctl_syvolix_modifier_rtg2_banner = 0x7f050005;
        public static int ctl_syvolix_modifier_rtg2_icon = 0x7f050006;
        public static int ctl_syvolix_modifier_x11_banner = 0x7f050007;
        public static int ctl_syvolix_modifier_x11_icon = 0x7f050008;
        public static int menu_icons = 0x7f050010;

        private drawable() {}
    }

    public static final class id {
        public static int ctl_player_action = 0x7f060029;
        public static int ctl_player_site = 0x7f06002a;
        public static int ctl_player_status = 0x7f06002b;

        private id() {}
    }

    public static final class layout {
        public static int ctl_player_module = 0x7f080000;

        private layout() {}
    }

    public static final class raw {
        public static int ctl_home_update_public_key = 0x7f090000;
        public static int ctl_update_public_key = 0x7f090001;
        public static int ctl_x11 = 0x7f090002;
        public static int ctl_x11_app_bundle_migration = 0x7f090003;
        public static int ctl_x11_sleep_migration = 0x7f090004;

        private raw() {}
    }

    public static final class string {
        public static int antivirus_active = 0x7f0a0005;
        public static int antivirus_boot = 0x7f0a0006;
        public static int antivirus_check = 0x7f0a0007;
        public static int antivirus_checked = 0x7f0a0008;
        public static int antivirus_empty = 0x7f0a0009;
        public static int antivirus_hint = 0x7f0a000a;
        public static int antivirus_history = 0x7f0a000b;
        public static int antivirus_inactive = 0x7f0a000c;
        public static int antivirus_incomplete = 0x7f0a000d;
        public static int antivirus_interrupted = 0x7f0a000e;
        public static int antivirus_manual = 0x7f0a000f;
        public static int antivirus_no_match = 0x7f0a0010;
        public static int antivirus_no_package = 0x7f0a0011;
        public static int antivirus_progress = 0x7f0a0012;
        public static int antivirus_removed = 0x7f0a0013;
        public static int antivirus_skipped = 0x7f0a0014;
        public static int antivirus_title = 0x7f0a0015;
        public static int antivirus_unknown = 0x7f0a0016;
        public static int ctl_aisr_desc = 0x7f0a002d;
        public static int ctl_aisr_title = 0x7f0a002e;
        public static int ctl_app_name = 0x7f0a002f;
        public static int ctl_apply = 0x7f0a0030;
        public static int ctl_audit_checking = 0x7f0a0031;
        public static int ctl_block = 0x7f0a0032;
        public static int ctl_block_old_su = 0x7f0a0033;
        public static int ctl_blocked_message = 0x7f0a0034;
        public static int ctl_boot_applying = 0x7f0a0035;
        public static int ctl_boot_channel = 0x7f0a0036;
        public static int ctl_boot_channel_description = 0x7f0a0037;
        public static int ctl_bootanimation_desc = 0x7f0a0038;
        public static int ctl_bootanimation_title = 0x7f0a0039;
        public static int ctl_built_in_open_failed = 0x7f0a003a;
        public static int ctl_channel_main = 0x7f0a003b;
        public static int ctl_channel_ua = 0x7f0a003c;
        public static int ctl_check_again = 0x7f0a003d;
        public static int ctl_check_updates = 0x7f0a003e;
        public static int ctl_choose_wallpaper = 0x7f0a003f;
        public static int ctl_close = 0x7f0a0040;
        public static int ctl_close_adb = 0x7f0a0041;
        public static int ctl_close_adb_button = 0x7f0a0042;
        public static int ctl_close_adb_desc = 0x7f0a0043;
        public static int ctl_component_progress = 0x7f0a0044;
        public static int ctl_components_header = 0x7f0a0045;
        public static int ctl_current_suffix = 0x7f0a0046;
        public static int ctl_cyber_stefania = 0x7f0a0047;
        public static int ctl_disabled = 0x7f0a0048;
        public static int ctl_done = 0x7f0a0049;
        public static int ctl_enabled = 0x7f0a004a;
        public static int ctl_error_code_detail = 0x7f0a004b;
        public static int ctl_error_with_detail = 0x7f0a004c;
        public static int ctl_hardening_desc = 0x7f0a004d;
        public static int ctl_hardening_title = 0x7f0a004e;
        public static int ctl_image_open_failed = 0x7f0a004f;
        public static int ctl_images_not_found = 0x7f0a0050;
        public static int ctl_install_animation = 0x7f0a0051;
        public static int ctl_install_hardening = 0x7f0a0052;
        public static int ctl_install_light_sleep = 0x7f0a0053;
        public static int ctl_install_stesh = 0x7f0a0054;
        public static int ctl_install_subscriptions = 0x7f0a0055;
        public static int ctl_install_tv_boxes = 0x7f0a0056;
        public static int ctl_install_updates = 0x7f0a0057;
        public static int ctl_installing_modifier = 0x7f0a0058;
        public static int ctl_light_sleep_module = 0x7f0a0059;
        public static int ctl_light_sleep_module_desc = 0x7f0a005a;
        public static int ctl_link_open_failed = 0x7f0a005b;
        public static int ctl_local_module_add = 0x7f0a005c;
        public static int ctl_local_module_empty = 0x7f0a005d;
        public static int ctl_local_module_launch_failed = 0x7f0a005e;
        public static int ctl_local_module_open = 0x7f0a005f;
        public static int ctl_local_module_pick = 0x7f0a0060;
        public static int ctl_local_module_remove = 0x7f0a0061;
        public static int ctl_local_module_store = 0x7f0a0062;
        public static int ctl_local_module_unavailable = 0x7f0a0063;
        public static int ctl_local_module_version = 0x7f0a0064;
        public static int ctl_magisk_active = 0x7f0a0065;
        public static int ctl_magisk_flash_required = 0x7f0a0066;
        public static int ctl_magisk_not_installed = 0x7f0a0067;
        public static int ctl_magisk_not_ready = 0x7f0a0068;
        public static int ctl_modifier_reopen = 0x7f0a0069;
        public static int ctl_modules_description = 0x7f0a006a;
        public static int ctl_modules_reboot = 0x7f0a006b;
        public static int ctl_open = 0x7f0a006c;
        public static int ctl_open_magisk = 0x7f0a006d;
        public static int ctl_open_technozonua = 0x7f0a006e;
        public static int ctl_open_until_reboot = 0x7f0a006f;
        public static int ctl_open_zorronder = 0x7f0a0070;
        public static int ctl_optional_modules = 0x7f0a0071;
        public static int ctl_overlay_service_description = 0x7f0a0072;
        public static int ctl_overlay_toggle_label = 0x7f0a0073;
        public static int ctl_persistent_adb = 0x7f0a0074;
        public static int ctl_persistent_adb_desc = 0x7f0a0075;
        public static int ctl_player_description = 0x7f0a0076;
        public static int ctl_player_downloading = 0x7f0a0077;
        public static int ctl_player_failed = 0x7f0a0078;
        public static int ctl_player_install = 0x7f0a0079;
        public static int ctl_player_installed = 0x7f0a007a;
        public static int ctl_player_open = 0x7f0a007b;
        public static int ctl_player_permission = 0x7f0a007c;
        public static int ctl_player_unavailable = 0x7f0a007d;
        public static int ctl_player_website = 0x7f0a007e;
        public static int ctl_preparing = 0x7f0a007f;
        public static int ctl_profile_version = 0x7f0a0080;
        public static int ctl_ready = 0x7f0a0081;
        public static int ctl_recent_close_list = 0x7f0a0082;
        public static int ctl_recent_empty = 0x7f0a0083;
        public static int ctl_recent_error = 0x7f0a0084;
        public static int ctl_recent_hint = 0x7f0a0085;
        public static int ctl_recent_title = 0x7f0a0086;
        public static int ctl_recents_desc = 0x7f0a0087;
        public static int ctl_recents_title = 0x7f0a0088;
        public static int ctl_refresh_audit = 0x7f0a0089;
        public static int ctl_refresh_list = 0x7f0a008a;
        public static int ctl_remote_keys_description = 0x7f0a008b;
        public static int ctl_remote_open_player = 0x7f0a008c;
        public static int ctl_remove_aptoide = 0x7f0a008d;
        public static int ctl_remove_aptoide_button = 0x7f0a008e;
        public static int ctl_remove_aptoide_desc = 0x7f0a008f;
        public static int ctl_render_1080_description = 0x7f0a0090;
        public static int ctl_render_1080_title = 0x7f0a0091;
        public static int ctl_restore_standard_wallpaper = 0x7f0a0092;
        public static int ctl_root_builtin = 0x7f0a0093;
        public static int ctl_root_checking = 0x7f0a0094;
        public static int ctl_root_guard_desc = 0x7f0a0095;
        public static int ctl_root_guard_title = 0x7f0a0096;
        public static int ctl_root_magisk_checking = 0x7f0a0097;
        public static int ctl_root_unavailable = 0x7f0a0098;
        public static int ctl_searching_images = 0x7f0a0099;
        public static int ctl_section_audit = 0x7f0a009a;
        public static int ctl_section_home = 0x7f0a009b;
        public static int ctl_section_magisk = 0x7f0a009c;
        public static int ctl_section_modifications = 0x7f0a009d;
        public static int ctl_section_root = 0x7f0a009e;
        public static int ctl_section_security = 0x7f0a009f;
        public static int ctl_section_stesh = 0x7f0a00a0;
        public static int ctl_section_update = 0x7f0a00a1;
        public static int ctl_signed_update_desc = 0x7f0a00a2;
        public static int ctl_sleep_desc = 0x7f0a00a3;
        public static int ctl_sleep_title = 0x7f0a00a4;
        public static int ctl_stesh_desc = 0x7f0a00a5;
        public static int ctl_subscriptions_desc = 0x7f0a00a6;
        public static int ctl_subscriptions_title = 0x7f0a00a7;
        public static int ctl_temporary_adb = 0x7f0a00a8;
        public static int ctl_temporary_adb_desc = 0x7f0a00a9;
        public static int ctl_tv_boxes_desc = 0x7f0a00aa;
        public static int ctl_tv_boxes_title = 0x7f0a00ab;
        public static int ctl_unknown_sources = 0x7f0a00ac;
        public static int ctl_unknown_sources_desc = 0x7f0a00ad;
        public static int ctl_update_available = 0x7f0a00ae;
        public static int ctl_update_channel = 0x7f0a00af;
        public static int ctl_update_checking = 0x7f0a00b0;
        public static int ctl_update_current = 0x7f0a00b1;
        public static int ctl_update_downloading = 0x7f0a00b2;
        public static int ctl_update_failed = 0x7f0a00b3;
        public static int ctl_update_installed = 0x7f0a00b4;
        public static int ctl_update_opened = 0x7f0a00b5;
        public static int ctl_update_security = 0x7f0a00b6;
        public static int ctl_update_title = 0x7f0a00b7;
        public static int ctl_usb_pictures = 0x7f0a00b8;
        public static int ctl_voice_desc = 0x7f0a00b9;
        public static int ctl_volume_desc = 0x7f0a00ba;
        public static int ctl_volume_title = 0x7f0a00bb;
        public static int ctl_wallpaper_command_center = 0x7f0a00bc;
        public static int ctl_wallpaper_description = 0x7f0a00bd;
        public static int ctl_wallpaper_installed = 0x7f0a00be;
        public static int ctl_wallpaper_neon_kyiv = 0x7f0a00bf;
        public static int ctl_wallpaper_none = 0x7f0a00c0;
        public static int ctl_wallpaper_opened = 0x7f0a00c1;
        public static int ctl_wallpaper_orbit = 0x7f0a00c2;
        public static int ctl_wallpaper_panel_desc = 0x7f0a00c3;
        public static int ctl_wallpaper_preview = 0x7f0a00c4;
        public static int ctl_wallpaper_standard_installed = 0x7f0a00c5;
        public static int ctl_wallpaper_standard_restored = 0x7f0a00c6;
        public static int ctl_wallpaper_title = 0x7f0a00c7;
        public static int ctl_youtube_ukraine = 0x7f0a00c8;

        private string() {}
    }

    public static final class style {
        public static int ctl_Activity_Basic = 0x7f0b0007;
        public static int ctl_Activity_Dark = 0x7f0b0008;
        public static int ctl_Activity_Light = 0x7f0b0009;
        public static int ctl_Dialog_Basic = 0x7f0b000a;
        public static int ctl_Dialog_Dark = 0x7f0b000b;
        public static int ctl_Dialog_Light = 0x7f0b000c;
        public static int ctl_Theme_SteshModifier = 0x7f0b000d;
        public static int ctl_Theme_SteshModifier_Transparent = 0x7f0b000e;

        private style() {}
    }

    public static final class xml {
        public static int ctl_accessibility_service = 0x7f0d0000;
        public static int ctl_file_paths = 0x7f0d0001;
        public static int ctl_remote_keys = 0x7f0d0002;
        public static int ctl_x11_layouts = 0x7f0d0003;

        private xml() {}
    }
}
