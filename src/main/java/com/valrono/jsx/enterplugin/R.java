package com.valrono.jsx.enterplugin;

public final class R {
    public R() {
    }

    public static final class attr {
        public static final int lebian_color = 2130771968;

        public attr() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131165184;
        public static final int colorPrimary = 2131165185;
        public static final int colorPrimaryDark = 2131165186;
        public static final int normal_btn = 2131165187;
        public static final int press_btn = 2131165188;

        public color() {
        }
    }

    public static final class drawable {
        public static final int lebian_download_cancel = 2130837504;
        public static final int lebian_download_pause = 2130837505;
        public static final int lebian_download_resume = 2130837506;
        public static final int normal_btn = 2130837507;
        public static final int press_btn = 2130837508;
        public static final int selector_btn = 2130837509;
        public static final int unity_enter_splash = 2130837510;
        public static final int unity_static_splash = 2130837511;

        public drawable() {
        }
    }

    public static final class id {
        public static final int exit_btn = 2131361792;
        public static final int lebian_note_down_stop = 2131361799;
        public static final int lebian_note_down_tv = 2131361796;
        public static final int lebian_note_down_type = 2131361798;
        public static final int lebian_note_download_pb = 2131361797;
        public static final int lebian_note_image = 2131361793;
        public static final int lebian_note_progress_layout = 2131361794;
        public static final int lebian_note_progress_text = 2131361795;
        public static final int lebian_vm_cata_id_account_row_icon = 2131361800;
        public static final int lebian_vm_cata_id_account_row_text = 2131361801;
        public static final int lebian_vm_noti_id_button_0 = 2131361804;
        public static final int lebian_vm_noti_id_button_1 = 2131361808;
        public static final int lebian_vm_noti_id_button_2 = 2131361812;
        public static final int lebian_vm_noti_id_button_3 = 2131361816;
        public static final int lebian_vm_noti_id_button_4 = 2131361820;
        public static final int lebian_vm_noti_id_button_5 = 2131361824;
        public static final int lebian_vm_noti_id_button_6 = 2131361828;
        public static final int lebian_vm_noti_id_button_7 = 2131361832;
        public static final int lebian_vm_noti_id_button_8 = 2131361836;
        public static final int lebian_vm_noti_id_button_9 = 2131361840;
        public static final int lebian_vm_noti_id_button_content_0 = 2131361807;
        public static final int lebian_vm_noti_id_button_content_1 = 2131361811;
        public static final int lebian_vm_noti_id_button_content_2 = 2131361815;
        public static final int lebian_vm_noti_id_button_content_3 = 2131361819;
        public static final int lebian_vm_noti_id_button_content_4 = 2131361823;
        public static final int lebian_vm_noti_id_button_content_5 = 2131361827;
        public static final int lebian_vm_noti_id_button_content_6 = 2131361831;
        public static final int lebian_vm_noti_id_button_content_7 = 2131361835;
        public static final int lebian_vm_noti_id_button_content_8 = 2131361839;
        public static final int lebian_vm_noti_id_button_content_9 = 2131361843;
        public static final int lebian_vm_noti_id_button_leftpadding_0 = 2131361806;
        public static final int lebian_vm_noti_id_button_leftpadding_1 = 2131361810;
        public static final int lebian_vm_noti_id_button_leftpadding_2 = 2131361814;
        public static final int lebian_vm_noti_id_button_leftpadding_3 = 2131361818;
        public static final int lebian_vm_noti_id_button_leftpadding_4 = 2131361822;
        public static final int lebian_vm_noti_id_button_leftpadding_5 = 2131361826;
        public static final int lebian_vm_noti_id_button_leftpadding_6 = 2131361830;
        public static final int lebian_vm_noti_id_button_leftpadding_7 = 2131361834;
        public static final int lebian_vm_noti_id_button_leftpadding_8 = 2131361838;
        public static final int lebian_vm_noti_id_button_leftpadding_9 = 2131361842;
        public static final int lebian_vm_noti_id_button_toppading_0 = 2131361805;
        public static final int lebian_vm_noti_id_button_toppading_1 = 2131361809;
        public static final int lebian_vm_noti_id_button_toppading_2 = 2131361813;
        public static final int lebian_vm_noti_id_button_toppading_3 = 2131361817;
        public static final int lebian_vm_noti_id_button_toppading_4 = 2131361821;
        public static final int lebian_vm_noti_id_button_toppading_5 = 2131361825;
        public static final int lebian_vm_noti_id_button_toppading_6 = 2131361829;
        public static final int lebian_vm_noti_id_button_toppading_7 = 2131361833;
        public static final int lebian_vm_noti_id_button_toppading_8 = 2131361837;
        public static final int lebian_vm_noti_id_button_toppading_9 = 2131361841;
        public static final int lebian_vm_noti_id_fullcontent = 2131361802;
        public static final int lebian_vm_noti_id_origcontent = 2131361803;

        public id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int activity_unicustom = 2130968577;
        public static final int lebian_dl_notification = 2130968578;
        public static final int lebian_vm_cata_choose_account_row = 2130968579;
        public static final int lebian_vm_cata_choose_account_type = 2130968580;
        public static final int lebian_vm_noti_layout_contentview = 2130968581;

        public layout() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2130903040;
        public static final int app_icon_round = 2130903041;
        public static final int ic_launcher = 2130903042;

        public mipmap() {
        }
    }

    public static final class raw {
        public static final int lebian_keep = 2131099648;
        public static final int lebian_releaseid = 2131099649;

        public raw() {
        }
    }

    public static final class string {
        public static final int ad = 2131230720;
        public static final int app_name = 2131230721;
        public static final int closeAd = 2131230722;
        public static final int close_ad = 2131230723;
        public static final int coin_trade_report = 2131230724;
        public static final int confirm_order = 2131230725;
        public static final int event_report = 2131230726;
        public static final int exit = 2131230727;
        public static final int game_view_content_description = 2131230739;
        public static final int login = 2131230728;
        public static final int logout = 2131230729;
        public static final int pay = 2131230730;
        public static final int prepay = 2131230731;
        public static final int prop_trade_report = 2131230732;
        public static final int query_order = 2131230733;
        public static final int query_order_list = 2131230734;
        public static final int role_info = 2131230735;
        public static final int show_ad = 2131230736;
        public static final int switchLogin = 2131230737;
        public static final int title = 2131230738;

        public string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131296268;
        public static final int LebianMainAppTheme = 2131296258;
        public static final int LebianNextChapterTheme = 2131296259;
        public static final int LebianNoActionBarFullscreenTheme = 2131296260;
        public static final int LebianNoActionBarNoAnimation = 2131296261;
        public static final int LebianPromptTheme = 2131296262;
        public static final int LebianTranslucentNoActionBarFullscreenTheme = 2131296263;
        public static final int LebianTranslucentNoActionBarNoAnimationTheme = 2131296264;
        public static final int LebianTranslucentNoActionBarTheme = 2131296265;
        public static final int UnityThemeSelector = 2131296267;
        public static final int UnityThemeSelector_Translucent = 2131296269;
        public static final int common_button = 2131296256;
        public static final int container = 2131296257;
        public static final int lebian_note_down_tv = 2131296266;

        public style() {
        }
    }

    public static final class xml {
        public static final int lebian_network_security_config = 2131034112;
        public static final int provider_paths = 2131034113;

        public xml() {
        }
    }

    public static final class styleable {
        public static final int[] lebian_loadingView = new int[]{2130771968};
        public static final int lebian_loadingView_lebian_color = 0;

        public styleable() {
        }
    }
}
