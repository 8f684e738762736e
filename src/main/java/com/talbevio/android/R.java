package com.talbevio.android;

public final class R {
    private R() {}

    // Layout resources
    public static final class layout {
        public static int activity_login = 2131492894;
        public static int activity_main = 2131492895;
        public static int activity_bindings = 2131492893;
        public static int activity_settings = 2131492896;
        public static int activity_admin_whitelist = 2131492892;
        public static int item_binding = 2131492915;
        public static int item_user_whitelist = 2131492916;

        private layout() {}
    }

    // Color resources
    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034902;
        public static int brand_blue = 2131034146;
        public static int brand_blue_light = 2131034148;
        public static int brand_blue_dark = 2131034147;
        public static int status_active = 2131034892;
        public static int status_inactive = 2131034893;
        public static int overlay_green = 2131034876;
        public static int overlay_blue = 2131034875;
        public static int overlay_red = 2131034877;

        private color() {}
    }

    // String resources
    public static final class string {
        public static int app_name = 2131820574;
        public static int accessibility_service_description = 2131820571;
        public static int accessibility_service_label = 2131820572;

        private string() {}
    }

    // Drawable resources
    public static final class drawable {
        public static int chip_express_bg = 2131165314;
        public static int bg_edit_text = 2131165305;
        public static int ic_nav_dashboard = 2131165359;
        public static int ic_nav_bindings = 2131165358;
        public static int ic_nav_settings = 2131165360;

        private drawable() {}
    }

    // Menu resources
    public static final class menu {
        public static int bottom_nav_menu = 2131623936;

        private menu() {}
    }

    // ID resources
    public static final class id {
        public static int loginButton = 2131296524;
        public static int emailInput = 2131296429;
        public static int passwordInput = 2131296652;
        public static int bottomNav = 2131296352;
        public static int swipeRefresh = 2131296749;
        public static int emailText = 2131296430;
        public static int tagCountText = 2131296751;
        public static int bindingCountText = 2131296348;
        public static int assignBtn = 2131296335;
        public static int connectionStatusText = 2131296379;
        public static int autoHideControlPanelSwitch = 2131296342;
        public static int scanPinSwitch = 2131296691;
        public static int autoCompleteOutboundSwitch = 2131296339;
        public static int saveBtn = 2131296683;
        public static int logoutBtn = 2131296525;
        public static int lanSettingsLayout = 2131296502;
        public static int userRecycler = 2131296810;
        public static int deleteBtn = 2131296398;
        public static int nextBtn = 2131296597;
        public static int scanBtn = 2131296689;
        public static int clearScanBtn = 2131296368;
        public static int scanCountText = 2131296690;
        public static int pageInfo = 2131296646;
        public static int prevBtn = 2131296664;
        public static int scannedTagsText = 2131296693;
        public static int statusText = 2131296742;
        public static int bindingsRecycler = 2131296349;
        public static int searchInput = 2131296700;
        public static int onBtn = 2131296607;
        public static int offBtn = 2131296605;
        public static int lastActionText = 2131296504;
        public static int overlayStatus = 2131296644;
        public static int enableServiceBtn = 2131296435;
        public static int enableOverlayBtn = 2131296434;
        public static int connNone = 2131296377;
        public static int connLan = 2131296376;
        public static int connUsb = 2131296378;
        public static int connectionTypeGroup = 2131296380;
        public static int lanIpInput = 2131296500;
        public static int lanSaveBtn = 2131296501;
        public static int usbConnectBtn = 2131296807;
        public static int enableCustomerScreenSwitch = 2131296432;
        public static int enableDownloadNameSwitch = 2131296433;
        public static int yoyiPlusSwitch = 2131296825;
        public static int sayNoTagSwitch = 2131296687;
        public static int largeTextOverlaySwitch = 2131296503;
        public static int ewappSuccessTimeoutEdit = 2131296440;
        public static int durationSpinner = 2131296421;
        public static int inboundSwitch = 2131296488;
        public static int inboundConfirmBeepSwitch = 2131296484;
        public static int outboundSwitch = 2131296641;
        public static int inboundConfirmDelayEdit = 2131296486;
        public static int outboundConfirmDelayEdit = 2131296629;
        public static int installCaBtn = 2131296491;
        public static int scanRoundsInput = 2131296692;
        public static int versionText = 2131296811;
        public static int userIdText = 2131296809;
        public static int planText = 2131296659;
        public static int tagScanTimeoutEdit = 2131296752;
        public static int cacheRefreshIntervalEdit = 2131296355;
        public static int outboundBeepSwitch = 2131296622;
        public static int outboundConfirmBeepSwitch = 2131296627;
        public static int outboundColorSpinner = 2131296623;
        public static int outboundConfirmColorSpinner = 2131296628;
        public static int inboundConfirmColorSpinner = 2131296485;
        public static int outboundIntervalEdit = 2131296634;
        public static int outboundConfirmIntervalEdit = 2131296630;
        public static int inboundConfirmIntervalEdit = 2131296487;
        public static int outboundSuccessTypeSpinner = 2131296640;
        public static int outboundSuccessSpeakEdit = 2131296638;
        public static int outboundSuccessTimesEdit = 2131296639;
        public static int outboundFailTypeSpinner = 2131296633;
        public static int outboundFailSpeakEdit = 2131296631;
        public static int outboundFailTimesEdit = 2131296632;
        public static int locationSuccessTypeSpinner = 2131296523;
        public static int locationSuccessSpeakEdit = 2131296521;
        public static int locationSuccessTimesEdit = 2131296522;
        public static int lightbarSuccessTypeSpinner = 2131296515;
        public static int lightbarSuccessSpeakEdit = 2131296513;
        public static int lightbarSuccessTimesEdit = 2131296514;
        public static int lightbarFailTypeSpinner = 2131296512;
        public static int lightbarFailSpeakEdit = 2131296510;
        public static int lightbarFailTimesEdit = 2131296511;
        public static int trackingScanTypeSpinner = 2131296793;
        public static int trackingScanSpeakEdit = 2131296791;
        public static int trackingScanTimesEdit = 2131296792;
        public static int sameNameTypeSpinner = 2131296682;
        public static int sameNameSpeakEdit = 2131296680;
        public static int sameNameTimesEdit = 2131296681;
        public static int nav_dashboard = 2131296587;
        public static int nav_bindings = 2131296586;
        public static int nav_settings = 2131296588;
        public static int nav_admin = 2131296585;
        public static int swipeLayout = 2131296748;
        public static int reciteLocationsSwitch = 2131296669;
        public static int detailText = 2131296405;
        public static int tagText = 2131296753;
        public static int foreground = 2131296460;
        public static int downloadNameDaysEdit = 2131296413;
        public static int trackingText = 2131296794;
        public static int expressFilterScroll = 2131296446;
        public static int expressFilterPills = 2131296445;
        public static int expressChip = 2131296444;
        public static int accessibilityStatus = 2131296271;
        public static int stopMonitoringBtn = 2131296744;
        public static int resetStateBtn = 2131296672;
        public static int outboundNoTagTypeSpinner = 2131296637;
        public static int outboundNoTagSpeakEdit = 2131296635;
        public static int outboundNoTagTimesEdit = 2131296636;
        public static int outboundCompleteTypeSpinner = 2131296626;
        public static int outboundCompleteSpeakEdit = 2131296624;
        public static int outboundCompleteTimesEdit = 2131296625;
        public static int autoRevealPhoneSwitch = 2131296343;

        private id() {}
    }

    // Style resources
    public static final class style {
        public static int BeepRow = 2131886367;
        public static int BeepRowLabel = 2131886368;
        public static int BeepSpeakEdit = 2131886369;
        public static int BeepTimesEdit = 2131886370;
        public static int BeepTypeSpinner = 2131886371;
        public static int SettingsCard = 2131886426;
        public static int SettingsRowLabel = 2131886427;
        public static int SettingsSectionLabel = 2131886428;
        public static int SettingsSwitchRow = 2131886429;
        public static int Theme_TalbevioAndroid = 2131886640;

        private style() {}
    }

    // Font resources
    public static final class font {
        public static int fjalla_one = 2131230720;

        private font() {}
    }

    // XML resources
    public static final class xml {
        public static int network_security_config = 2132017154;
        public static int accessibility_service_config = 2132017152;
        public static int file_paths = 2132017153;

        private xml() {}
    }

    // Mipmap resources
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }
}
