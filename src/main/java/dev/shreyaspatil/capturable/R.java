package dev.shreyaspatil.capturable;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968619;

        public static int font = 2130969000;

        public static int fontProviderAuthority = 2130969002;

        public static int fontProviderCerts = 2130969003;

        public static int fontProviderFetchStrategy = 2130969005;

        public static int fontProviderFetchTimeout = 2130969006;

        public static int fontProviderPackage = 2130969007;

        public static int fontProviderQuery = 2130969008;

        public static int fontProviderSystemFontFamily = 2130969009;

        public static int fontStyle = 2130969010;

        public static int fontVariationSettings = 2130969011;

        public static int fontWeight = 2130969012;

        public static int lStar = 2130969099;

        public static int nestedScrollViewStyle = 2130969286;

        public static int queryPatterns = 2130969347;

        public static int shortcutMatchRequired = 2130969384;

        public static int ttcIndex = 2130969624;

        private attr() {
        }
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099675;

        public static int androidx_core_secondary_text_default_material_light = 2131099676;

        public static int call_notification_answer_color = 2131099690;

        public static int call_notification_decline_color = 2131099691;

        public static int notification_action_color_filter = 2131100252;

        public static int notification_icon_bg_color = 2131100253;

        public static int vector_tint_color = 2131100385;

        public static int vector_tint_theme_color = 2131100386;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165271;

        public static int compat_button_inset_vertical_material = 2131165272;

        public static int compat_button_padding_horizontal_material = 2131165273;

        public static int compat_button_padding_vertical_material = 2131165274;

        public static int compat_control_corner_material = 2131165275;

        public static int compat_notification_large_icon_max_height = 2131165276;

        public static int compat_notification_large_icon_max_width = 2131165277;

        public static int notification_action_icon_size = 2131165731;

        public static int notification_action_text_size = 2131165732;

        public static int notification_big_circle_margin = 2131165733;

        public static int notification_content_margin_start = 2131165734;

        public static int notification_large_icon_height = 2131165735;

        public static int notification_large_icon_width = 2131165736;

        public static int notification_main_column_padding_top = 2131165737;

        public static int notification_media_narrow_margin = 2131165738;

        public static int notification_right_icon_size = 2131165739;

        public static int notification_right_side_padding_top = 2131165740;

        public static int notification_small_icon_background_padding = 2131165741;

        public static int notification_small_icon_size_as_large = 2131165742;

        public static int notification_subtext_size = 2131165743;

        public static int notification_top_pad = 2131165744;

        public static int notification_top_pad_large_text = 2131165745;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_call_answer = 2131230947;

        public static int ic_call_answer_low = 2131230948;

        public static int ic_call_answer_video = 2131230949;

        public static int ic_call_answer_video_low = 2131230950;

        public static int ic_call_decline = 2131230951;

        public static int ic_call_decline_low = 2131230952;

        public static int notification_action_background = 2131231003;

        public static int notification_bg = 2131231004;

        public static int notification_bg_low = 2131231005;

        public static int notification_bg_low_normal = 2131231006;

        public static int notification_bg_low_pressed = 2131231007;

        public static int notification_bg_normal = 2131231008;

        public static int notification_bg_normal_pressed = 2131231009;

        public static int notification_icon_background = 2131231010;

        public static int notification_oversize_large_icon_bg = 2131231011;

        public static int notification_template_icon_bg = 2131231012;

        public static int notification_template_icon_low_bg = 2131231013;

        public static int notification_tile_bg = 2131231014;

        public static int notify_panel_notification_icon_bg = 2131231015;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131296271;

        public static int accessibility_custom_action_0 = 2131296272;

        public static int accessibility_custom_action_1 = 2131296273;

        public static int accessibility_custom_action_10 = 2131296274;

        public static int accessibility_custom_action_11 = 2131296275;

        public static int accessibility_custom_action_12 = 2131296276;

        public static int accessibility_custom_action_13 = 2131296277;

        public static int accessibility_custom_action_14 = 2131296278;

        public static int accessibility_custom_action_15 = 2131296279;

        public static int accessibility_custom_action_16 = 2131296280;

        public static int accessibility_custom_action_17 = 2131296281;

        public static int accessibility_custom_action_18 = 2131296282;

        public static int accessibility_custom_action_19 = 2131296283;

        public static int accessibility_custom_action_2 = 2131296284;

        public static int accessibility_custom_action_20 = 2131296285;

        public static int accessibility_custom_action_21 = 2131296286;

        public static int accessibility_custom_action_22 = 2131296287;

        public static int accessibility_custom_action_23 = 2131296288;

        public static int accessibility_custom_action_24 = 2131296289;

        public static int accessibility_custom_action_25 = 2131296290;

        public static int accessibility_custom_action_26 = 2131296291;

        public static int accessibility_custom_action_27 = 2131296292;

        public static int accessibility_custom_action_28 = 2131296293;

        public static int accessibility_custom_action_29 = 2131296294;

        public static int accessibility_custom_action_3 = 2131296295;

        public static int accessibility_custom_action_30 = 2131296296;

        public static int accessibility_custom_action_31 = 2131296297;

        public static int accessibility_custom_action_4 = 2131296298;

        public static int accessibility_custom_action_5 = 2131296299;

        public static int accessibility_custom_action_6 = 2131296300;

        public static int accessibility_custom_action_7 = 2131296301;

        public static int accessibility_custom_action_8 = 2131296302;

        public static int accessibility_custom_action_9 = 2131296303;

        public static int action_container = 2131296311;

        public static int action_divider = 2131296313;

        public static int action_image = 2131296314;

        public static int action_text = 2131296320;

        public static int actions = 2131296322;

        public static int androidx_compose_ui_view_composition_context = 2131296331;

        public static int async = 2131296336;

        public static int blocking = 2131296348;

        public static int chronometer = 2131296376;

        public static int compose_view_saveable_id_tag = 2131296386;

        public static int consume_window_insets_tag = 2131296389;

        public static int dialog_button = 2131296416;

        public static int edit_text_id = 2131296434;

        public static int forever = 2131296465;

        public static int hide_ime_id = 2131296480;

        public static int hide_in_inspector_tag = 2131296481;

        public static int icon = 2131296488;

        public static int icon_group = 2131296489;

        public static int info = 2131296505;

        public static int inspection_slot_table_set = 2131296506;

        public static int italic = 2131296510;

        public static int line1 = 2131296522;

        public static int line3 = 2131296523;

        public static int normal = 2131296603;

        public static int notification_background = 2131296605;

        public static int notification_main_column = 2131296606;

        public static int notification_main_column_container = 2131296607;

        public static int right_icon = 2131296647;

        public static int right_side = 2131296648;

        public static int tag_accessibility_actions = 2131297115;

        public static int tag_accessibility_clickable_spans = 2131297116;

        public static int tag_accessibility_heading = 2131297117;

        public static int tag_accessibility_pane_title = 2131297118;

        public static int tag_on_apply_window_listener = 2131297120;

        public static int tag_on_receive_content_listener = 2131297121;

        public static int tag_on_receive_content_mime_types = 2131297122;

        public static int tag_screen_reader_focusable = 2131297123;

        public static int tag_state_description = 2131297124;

        public static int tag_transition_group = 2131297126;

        public static int tag_unhandled_key_event_manager = 2131297127;

        public static int tag_unhandled_key_listeners = 2131297128;

        public static int tag_window_insets_animation_callback = 2131297129;

        public static int text = 2131297134;

        public static int text2 = 2131297135;

        public static int time = 2131297152;

        public static int title = 2131297154;

        public static int view_tree_lifecycle_owner = 2131297204;

        public static int wrapped_composition_tag = 2131297233;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361843;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131492893;

        public static int ime_base_split_test_activity = 2131492909;

        public static int ime_secondary_split_test_activity = 2131492910;

        public static int notification_action = 2131492962;

        public static int notification_action_tombstone = 2131492963;

        public static int notification_template_custom_big = 2131492964;

        public static int notification_template_icon_group = 2131492965;

        public static int notification_template_part_chronometer = 2131492966;

        public static int notification_template_part_time = 2131492967;

        private layout() {
        }
    }

    public static final class string {
        public static int call_notification_answer_action = 2131689505;

        public static int call_notification_answer_video_action = 2131689506;

        public static int call_notification_decline_action = 2131689507;

        public static int call_notification_hang_up_action = 2131689508;

        public static int call_notification_incoming_text = 2131689509;

        public static int call_notification_ongoing_text = 2131689510;

        public static int call_notification_screening_text = 2131689511;

        public static int close_drawer = 2131689517;

        public static int close_sheet = 2131689518;

        public static int default_error_message = 2131689537;

        public static int default_popup_window_title = 2131689538;

        public static int dropdown_menu = 2131689539;

        public static int in_progress = 2131689546;

        public static int indeterminate = 2131689547;

        public static int navigation_menu = 2131689704;

        public static int not_selected = 2131689705;

        public static int range_end = 2131689718;

        public static int range_start = 2131689719;

        public static int selected = 2131689721;

        public static int status_bar_notification_info_overflow = 2131689964;

        public static int switch_role = 2131689965;

        public static int tab = 2131689967;

        public static int template_percent = 2131689968;

        public static int tooltip_description = 2131689969;

        public static int tooltip_label = 2131689970;

        private string() {
        }
    }

    public static final class style {
        public static int DialogWindowTheme = 2131755285;

        public static int FloatingDialogWindowTheme = 2131755289;

        public static int TextAppearance_Compat_Notification = 2131755438;

        public static int TextAppearance_Compat_Notification_Info = 2131755439;

        public static int TextAppearance_Compat_Notification_Line2 = 2131755440;

        public static int TextAppearance_Compat_Notification_Time = 2131755441;

        public static int TextAppearance_Compat_Notification_Title = 2131755442;

        public static int Widget_Compat_NotificationActionContainer = 2131755765;

        public static int Widget_Compat_NotificationActionText = 2131755766;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] Capability = new int[] {
            2130969347, 2130969384
        };

        public static int Capability_queryPatterns = 0;

        public static int Capability_shortcutMatchRequired = 1;

        public static int[] ColorStateListItem = new int[] {
            16843173, 16843551, 16844359, 2130968619, 2130969099
        };

        public static int ColorStateListItem_alpha = 3;

        public static int ColorStateListItem_android_alpha = 1;

        public static int ColorStateListItem_android_color = 0;

        public static int ColorStateListItem_android_lStar = 2;

        public static int ColorStateListItem_lStar = 4;

        public static int[] FontFamily = new int[] {
            2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009
        };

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

        public static int FontFamily_fontProviderFallbackQuery = 2;

        public static int FontFamily_fontProviderFetchStrategy = 3;

        public static int FontFamily_fontProviderFetchTimeout = 4;

        public static int FontFamily_fontProviderPackage = 5;

        public static int FontFamily_fontProviderQuery = 6;

        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = new int[] {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969000, 2130969010, 2130969011, 2130969012, 2130969624
        };

        public static int[] GradientColor = new int[] {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };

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

        public static int[] GradientColorItem = new int[] {
            16843173, 16844052
        };

        public static int GradientColorItem_android_color = 0;

        public static int GradientColorItem_android_offset = 1;

        private styleable() {
        }
    }
}
