package com.valrono.jsx.resources;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int colorAccent = 0x7f050000;
        public static final int colorPrimary = 0x7f050001;
        public static final int colorPrimaryDark = 0x7f050002;
        public static final int normal_btn = 0x7f050003;
        public static final int press_btn = 0x7f050004;
    }
    public static final class drawable {
        public static final int normal_btn = 0x7f020000;
        public static final int press_btn = 0x7f020001;
        public static final int selector_btn = 0x7f020002;
    }
    public static final class id {
        public static final int exit_btn = 0x7f080000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }
    public static final class mipmap {
        public static final int app_icon = 0x7f030000;
        public static final int app_icon_round = 0x7f030001;
        public static final int ic_launcher = 0x7f030002;
    }
    public static final class string {
        public static final int ad = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int closeAd = 0x7f060002;
        public static final int close_ad = 0x7f060003;
        public static final int coin_trade_report = 0x7f060004;
        public static final int confirm_order = 0x7f060005;
        public static final int event_report = 0x7f060006;
        public static final int exit = 0x7f060007;
        public static final int game_view_content_description = 0x7f060013;
        public static final int login = 0x7f060008;
        public static final int logout = 0x7f060009;
        public static final int pay = 0x7f06000a;
        public static final int prepay = 0x7f06000b;
        public static final int prop_trade_report = 0x7f06000c;
        public static final int query_order = 0x7f06000d;
        public static final int query_order_list = 0x7f06000e;
        public static final int role_info = 0x7f06000f;
        public static final int show_ad = 0x7f060010;
        public static final int switchLogin = 0x7f060011;
        public static final int title = 0x7f060012;
    }
    public static final class style {
        public static final int BaseUnityTheme = 0x7f070003;
        public static final int UnityThemeSelector = 0x7f070002;
        public static final int UnityThemeSelector_Translucent = 0x7f070004;
        public static final int common_button = 0x7f070000;
        public static final int container = 0x7f070001;
    }
}
