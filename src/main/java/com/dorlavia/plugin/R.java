package com.dorlavia.plugin;

public final class R {
    private R() {}

    public static final class attr {
        public static final int cardBackgroundColor = 2130968688;
        public static final int cardCornerRadius = 2130968689;
        public static final int cardElevation = 2130968690;
        public static final int cardMaxElevation = 2130968691;
        public static final int cardPreventCornerOverlap = 2130968692;
        public static final int cardUseCompatPadding = 2130968693;
        public static final int contentPadding = 2130968736;
        public static final int contentPaddingBottom = 2130968737;
        public static final int contentPaddingLeft = 2130968738;
        public static final int contentPaddingRight = 2130968739;
        public static final int contentPaddingTop = 2130968740;

        private attr() {}
    }

    public static final class color {
        public static final int black = 2131099710;
        public static final int cardview_dark_background = 2131099723;
        public static final int cardview_light_background = 2131099724;
        public static final int cardview_shadow_end_color = 2131099725;
        public static final int cardview_shadow_start_color = 2131099726;
        public static final int dorlavia_webview_title = 2131099780;
        public static final int purple_200 = 2131099789;
        public static final int purple_500 = 2131099790;
        public static final int purple_700 = 2131099791;
        public static final int teal_200 = 2131099805;
        public static final int teal_700 = 2131099806;
        public static final int white = 2131099809;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165307;
        public static final int cardview_default_elevation = 2131165308;
        public static final int cardview_default_radius = 2131165309;

        private dimen() {}
    }

    public static final class drawable {
        public static final int close_white = 2131230955;
        public static final int img_dorlavia_close = 2131231000;
        public static final int img_dorlavia_logo = 2131231001;

        private drawable() {}
    }

    public static final class id {
        public static final int dorlavia_button_frame = 2131362051;
        public static final int dorlavia_container = 2131362052;
        public static final int dorlavia_frame = 2131362053;
        public static final int dorlavia_webview = 2131362054;
        public static final int dorlavia_webview_btn_close = 2131362055;
        public static final int dorlavia_webview_frame = 2131362056;
        public static final int dorlavia_webview_progressbar = 2131362057;

        private id() {}
    }

    public static final class layout {
        public static final int dorlavia_webview = 2131558489;

        private layout() {}
    }

    public static final class style {
        public static final int CardView = 2131951812;
        public static final int CardView_Dark = 2131951813;
        public static final int CardView_Light = 2131951814;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130968688, 2130968689, 2130968690, 2130968691,
                2130968692, 2130968693, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {}
    }
}
