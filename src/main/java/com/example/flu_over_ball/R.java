package com.example.flu_over_ball;

public final class R {

    public static final class id {
        public static int iv_arrow = 0x7f080129;
        public static int iv_edge_left = 0x7f08012a;
        public static int iv_edge_right = 0x7f08012b;
        public static int iv_offline = 0x7f08012f;
        public static int ll_right = 0x7f080150;
        public static int tv_glucose = 0x7f0802b9;
        public static int tv_time = 0x7f0802c6;
        public static int tv_unit = 0x7f0802c9;
        private id() { }
    }
    public static final class color {
        public static int primary = 0x7f0502ec;
        public static int primaryCofoe = 0x7f0502ed;
        public static int primaryHigh = 0x7f0502ee;
        public static int primaryLow = 0x7f0502f0;
        public static int primaryVeryHigh = 0x7f0502f3;
        public static int primaryVeryLow = 0x7f0502f4;
        private color() { }
    }


    public static final class layout {
        public static int flu_over_ball = 0x7f0b003a;
        public static int flu_over_edge = 0x7f0b003b;
        private layout() { }
    }

    public static final class drawable {
        public static int close_edge_left = 0x7f070087;
        public static int close_edge_right = 0x7f070088;
        public static int edge_cofoe_bg = 0x7f0700b0;
        public static int edge_high_bg = 0x7f0700b1;
        public static int edge_low_bg = 0x7f0700b2;
        public static int edge_primary_bg = 0x7f0700b3;
        public static int edge_veryhigh_bg = 0x7f0700b4;
        public static int edge_verylow_bg = 0x7f0700b5;
        public static int glu_arrow_b = 0x7f0700b6;
        public static int glu_arrow_br = 0x7f0700b7;
        public static int glu_arrow_db = 0x7f0700b8;
        public static int glu_arrow_dt = 0x7f0700b9;
        public static int glu_arrow_r = 0x7f0700ba;
        public static int glu_arrow_t = 0x7f0700bb;
        public static int glu_arrow_tr = 0x7f0700bc;
        public static int glu_reconnection_opacity = 0x7f0700bd;
        public static int overlayer_primary_bg = 0x7f07013e;
        public static int overlayer_primary_cofoe_bg = 0x7f07013f;

        private drawable() { }
    }
}
