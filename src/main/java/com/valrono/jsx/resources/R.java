package com.valrono.jsx.resources;

public final class R {

    public R() {
    }


    public static final class attr {
        public attr() {
        }
        public static final int lebian_color  =  0x7f010000;
    }

    public static final class color {
        public color() {
        }
        public static final int colorAccent  =  0x7f070000;
        public static final int colorPrimary  =  0x7f070001;
        public static final int colorPrimaryDark  =  0x7f070002;
        public static final int normal_btn  =  0x7f070003;
        public static final int press_btn  =  0x7f070004;
    }

    public static final class drawable {
        public drawable() {
        }
        public static final int lebian_download_cancel  =  0x7f020000;
        public static final int lebian_download_pause   =  0x7f020001;
        public static final int lebian_download_resume  =  0x7f020002;
        public static final int normal_btn  =  0x7f020003;
        public static final int press_btn   =  0x7f020004;
        public static final int selector_btn  =  0x7f020005;
        public static final int unity_enter_splash  =  0x7f020006;
        public static final int unity_static_splash  =  0x7f020007;
    }

    public static final class id {
        public  id() {
        }
        public static final int exit_btn    =  0x7f0a0000;
        public static final int lebian_note_image  =  0x7f0a0001;
        public static final int lebian_note_progress_layout =  0x7f0a0002;
        public static final int lebian_note_progress_text =  0x7f0a0003;
        public static final int lebian_note_down_tv =  0x7f0a0004;
        public static final int lebian_note_download_pb = 0x7f0a0005;
        public static final int lebian_note_down_type   = 0x7f0a0006;
        public static final int lebian_note_down_stop   = 0x7f0a0007;
        public static final int lebian_vm_cata_id_account_row_icon       = 0x7f0a0008;
        public static final int lebian_vm_cata_id_account_row_text       = 0x7f0a0009;
        public static final int lebian_vm_noti_id_fullcontent = 0x7f0a000a;
        public static final int lebian_vm_noti_id_origcontent = 0x7f0a000b;
        public static final int lebian_vm_noti_id_button_0   = 0x7f0a000c;
        public static final int lebian_vm_noti_id_button_content_0 = 0x7f0a000f;
        public static final int lebian_vm_noti_id_button_leftpadding_0 = 0x7f0a000e;
        public static final int lebian_vm_noti_id_button_toppading_0   = 0x7f0a000d;
        public static final int lebian_vm_noti_id_button_1   = 0x7f0a0010;
        public static final int lebian_vm_noti_id_button_content_1 = 0x7f0a0013;
        public static final int lebian_vm_noti_id_button_leftpadding_1 = 0x7f0a0012;
        public static final int lebian_vm_noti_id_button_toppading_1   = 0x7f0a0011;
        public static final int lebian_vm_noti_id_button_2   = 0x7f0a0014;
        public static final int lebian_vm_noti_id_button_content_2 = 0x7f0a0017;
        public static final int lebian_vm_noti_id_button_leftpadding_2 = 0x7f0a0016;
        public static final int lebian_vm_noti_id_button_toppading_2   = 0x7f0a0015;
        public static final int lebian_vm_noti_id_button_3   = 0x7f0a0018;
        public static final int lebian_vm_noti_id_button_content_3 = 0x7f0a001b;
        public static final int lebian_vm_noti_id_button_leftpadding_3 = 0x7f0a001a;
        public static final int lebian_vm_noti_id_button_toppading_3   = 0x7f0a0019;
        public static final int lebian_vm_noti_id_button_4   = 0x7f0a001c;
        public static final int lebian_vm_noti_id_button_content_4 = 0x7f0a001f;
        public static final int lebian_vm_noti_id_button_leftpadding_4 = 0x7f0a001e;
        public static final int lebian_vm_noti_id_button_toppading_4   = 0x7f0a001d;
        public static final int lebian_vm_noti_id_button_5   = 0x7f0a0020;
        public static final int lebian_vm_noti_id_button_content_5 = 0x7f0a0023;
        public static final int lebian_vm_noti_id_button_leftpadding_5 = 0x7f0a0022;
        public static final int lebian_vm_noti_id_button_toppading_5   = 0x7f0a0021;
        public static final int lebian_vm_noti_id_button_6   = 0x7f0a0024;
        public static final int lebian_vm_noti_id_button_content_6 = 0x7f0a0027;
        public static final int lebian_vm_noti_id_button_leftpadding_6 = 0x7f0a0026;
        public static final int lebian_vm_noti_id_button_toppading_6   = 0x7f0a0025;
        public static final int lebian_vm_noti_id_button_7   = 0x7f0a0028;
        public static final int lebian_vm_noti_id_button_content_7 = 0x7f0a002b;
        public static final int lebian_vm_noti_id_button_leftpadding_7 = 0x7f0a002a;
        public static final int lebian_vm_noti_id_button_toppading_7   = 0x7f0a0029;
        public static final int lebian_vm_noti_id_button_8   = 0x7f0a002c;
        public static final int lebian_vm_noti_id_button_content_8 = 0x7f0a002f;
        public static final int lebian_vm_noti_id_button_leftpadding_8 = 0x7f0a002e;
        public static final int lebian_vm_noti_id_button_toppading_8   = 0x7f0a002d;
        public static final int lebian_vm_noti_id_button_9   = 0x7f0a0030;
        public static final int lebian_vm_noti_id_button_content_9 = 0x7f0a0033;
        public static final int lebian_vm_noti_id_button_leftpadding_9 = 0x7f0a0032;
        public static final int lebian_vm_noti_id_button_toppading_9   = 0x7f0a0031;
    }

    public static final class layout {
        public layout() {
        }
        public static final int activity_main  = 0x7f040000;
        public static final int activity_unicustom  = 0x7f040001;
        public static final int lebian_dl_notification  = 0x7f040002;
        public static final int lebian_vm_cata_choose_account_row = 0x7f040003;
        public static final int lebian_vm_cata_choose_account_type = 0x7f040004;
        public static final int lebian_vm_noti_layout_contentview = 0x7f040005;
    }

    public static final class mipmap {
        public mipmap() {
        }
        public static final int app_icon     = 0x7f030000;
        public static final int app_icon_round  = 0x7f030001;
        public static final int ic_launcher    = 0x7f030002;
    }

    public static final class raw {
        public raw() {
        }
        public static final int lebian_keep        = 0x7f060000;
        public static final int lebian_releaseid   = 0x7f060001;
    }

    public static final class string {
        public string() {
        }
        public static final int ad = 0x7f080000;
        public static final int app_name = 0x7f080001;
        public static final int closeAd = 0x7f080002;
        public static final int close_ad = 0x7f080003;
        public static final int coin_trade_report   = 0x7f080004;
        public static final int confirm_order   = 0x7f080005;
        public static final int event_report    = 0x7f080006;
        public static final int exit            = 0x7f080007;
        public static final int game_view_content_description   = 0x7f080013;
        public static final int login           = 0x7f080008;
        public static final int logout          = 0x7f080009;
        public static final int pay             = 0x7f08000a;
        public static final int prepay          = 0x7f08000b;
        public static final int prop_trade_report   = 0x7f08000c;
        public static final int query_order     = 0x7f08000d;
        public static final int query_order_list = 0x7f08000e;
        public static final int role_info       = 0x7f08000f;
        public static final int show_ad         = 0x7f080010;
        public static final int switchLogin     = 0x7f080011;
        public static final int title           = 0x7f080012;
    }

    public static final class style {
        public style() {
        }

        public static final int BaseUnityTheme = 0x7f09000c;
        public static final int LebianMainAppTheme = 0x7f090002;
        public static final int LebianNextChapterTheme = 0x7f090003;
        public static final int LebianNoActionBarFullscreenTheme = 0x7f090004;
        public static final int LebianNoActionBarNoAnimation = 0x7f090005;
        public static final int LebianPromptTheme  = 0x7f090006;
        public static final int LebianTranslucentNoActionBarFullscreenTheme = 0x7f090007;
        public static final int LebianTranslucentNoActionBarNoAnimationTheme = 0x7f090008;
        public static final int LebianTranslucentNoActionBarTheme = 0x7f090009;
        public static final int UnityThemeSelector = 0x7f09000b;
        public static final int UnityThemeSelector_Translucent = 0x7f09000d;
        public static final int common_button      = 0x7f090000;
        public static final int container         = 0x7f090001;
        public static final int lebian_note_down_tv = 0x7f09000a;
    }

    public static final class xml {
        public xml() {
        }
        public static final int lebian_network_security_config   = 0x7f050000;
        public static final int provider_paths         = 0x7f050001;
    }

    public static final class styleable {
        public styleable() {
        }
        public static final int[] lebian_loadingView = {
                0x7f010000
        };
        public static final int lebian_loadingView_lebian_color = 0;
    }
}
