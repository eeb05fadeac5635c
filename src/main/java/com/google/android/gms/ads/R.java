package com.google.android.gms.ads;

public final class R {
    public static final class styleable {
        public static final int[] AdsAttrs = { 2130771999, 2130772000, 2130772001 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 2130772026, 2130772027, 2130772028 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = { 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044 };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;

        public styleable() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131493099;
    }

    public static final class string {
        public final static int accept = 2131099669;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099679;
        public static final int auth_google_play_services_client_google_display_name = 2131099680;
        public static final int common_android_wear_notification_needs_update_text = 2131099707;
        public static final int common_android_wear_update_text = 2131099708;
        public static final int common_android_wear_update_title = 2131099709;
        public static final int common_google_play_services_api_unavailable_text = 2131099710;
        public static final int common_google_play_services_enable_button = 2131099711;
        public static final int common_google_play_services_enable_text = 2131099712;
        public static final int common_google_play_services_enable_title = 2131099713;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099714;
        public static final int common_google_play_services_install_button = 2131099715;
        public static final int common_google_play_services_install_text_phone = 2131099716;
        public static final int common_google_play_services_install_text_tablet = 2131099717;
        public static final int common_google_play_services_install_title = 2131099718;
        public static final int common_google_play_services_invalid_account_text = 2131099719;
        public static final int common_google_play_services_invalid_account_title = 2131099720;
        public static final int common_google_play_services_needs_enabling_title = 2131099721;
        public static final int common_google_play_services_network_error_text = 2131099722;
        public static final int common_google_play_services_network_error_title = 2131099723;
        public static final int common_google_play_services_notification_needs_update_title = 2131099724;
        public static final int common_google_play_services_notification_ticker = 2131099725;
        public static final int common_google_play_services_sign_in_failed_text = 2131099726;
        public static final int common_google_play_services_sign_in_failed_title = 2131099727;
        public static final int common_google_play_services_unknown_issue = 2131099728;
        public static final int common_google_play_services_unsupported_text = 2131099729;
        public static final int common_google_play_services_unsupported_title = 2131099730;
        public static final int common_google_play_services_update_button = 2131099731;
        public static final int common_google_play_services_update_text = 2131099732;
        public static final int common_google_play_services_update_title = 2131099733;
        public static final int common_google_play_services_updating_text = 2131099734;
        public static final int common_google_play_services_updating_title = 2131099735;
        public static final int common_open_on_phone = 2131099736;
        public static final int common_signin_button_text = 2131099737;
        public static final int common_signin_button_text_long = 2131099738;
        public final static int create_calendar_message = 2131099742;
        public final static int create_calendar_title = 2131099743;
        public static final int decline = 2131099747;
        public static final int store_picture_message = 2131099841;
        public static final int store_picture_title = 2131099842;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131034112;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427332;

        public integer() {
        }
    }

    public static final class id {
    	public final static int hybrid =2131361816;
    	public final static int normal=2131361802;
    	public final static int none =2131361806;
    	public final static int satellite =2131361817;
    	public final static int terrain =2131361818;
    	public final static int wrap_content =2131361826;
    	public final static int adjust_width=2131361815;
    	public final static int adjust_height=2131361814;
        public id() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837594;
        public static final int common_ic_googleplayservices = 2130837595;
        public static final int common_signin_btn_icon_dark = 2130837596;
        public static final int common_signin_btn_icon_disabled_dark = 2130837597;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837598;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837599;
        public static final int common_signin_btn_icon_disabled_light = 2130837600;
        public static final int common_signin_btn_icon_focus_dark = 2130837601;
        public static final int common_signin_btn_icon_focus_light = 2130837602;
        public static final int common_signin_btn_icon_light = 2130837603;
        public static final int common_signin_btn_icon_normal_dark = 2130837604;
        public static final int common_signin_btn_icon_normal_light = 2130837605;
        public static final int common_signin_btn_icon_pressed_dark = 2130837606;
        public static final int common_signin_btn_icon_pressed_light = 2130837607;
        public static final int common_signin_btn_text_dark = 2130837608;
        public static final int common_signin_btn_text_disabled_dark = 2130837609;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837610;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837611;
        public static final int common_signin_btn_text_disabled_light = 2130837612;
        public static final int common_signin_btn_text_focus_dark = 2130837613;
        public static final int common_signin_btn_text_focus_light = 2130837614;
        public static final int common_signin_btn_text_light = 2130837615;
        public static final int common_signin_btn_text_normal_dark = 2130837616;
        public static final int common_signin_btn_text_normal_light = 2130837617;
        public static final int common_signin_btn_text_pressed_dark = 2130837618;
        public static final int common_signin_btn_text_pressed_light = 2130837619;
        public static final int ic_plusone_medium_off_client = 2130837652;
        public static final int ic_plusone_small_off_client = 2130837653;
        public static final int ic_plusone_standard_off_client = 2130837654;
        public static final int ic_plusone_tall_off_client = 2130837655;
        public static final int powered_by_google_dark = 2130837698;
        public static final int powered_by_google_light = 2130837699;

        public drawable() {
        }
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131230756;
        public static final int common_signin_btn_dark_text_default = 2131230757;
        public static final int common_signin_btn_dark_text_disabled = 2131230758;
        public static final int common_signin_btn_dark_text_focused = 2131230759;
        public static final int common_signin_btn_dark_text_pressed = 2131230760;
        public static final int common_signin_btn_default_background = 2131230761;
        public static final int common_signin_btn_light_text_default = 2131230762;
        public static final int common_signin_btn_light_text_disabled = 2131230763;
        public static final int common_signin_btn_light_text_focused = 2131230764;
        public static final int common_signin_btn_light_text_pressed = 2131230765;
        public static final int common_signin_btn_text_dark = 2131230821;
        public static final int common_signin_btn_text_light = 2131230822;

        public color() {
        }
    }

    public static final class attr {
        public final static int cameraTargetLat=2130772031;
        public final static int cameraZoom=2130772034;
        public final static int uiCompass=2130772036;
        public final static int mapType=2130772029;
        public final static int cameraTilt=2130772033;
        public final static int cameraBearing=2130772030;
        public final static int imageAspectRatio=2130772027;
        public final static int cameraTargetLng=2130772032;
        
		public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int circleCrop = 2130772028;
        public static final int imageAspectRatioAdjust = 2130772026;
        public static final int liteMode = 2130772035;
        public static final int uiMapToolbar = 2130772044;
        public static final int uiRotateGestures = 2130772037;
        public static final int uiScrollGestures = 2130772038;
        public static final int uiTiltGestures = 2130772039;
        public static final int uiZoomControls = 2130772040;
        public static final int uiZoomGestures = 2130772041;
        public static final int useViewLifecycle = 2130772042;
        public static final int zOrderOnTop = 2130772043;

        public attr() {
        }
    }
}
