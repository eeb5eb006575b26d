package com.ralriro.brisarel_desktop_widget;

public final class R {

    public static final class mipmap {
        public static int bg = 2131623936;
        public static int cgm = 2131623937;
        public static int disconnect = 2131623938;
        public static int glu_arrow_b = 2131623939;
        public static int glu_arrow_bb = 2131623940;
        public static int glu_arrow_br = 2131623941;
        public static int glu_arrow_r = 2131623942;
        public static int glu_arrow_t = 2131623943;
        public static int glu_arrow_tr = 2131623944;
        public static int glu_arrow_tt = 2131623945;
        public static int glu_null = 2131623946;
        public static int glu_r = 2131623947;
        public static int max = 2131623949;
        public static int max_bg = 2131623950;
        public static int middle = 2131623951;
        public static int mini = 2131623952;
        public static int mini_bg = 2131623953;
        public static int time = 2131623954;
        public static int top_logo = 2131623955;

        private mipmap() { /* cannot be instantiated */ }

    }

    public static final class id {

        public static int app_widget_host_view = 2131230815;
        public static int fl_max = 2131230967;
        public static int fl_middle = 2131230968;
        public static int fl_mini = 2131230969;
        public static int iv_app = 2131231016;
        public static int iv_figure = 2131231021;
        public static int iv_state = 2131231024;
        public static int ll_disconnect = 2131231046;
        public static int ll_init = 2131231048;
        public static int ll_normal = 2131231054;
        public static int ll_not_worn = 2131231055;
        public static int tv_app_name = 2131231408;
        public static int tv_button = 2131231409;
        public static int tv_dis_app_name = 2131231412;
        public static int tv_dis_button = 2131231413;
        public static int tv_init_ampm = 2131231418;
        public static int tv_init_time = 2131231419;
        public static int tv_not_worn_app_name = 2131231426;
        public static int tv_not_worn_button = 2131231427;
        public static int tv_number = 2131231428;
        public static int tv_unit = 2131231433;
        public static int tv_update_time = 2131231434;

        private id() { /* cannot be instantiated */ }

    }

    public static final class layout {
        public static int fragment_max = 2131427389;
        public static int fragment_middle = 2131427390;
        public static int fragment_mini = 2131427391;

        private layout() { /* cannot be instantiated */ }

    }

    public static final class xml {
        public static int appwidget = 2132017152;
        public static int appwidget_max = 2132017153;
        public static int appwidget_mini = 2132017154;

        private xml() { /* cannot be instantiated */ }

    }

    public static final class string {
        public static int click_to_wear = 2131820594;
        public static int disconnected = 2131820616;
        public static int initialization_time = 2131820645;
        public static int initing = 2131820646;
        public static int not_worn = 2131820764;
        public static int update_time = 2131820786;
        public static int view_details = 2131820789;

        private string() { /* cannot be instantiated */ }

    }

    public static final class drawable {
        public static int corners = 2131165340;

        private drawable() { /* cannot be instantiated */ }

    }
}
