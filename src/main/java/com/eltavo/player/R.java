package com.eltavo.player;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060067;

    public static int ic_launcher_foreground = 0x7f060068;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_circle = 0x7f080079;

    public static int button_primary = 0x7f080082;

    public static int card_bg = 0x7f080083;

    public static int ic_dots_vertical = 0x7f0800e1;

    public static int ic_remote_view = 0x7f0800ea;

    public static int input_background = 0x7f0800ec;

    public static int pill_bg = 0x7f080135;
  }

  public static final class id {
    private id() {}

    public static int a11yStatusPill = 0x7f0a000e;

    public static int accessibilityStatus = 0x7f0a0010;

    public static int batteryRow = 0x7f0a005c;

    public static int batteryStatus = 0x7f0a005d;

    public static int connectBtn = 0x7f0a0081;

    public static int continueBtn = 0x7f0a0087;

    public static int enableAccessibilityBtn = 0x7f0a00b7;

    public static int enableBatteryBtn = 0x7f0a00b8;

    public static int enableFullscreenBtn = 0x7f0a00b9;

    public static int enableInstallBtn = 0x7f0a00ba;

    public static int enableLauncherBtn = 0x7f0a00bb;

    public static int enableLocationBtn = 0x7f0a00bc;

    public static int enableNotificationBtn = 0x7f0a00bd;

    public static int enableOverlayBtn = 0x7f0a00be;

    public static int enableWriteSettingsBtn = 0x7f0a00bf;

    public static int fullscreenRow = 0x7f0a010c;

    public static int fullscreenStatus = 0x7f0a010d;

    public static int imageView = 0x7f0a0124;

    public static int installStatus = 0x7f0a0129;

    public static int languageButton = 0x7f0a0132;

    public static int launcherRow = 0x7f0a0133;

    public static int launcherStatus = 0x7f0a0134;

    public static int locationRow = 0x7f0a013e;

    public static int locationStatus = 0x7f0a013f;

    public static int notificationRow = 0x7f0a018d;

    public static int notificationStatus = 0x7f0a018e;

    public static int openA11yBtn = 0x7f0a0196;

    public static int openAppInfoBtn = 0x7f0a0197;

    public static int overlayRow = 0x7f0a01a8;

    public static int overlayStatus = 0x7f0a01a9;

    public static int pairingCodeText = 0x7f0a01ac;

    public static int pairingSection = 0x7f0a01ad;

    public static int pipLayout = 0x7f0a01b9;

    public static int playerView = 0x7f0a01ba;

    public static int progressBar = 0x7f0a01bf;

    public static int rootLayout = 0x7f0a01cb;

    public static int serverSection = 0x7f0a01e5;

    public static int serverUrlInput = 0x7f0a01e6;

    public static int skipText = 0x7f0a01ef;

    public static int statusOverlay = 0x7f0a020a;

    public static int statusText = 0x7f0a020b;

    public static int writeSettingsRow = 0x7f0a0259;

    public static int writeSettingsStatus = 0x7f0a025a;

    public static int youtubeWebView = 0x7f0a025d;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;

    public static int activity_menu_setup = 0x7f0d001d;

    public static int activity_owner_accessibility = 0x7f0d001e;

    public static int activity_provisioning = 0x7f0d001f;

    public static int activity_setup = 0x7f0d0020;

    public static int zone_player = 0x7f0d0083;
  }

  public static final class string {
    private string() {}

    public static int accessibility = 0x7f10001b;

    public static int accessibility_description = 0x7f10001c;

    public static int accessibility_service = 0x7f10001d;

    public static int accessibility_service_hint = 0x7f10001e;

    public static int accessibility_service_off = 0x7f10001f;

    public static int accessibility_service_on = 0x7f100020;

    public static int account_suspended = 0x7f100021;

    public static int account_suspended_hint = 0x7f100022;

    public static int allow_restricted_settings = 0x7f100023;

    public static int allow_restricted_settings_hint = 0x7f100024;

    public static int app_info = 0x7f100026;

    public static int app_name = 0x7f100027;

    public static int audience_counting_active = 0x7f100029;

    public static int background_activity = 0x7f10002a;

    public static int background_activity_hint = 0x7f10002b;

    public static int close_action = 0x7f10003d;

    public static int connect_action = 0x7f10003e;

    public static int connecting = 0x7f10003f;

    public static int connecting_to_server = 0x7f100040;

    public static int continue_action = 0x7f100041;

    public static int continue_anyway = 0x7f100042;

    public static int continue_setup = 0x7f100043;

    public static int default_launcher = 0x7f100044;

    public static int default_launcher_hint = 0x7f100045;

    public static int device_admin_description = 0x7f100046;

    public static int device_blocked_status = 0x7f100047;

    public static int device_unpaired_instructions = 0x7f100048;

    public static int device_unpaired_short_wait = 0x7f100049;

    public static int device_unpaired_status = 0x7f10004a;

    public static int device_unpaired_wait = 0x7f10004b;

    public static int display_content_description = 0x7f10004c;

    public static int display_over_apps = 0x7f10004d;

    public static int display_over_apps_hint = 0x7f10004e;

    public static int enable_accessibility_hint = 0x7f10004f;

    public static int enable_accessibility_title = 0x7f100050;

    public static int enable_action = 0x7f100051;

    public static int enter_server_url = 0x7f100052;

    public static int hw_enroll_constraints = 0x7f10008e;

    public static int hw_enroll_intro = 0x7f10008f;

    public static int hw_managed_note = 0x7f100090;

    public static int hw_owner_note = 0x7f100091;

    public static int hw_recheck = 0x7f100092;

    public static int hw_tier_admin = 0x7f100093;

    public static int hw_tier_managed = 0x7f100094;

    public static int hw_tier_none = 0x7f100095;

    public static int hw_tier_owner = 0x7f100096;

    public static int install_unknown_apps = 0x7f100098;

    public static int install_unknown_apps_hint = 0x7f100099;

    public static int kiosk_browser_too_old = 0x7f10009b;

    public static int kiosk_home = 0x7f10009c;

    public static int kiosk_idle_prompt = 0x7f10009d;

    public static int language_current = 0x7f10009e;

    public static int language_english = 0x7f10009f;

    public static int language_system = 0x7f1000a0;

    public static int language_title = 0x7f1000a1;

    public static int language_turkish = 0x7f1000a2;

    public static int launch_on_boot = 0x7f1000a3;

    public static int launch_on_boot_hint = 0x7f1000a4;

    public static int logo_description = 0x7f1000a5;

    public static int manage_action = 0x7f1000b6;

    public static int menu_description = 0x7f1000cd;

    public static int menu_notifications_hint = 0x7f1000ce;

    public static int menu_notifications_optional = 0x7f1000cf;

    public static int menu_player_description = 0x7f1000d0;

    public static int menu_player_limitations = 0x7f1000d1;

    public static int nothing_scheduled = 0x7f100110;

    public static int notification_brand = 0x7f100111;

    public static int notification_channel_service = 0x7f100112;

    public static int notification_channel_service_description = 0x7f100113;

    public static int notification_channel_startup = 0x7f100114;

    public static int notification_channel_startup_description = 0x7f100115;

    public static int notification_channel_update = 0x7f100116;

    public static int notification_channel_update_description = 0x7f100117;

    public static int notification_display_running = 0x7f100118;

    public static int notification_intercom = 0x7f100119;

    public static int notification_live_view = 0x7f10011a;

    public static int notification_resume = 0x7f10011b;

    public static int notification_screen_capture = 0x7f10011c;

    public static int notification_starting = 0x7f10011d;

    public static int notification_updated = 0x7f10011e;

    public static int notifications = 0x7f10011f;

    public static int notifications_hint = 0x7f100120;

    public static int owner_accessibility_intro = 0x7f100121;

    public static int owner_accessibility_title = 0x7f100122;

    public static int paired_as = 0x7f100123;

    public static int pairing_code = 0x7f100124;

    public static int pairing_instructions = 0x7f100125;

    public static int player_subtitle = 0x7f10012b;

    public static int remote_control_description = 0x7f10012c;

    public static int remote_control_optional = 0x7f10012d;

    public static int repair_countdown = 0x7f10012e;

    public static int screen_share_code_hint = 0x7f10012f;

    public static int screen_share_code_title = 0x7f100130;

    public static int screen_share_connecting = 0x7f100131;

    public static int screen_share_guest = 0x7f100132;

    public static int screen_share_shared_by = 0x7f100133;

    public static int server_timeout = 0x7f100138;

    public static int server_url = 0x7f100139;

    public static int service_error = 0x7f10013a;

    public static int set_action = 0x7f10013b;

    public static int settings_change_server = 0x7f10013c;

    public static int settings_connection_failed = 0x7f10013d;

    public static int settings_connection_hint = 0x7f10013e;

    public static int settings_device_info = 0x7f10013f;

    public static int settings_exit = 0x7f100140;

    public static int settings_exit_confirm = 0x7f100141;

    public static int settings_exit_kiosk = 0x7f100142;

    public static int settings_exit_kiosk_done = 0x7f100143;

    public static int settings_exit_title = 0x7f100144;

    public static int settings_exit_yes = 0x7f100145;

    public static int settings_hardware_control = 0x7f100146;

    public static int settings_info_device = 0x7f100147;

    public static int settings_perm_accessibility = 0x7f100148;

    public static int settings_perm_done = 0x7f100149;

    public static int settings_perm_hint = 0x7f10014a;

    public static int settings_perm_manage = 0x7f10014b;

    public static int settings_perm_notifications = 0x7f10014c;

    public static int settings_perm_open = 0x7f10014d;

    public static int settings_permissions = 0x7f10014e;

    public static int settings_pin_hint = 0x7f10014f;

    public static int settings_pin_title = 0x7f100150;

    public static int settings_pin_wrong = 0x7f100151;

    public static int settings_reconfigure = 0x7f100152;

    public static int settings_save = 0x7f100153;

    public static int settings_title = 0x7f100154;

    public static int setup_intro = 0x7f100155;

    public static int setup_screen_unavailable = 0x7f100156;

    public static int setup_screen_unavailable_plain = 0x7f100157;

    public static int setup_screen_unavailable_title = 0x7f100158;

    public static int setup_title = 0x7f100159;

    public static int skip_for_now = 0x7f10015c;

    public static int skip_permissions = 0x7f10015d;

    public static int state_off = 0x7f10015e;

    public static int state_on = 0x7f10015f;

    public static int system_settings = 0x7f100161;

    public static int system_settings_hint = 0x7f100162;

    public static int waiting_for_content = 0x7f100163;

    public static int wifi_name_hint = 0x7f100164;

    public static int wifi_name_optional = 0x7f100165;
  }

  public static final class style {
    private style() {}

    public static int Theme_RemoteDisplay = 0x7f110296;

    public static int Theme_RemoteDisplay_Fullscreen = 0x7f110297;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f130000;

    public static int device_admin = 0x7f130001;

    public static int file_paths = 0x7f130002;

    public static int locales_config = 0x7f130003;
  }
}
