package androidx.fragment;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fragment_fast_out_extra_slow_in = 0x7f01001c;
  }

  public static final class animator {
    private animator() {}

    public static int fragment_close_enter = 0x7f020003;

    public static int fragment_close_exit = 0x7f020004;

    public static int fragment_fade_enter = 0x7f020005;

    public static int fragment_fade_exit = 0x7f020006;

    public static int fragment_open_enter = 0x7f020007;

    public static int fragment_open_exit = 0x7f020008;
  }

  public static final class attr {
    private attr() {}

    public static int alpha = 0x7f040030;

    public static int font = 0x7f040205;

    public static int fontProviderAuthority = 0x7f040207;

    public static int fontProviderCerts = 0x7f040208;

    public static int fontProviderFetchStrategy = 0x7f040209;

    public static int fontProviderFetchTimeout = 0x7f04020a;

    public static int fontProviderPackage = 0x7f04020b;

    public static int fontProviderQuery = 0x7f04020c;

    public static int fontStyle = 0x7f04020e;

    public static int fontVariationSettings = 0x7f04020f;

    public static int fontWeight = 0x7f040210;

    public static int ttcIndex = 0x7f0404da;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 0x7f0602f4;

    public static int notification_icon_bg_color = 0x7f0602f5;

    public static int ripple_material_light = 0x7f060300;

    public static int secondary_text_default_material_light = 0x7f060302;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 0x7f070056;

    public static int compat_button_inset_vertical_material = 0x7f070057;

    public static int compat_button_padding_horizontal_material = 0x7f070058;

    public static int compat_button_padding_vertical_material = 0x7f070059;

    public static int compat_control_corner_material = 0x7f07005a;

    public static int compat_notification_large_icon_max_height = 0x7f07005b;

    public static int compat_notification_large_icon_max_width = 0x7f07005c;

    public static int notification_action_icon_size = 0x7f070328;

    public static int notification_action_text_size = 0x7f070329;

    public static int notification_big_circle_margin = 0x7f07032a;

    public static int notification_content_margin_start = 0x7f07032b;

    public static int notification_large_icon_height = 0x7f07032c;

    public static int notification_large_icon_width = 0x7f07032d;

    public static int notification_main_column_padding_top = 0x7f07032e;

    public static int notification_media_narrow_margin = 0x7f07032f;

    public static int notification_right_icon_size = 0x7f070330;

    public static int notification_right_side_padding_top = 0x7f070331;

    public static int notification_small_icon_background_padding = 0x7f070332;

    public static int notification_small_icon_size_as_large = 0x7f070333;

    public static int notification_subtext_size = 0x7f070334;

    public static int notification_top_pad = 0x7f070335;

    public static int notification_top_pad_large_text = 0x7f070336;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 0x7f080128;

    public static int notification_bg = 0x7f080129;

    public static int notification_bg_low = 0x7f08012a;

    public static int notification_bg_low_normal = 0x7f08012b;

    public static int notification_bg_low_pressed = 0x7f08012c;

    public static int notification_bg_normal = 0x7f08012d;

    public static int notification_bg_normal_pressed = 0x7f08012e;

    public static int notification_icon_background = 0x7f08012f;

    public static int notification_template_icon_bg = 0x7f080131;

    public static int notification_template_icon_low_bg = 0x7f080132;

    public static int notification_tile_bg = 0x7f080133;

    public static int notify_panel_notification_icon_bg = 0x7f080134;
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 0x7f0a0011;

    public static int accessibility_custom_action_0 = 0x7f0a0012;

    public static int accessibility_custom_action_1 = 0x7f0a0013;

    public static int accessibility_custom_action_10 = 0x7f0a0014;

    public static int accessibility_custom_action_11 = 0x7f0a0015;

    public static int accessibility_custom_action_12 = 0x7f0a0016;

    public static int accessibility_custom_action_13 = 0x7f0a0017;

    public static int accessibility_custom_action_14 = 0x7f0a0018;

    public static int accessibility_custom_action_15 = 0x7f0a0019;

    public static int accessibility_custom_action_16 = 0x7f0a001a;

    public static int accessibility_custom_action_17 = 0x7f0a001b;

    public static int accessibility_custom_action_18 = 0x7f0a001c;

    public static int accessibility_custom_action_19 = 0x7f0a001d;

    public static int accessibility_custom_action_2 = 0x7f0a001e;

    public static int accessibility_custom_action_20 = 0x7f0a001f;

    public static int accessibility_custom_action_21 = 0x7f0a0020;

    public static int accessibility_custom_action_22 = 0x7f0a0021;

    public static int accessibility_custom_action_23 = 0x7f0a0022;

    public static int accessibility_custom_action_24 = 0x7f0a0023;

    public static int accessibility_custom_action_25 = 0x7f0a0024;

    public static int accessibility_custom_action_26 = 0x7f0a0025;

    public static int accessibility_custom_action_27 = 0x7f0a0026;

    public static int accessibility_custom_action_28 = 0x7f0a0027;

    public static int accessibility_custom_action_29 = 0x7f0a0028;

    public static int accessibility_custom_action_3 = 0x7f0a0029;

    public static int accessibility_custom_action_30 = 0x7f0a002a;

    public static int accessibility_custom_action_31 = 0x7f0a002b;

    public static int accessibility_custom_action_4 = 0x7f0a002c;

    public static int accessibility_custom_action_5 = 0x7f0a002d;

    public static int accessibility_custom_action_6 = 0x7f0a002e;

    public static int accessibility_custom_action_7 = 0x7f0a002f;

    public static int accessibility_custom_action_8 = 0x7f0a0030;

    public static int accessibility_custom_action_9 = 0x7f0a0031;

    public static int action_container = 0x7f0a003d;

    public static int action_divider = 0x7f0a003f;

    public static int action_image = 0x7f0a0040;

    public static int action_text = 0x7f0a0046;

    public static int actions = 0x7f0a0047;

    public static int async = 0x7f0a0055;

    public static int blocking = 0x7f0a0061;

    public static int chronometer = 0x7f0a0077;

    public static int dialog_button = 0x7f0a009d;

    public static int forever = 0x7f0a0109;

    public static int fragment_container_view_tag = 0x7f0a010a;

    public static int icon = 0x7f0a011e;

    public static int icon_group = 0x7f0a011f;

    public static int info = 0x7f0a0128;

    public static int italic = 0x7f0a012d;

    public static int line1 = 0x7f0a0139;

    public static int line3 = 0x7f0a013a;

    public static int normal = 0x7f0a018b;

    public static int notification_background = 0x7f0a018f;

    public static int notification_main_column = 0x7f0a0190;

    public static int notification_main_column_container = 0x7f0a0191;

    public static int right_icon = 0x7f0a01c9;

    public static int right_side = 0x7f0a01ca;

    public static int special_effects_controller_view_tag = 0x7f0a01f8;

    public static int tag_accessibility_actions = 0x7f0a0214;

    public static int tag_accessibility_clickable_spans = 0x7f0a0215;

    public static int tag_accessibility_heading = 0x7f0a0216;

    public static int tag_accessibility_pane_title = 0x7f0a0217;

    public static int tag_screen_reader_focusable = 0x7f0a021b;

    public static int tag_transition_group = 0x7f0a021d;

    public static int tag_unhandled_key_event_manager = 0x7f0a021e;

    public static int tag_unhandled_key_listeners = 0x7f0a021f;

    public static int text = 0x7f0a0221;

    public static int text2 = 0x7f0a0222;

    public static int time = 0x7f0a0232;

    public static int title = 0x7f0a0233;

    public static int view_tree_lifecycle_owner = 0x7f0a024b;

    public static int view_tree_saved_state_registry_owner = 0x7f0a024d;

    public static int view_tree_view_model_store_owner = 0x7f0a024e;

    public static int visible_removing_fragment_view_tag = 0x7f0a0250;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 0x7f0b0045;
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 0x7f0d0021;

    public static int notification_action = 0x7f0d0070;

    public static int notification_action_tombstone = 0x7f0d0071;

    public static int notification_template_custom_big = 0x7f0d0078;

    public static int notification_template_icon_group = 0x7f0d0079;

    public static int notification_template_part_chronometer = 0x7f0d007d;

    public static int notification_template_part_time = 0x7f0d007e;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 0x7f100160;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 0x7f1101e3;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1101e4;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1101e6;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1101e9;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1101eb;

    public static int Widget_Compat_NotificationActionContainer = 0x7f110353;

    public static int Widget_Compat_NotificationActionText = 0x7f110354;
  }

  public static final class styleable {
    private styleable() {}

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int FragmentContainerView_android_name = 0;

    public static int FragmentContainerView_android_tag = 1;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_name = 0;

    public static int Fragment_android_tag = 2;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[]{
      0x10101a5, 0x101031f, 0x1010647, 0x7f040030, 0x7f040270
    };

    public static int[] FontFamily = new int[]{
      0x7f040207, 0x7f040208, 0x7f040209, 0x7f04020a, 0x7f04020b, 0x7f04020c, 0x7f04020d
    };

    public static int[] FontFamilyFont = new int[]{
      0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f040205, 0x7f04020e, 0x7f04020f,
      0x7f040210, 0x7f0404da
    };

    public static int[] Fragment = new int[]{
      0x1010003, 0x10100d0, 0x10100d1
    };

    public static int[] FragmentContainerView = new int[]{
      0x1010003, 0x10100d1
    };

    public static int[] GradientColor = new int[]{
      0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b,
      0x1010510, 0x1010511, 0x1010512, 0x1010513
    };

    public static int[] GradientColorItem = new int[]{
      0x10101a5, 0x1010514
    };
  }
}
