package org.nordemex.NmgCamera;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int ambientEnabled = 2130771971;
        public static final int appTheme = 2130771972;
        public static final int buttonSize = 2130771973;
        public static final int buyButtonAppearance = 2130771974;
        public static final int buyButtonHeight = 2130771975;
        public static final int buyButtonText = 2130771976;
        public static final int buyButtonWidth = 2130771977;
        public static final int cameraBearing = 2130771978;
        public static final int cameraTargetLat = 2130771979;
        public static final int cameraTargetLng = 2130771980;
        public static final int cameraTilt = 2130771981;
        public static final int cameraZoom = 2130771982;
        public static final int circleCrop = 2130771983;
        public static final int colorScheme = 2130771984;
        public static final int environment = 2130771985;
        public static final int fragmentMode = 2130771986;
        public static final int fragmentStyle = 2130771987;
        public static final int imageAspectRatio = 2130771988;
        public static final int imageAspectRatioAdjust = 2130771989;
        public static final int liteMode = 2130771990;
        public static final int mapType = 2130771991;
        public static final int maskedWalletDetailsBackground = 2130771992;
        public static final int maskedWalletDetailsButtonBackground = 2130771993;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130771994;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130771995;
        public static final int maskedWalletDetailsLogoImageType = 2130771996;
        public static final int maskedWalletDetailsLogoTextColor = 2130771997;
        public static final int maskedWalletDetailsTextAppearance = 2130771998;
        public static final int scopeUris = 2130771999;
        public static final int uiCompass = 2130772000;
        public static final int uiMapToolbar = 2130772001;
        public static final int uiRotateGestures = 2130772002;
        public static final int uiScrollGestures = 2130772003;
        public static final int uiTiltGestures = 2130772004;
        public static final int uiZoomControls = 2130772005;
        public static final int uiZoomGestures = 2130772006;
        public static final int useViewLifecycle = 2130772007;
        public static final int windowTransitionStyle = 2130772008;
        public static final int zOrderOnTop = 2130772009;
    }

    public static final class color {
        private color() {}

        public static final int common_action_bar_splitter = 2130837504;
        public static final int common_google_signin_btn_text_dark = 2130837505;
        public static final int common_google_signin_btn_text_dark_default = 2130837506;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837507;
        public static final int common_google_signin_btn_text_dark_focused = 2130837508;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837509;
        public static final int common_google_signin_btn_text_light = 2130837510;
        public static final int common_google_signin_btn_text_light_default = 2130837511;
        public static final int common_google_signin_btn_text_light_disabled = 2130837512;
        public static final int common_google_signin_btn_text_light_focused = 2130837513;
        public static final int common_google_signin_btn_text_light_pressed = 2130837514;
        public static final int common_plus_signin_btn_text_dark = 2130837515;
        public static final int common_plus_signin_btn_text_dark_default = 2130837516;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837517;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837518;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837519;
        public static final int common_plus_signin_btn_text_light = 2130837520;
        public static final int common_plus_signin_btn_text_light_default = 2130837521;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837522;
        public static final int common_plus_signin_btn_text_light_focused = 2130837523;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837524;
        public static final int place_autocomplete_prediction_primary_text = 2130837525;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2130837526;
        public static final int place_autocomplete_prediction_secondary_text = 2130837527;
        public static final int place_autocomplete_search_hint = 2130837528;
        public static final int place_autocomplete_search_text = 2130837529;
        public static final int place_autocomplete_separator = 2130837530;
        public static final int wallet_bright_foreground_disabled_holo_light = 2130837531;
        public static final int wallet_bright_foreground_holo_dark = 2130837532;
        public static final int wallet_bright_foreground_holo_light = 2130837533;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2130837534;
        public static final int wallet_dim_foreground_holo_dark = 2130837535;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2130837536;
        public static final int wallet_dim_foreground_inverse_holo_dark = 2130837537;
        public static final int wallet_highlighted_text_holo_dark = 2130837538;
        public static final int wallet_highlighted_text_holo_light = 2130837539;
        public static final int wallet_hint_foreground_holo_dark = 2130837540;
        public static final int wallet_hint_foreground_holo_light = 2130837541;
        public static final int wallet_holo_blue_light = 2130837542;
        public static final int wallet_link_text_light = 2130837543;
        public static final int wallet_primary_text_holo_light = 2130837544;
        public static final int wallet_secondary_text_holo_dark = 2130837545;
    }

    public static final class dimen {
        private dimen() {}

        public static final int place_autocomplete_button_padding = 2130903040;
        public static final int place_autocomplete_powered_by_google_height = 2130903041;
        public static final int place_autocomplete_powered_by_google_start = 2130903042;
        public static final int place_autocomplete_prediction_height = 2130903043;
        public static final int place_autocomplete_prediction_horizontal_margin = 2130903044;
        public static final int place_autocomplete_prediction_primary_text = 2130903045;
        public static final int place_autocomplete_prediction_secondary_text = 2130903046;
        public static final int place_autocomplete_progress_horizontal_margin = 2130903047;
        public static final int place_autocomplete_progress_size = 2130903048;
        public static final int place_autocomplete_separator_start = 2130903049;
    }

    public static final class drawable {
        private drawable() {}

        public static final int cast_ic_notification_0 = 2130968576;
        public static final int cast_ic_notification_1 = 2130968577;
        public static final int cast_ic_notification_2 = 2130968578;
        public static final int cast_ic_notification_connecting = 2130968579;
        public static final int cast_ic_notification_on = 2130968580;
        public static final int common_full_open_on_phone = 2130968581;
        public static final int common_google_signin_btn_icon_dark = 2130968582;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130968583;
        public static final int common_google_signin_btn_icon_dark_focused = 2130968584;
        public static final int common_google_signin_btn_icon_dark_normal = 2130968585;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130968586;
        public static final int common_google_signin_btn_icon_light = 2130968587;
        public static final int common_google_signin_btn_icon_light_disabled = 2130968588;
        public static final int common_google_signin_btn_icon_light_focused = 2130968589;
        public static final int common_google_signin_btn_icon_light_normal = 2130968590;
        public static final int common_google_signin_btn_icon_light_pressed = 2130968591;
        public static final int common_google_signin_btn_text_dark = 2130968592;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968593;
        public static final int common_google_signin_btn_text_dark_focused = 2130968594;
        public static final int common_google_signin_btn_text_dark_normal = 2130968595;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968596;
        public static final int common_google_signin_btn_text_light = 2130968597;
        public static final int common_google_signin_btn_text_light_disabled = 2130968598;
        public static final int common_google_signin_btn_text_light_focused = 2130968599;
        public static final int common_google_signin_btn_text_light_normal = 2130968600;
        public static final int common_google_signin_btn_text_light_pressed = 2130968601;
        public static final int common_ic_googleplayservices = 2130968602;
        public static final int common_plus_signin_btn_icon_dark = 2130968603;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130968604;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130968605;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130968606;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130968607;
        public static final int common_plus_signin_btn_icon_light = 2130968608;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130968609;
        public static final int common_plus_signin_btn_icon_light_focused = 2130968610;
        public static final int common_plus_signin_btn_icon_light_normal = 2130968611;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130968612;
        public static final int common_plus_signin_btn_text_dark = 2130968613;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130968614;
        public static final int common_plus_signin_btn_text_dark_focused = 2130968615;
        public static final int common_plus_signin_btn_text_dark_normal = 2130968616;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130968617;
        public static final int common_plus_signin_btn_text_light = 2130968618;
        public static final int common_plus_signin_btn_text_light_disabled = 2130968619;
        public static final int common_plus_signin_btn_text_light_focused = 2130968620;
        public static final int common_plus_signin_btn_text_light_normal = 2130968621;
        public static final int common_plus_signin_btn_text_light_pressed = 2130968622;
        public static final int ic_plusone_medium_off_client = 2130968625;
        public static final int ic_plusone_small_off_client = 2130968626;
        public static final int ic_plusone_standard_off_client = 2130968627;
        public static final int ic_plusone_tall_off_client = 2130968628;
        public static final int places_ic_clear = 2130968630;
        public static final int places_ic_search = 2130968631;
        public static final int powered_by_google_dark = 2130968632;
        public static final int powered_by_google_light = 2130968633;
    }

    public static final class id {
        private id() {}

        public static final int adjust_height = 2131034112;
        public static final int adjust_width = 2131034113;
        public static final int android_pay = 2131034114;
        public static final int android_pay_dark = 2131034115;
        public static final int android_pay_light = 2131034116;
        public static final int android_pay_light_with_border = 2131034117;
        public static final int auto = 2131034118;
        public static final int book_now = 2131034119;
        public static final int buyButton = 2131034120;
        public static final int buy_now = 2131034121;
        public static final int buy_with = 2131034122;
        public static final int buy_with_google = 2131034123;
        public static final int cast_notification_id = 2131034124;
        public static final int classic = 2131034125;
        public static final int dark = 2131034126;
        public static final int donate_with = 2131034127;
        public static final int donate_with_google = 2131034128;
        public static final int google_wallet_classic = 2131034129;
        public static final int google_wallet_grayscale = 2131034130;
        public static final int google_wallet_monochrome = 2131034131;
        public static final int grayscale = 2131034132;
        public static final int holo_dark = 2131034133;
        public static final int holo_light = 2131034134;
        public static final int hybrid = 2131034135;
        public static final int icon_only = 2131034136;
        public static final int light = 2131034137;
        public static final int logo_only = 2131034138;
        public static final int match_parent = 2131034139;
        public static final int monochrome = 2131034142;
        public static final int none = 2131034143;
        public static final int normal = 2131034144;
        public static final int place_autocomplete_clear_button = 2131034145;
        public static final int place_autocomplete_powered_by_google = 2131034146;
        public static final int place_autocomplete_prediction_primary_text = 2131034147;
        public static final int place_autocomplete_prediction_secondary_text = 2131034148;
        public static final int place_autocomplete_progress = 2131034149;
        public static final int place_autocomplete_search_button = 2131034150;
        public static final int place_autocomplete_search_input = 2131034151;
        public static final int place_autocomplete_separator = 2131034152;
        public static final int production = 2131034153;
        public static final int sandbox = 2131034154;
        public static final int satellite = 2131034155;
        public static final int selectionDetails = 2131034156;
        public static final int slide = 2131034157;
        public static final int standard = 2131034158;
        public static final int strict_sandbox = 2131034159;
        public static final int terrain = 2131034160;
        public static final int test = 2131034161;
        public static final int wide = 2131034162;
        public static final int wrap_content = 2131034163;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131099648;
    }

    public static final class layout {
        private layout() {}

        public static final int place_autocomplete_fragment = 2131165186;
        public static final int place_autocomplete_item_powered_by_google = 2131165187;
        public static final int place_autocomplete_item_prediction = 2131165188;
        public static final int place_autocomplete_progress = 2131165189;
    }

    public static final class raw {
        private raw() {}

        public static final int gtm_analytics = 2131230721;
    }

    public static final class string {
        private string() {}

        public static final int accept = 2131296256;
        public static final int auth_google_play_services_client_facebook_display_name = 2131296258;
        public static final int auth_google_play_services_client_google_display_name = 2131296259;
        public static final int cast_notification_connected_message = 2131296260;
        public static final int cast_notification_connecting_message = 2131296261;
        public static final int cast_notification_disconnect = 2131296262;
        public static final int common_google_play_services_api_unavailable_text = 2131296263;
        public static final int common_google_play_services_enable_button = 2131296264;
        public static final int common_google_play_services_enable_text = 2131296265;
        public static final int common_google_play_services_enable_title = 2131296266;
        public static final int common_google_play_services_install_button = 2131296267;
        public static final int common_google_play_services_install_text_phone = 2131296268;
        public static final int common_google_play_services_install_text_tablet = 2131296269;
        public static final int common_google_play_services_install_title = 2131296270;
        public static final int common_google_play_services_invalid_account_text = 2131296271;
        public static final int common_google_play_services_invalid_account_title = 2131296272;
        public static final int common_google_play_services_network_error_text = 2131296273;
        public static final int common_google_play_services_network_error_title = 2131296274;
        public static final int common_google_play_services_notification_ticker = 2131296275;
        public static final int common_google_play_services_restricted_profile_text = 2131296276;
        public static final int common_google_play_services_restricted_profile_title = 2131296277;
        public static final int common_google_play_services_sign_in_failed_text = 2131296278;
        public static final int common_google_play_services_sign_in_failed_title = 2131296279;
        public static final int common_google_play_services_unknown_issue = 2131296280;
        public static final int common_google_play_services_unsupported_text = 2131296281;
        public static final int common_google_play_services_unsupported_title = 2131296282;
        public static final int common_google_play_services_update_button = 2131296283;
        public static final int common_google_play_services_update_text = 2131296284;
        public static final int common_google_play_services_update_title = 2131296285;
        public static final int common_google_play_services_updating_text = 2131296286;
        public static final int common_google_play_services_updating_title = 2131296287;
        public static final int common_google_play_services_wear_update_text = 2131296288;
        public static final int common_open_on_phone = 2131296289;
        public static final int common_signin_button_text = 2131296290;
        public static final int common_signin_button_text_long = 2131296291;
        public static final int create_calendar_message = 2131296292;
        public static final int create_calendar_title = 2131296293;
        public static final int decline = 2131296294;
        public static final int keyChain = 2131296296;
        public static final int place_autocomplete_clear_button = 2131296298;
        public static final int place_autocomplete_search_hint = 2131296299;
        public static final int requestCrashReportTitle = 2131296300;
        public static final int store_picture_message = 2131296301;
        public static final int store_picture_title = 2131296302;
        public static final int wallet_buy_button_place_holder = 2131296303;
    }

    public static final class style {
        private style() {}

        public static final int Theme_AppInvite_Preview = 2131361794;
        public static final int Theme_AppInvite_Preview_Base = 2131361795;
        public static final int Theme_IAPTheme = 2131361796;
        public static final int WalletFragmentDefaultButtonTextAppearance = 2131361797;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131361798;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131361799;
        public static final int WalletFragmentDefaultStyle = 2131361800;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] CustomWalletTheme = {
            0x7f010028
        };
        public static final int CustomWalletTheme_windowTransitionStyle = 0;
        public static final int[] LoadingImageView = {
            0x7f01000f, 0x7f010014, 0x7f010015
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] MapAttrs = {
            0x7f010003, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f010016, 0x7f010017,
            0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
            0x7f010027, 0x7f010029
        };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 7;
        public static final int MapAttrs_uiCompass = 8;
        public static final int MapAttrs_uiMapToolbar = 9;
        public static final int MapAttrs_uiRotateGestures = 10;
        public static final int MapAttrs_uiScrollGestures = 11;
        public static final int MapAttrs_uiTiltGestures = 12;
        public static final int MapAttrs_uiZoomControls = 13;
        public static final int MapAttrs_uiZoomGestures = 14;
        public static final int MapAttrs_useViewLifecycle = 15;
        public static final int MapAttrs_zOrderOnTop = 16;
        public static final int[] SignInButton = {
            0x7f010005, 0x7f010010, 0x7f01001f
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] WalletFragmentOptions = {
            0x7f010004, 0x7f010011, 0x7f010012, 0x7f010013
        };
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 2;
        public static final int WalletFragmentOptions_fragmentStyle = 3;
        public static final int[] WalletFragmentStyle = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
            0x7f01001c, 0x7f01001d, 0x7f01001e
        };
        public static final int WalletFragmentStyle_buyButtonAppearance = 0;
        public static final int WalletFragmentStyle_buyButtonHeight = 1;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 3;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 4;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 10;
    }
}
