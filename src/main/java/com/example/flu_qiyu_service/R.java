package com.example.flu_qiyu_service;

public final class R {

    /* ───── drawable ───── */
    public static final class drawable {
        public static int custom_dialog_background       = 0x7f07009d;
        public static int custom_layout_background       = 0x7f07009e;

        private drawable() { /* no instances */ }
    }

    /* ───── id ───── */
    public static final class id  {
        public static int negativeButton               = 0x7f0801be;
        public static int positiveButton         = 0x7f08020c;
        public static int tv_content       = 0x7f0802b3;

        private id () { /* no instances */ }
    }

    /* ───── layout ───── */
    public static final class layout  {
        public static int custom_dialog_layout = 0x7f0b0029;

        private layout () { /* no instances */ }
    }

    /* ───── style ───── */
    public static final class style  {
        public static int CustomAlertDialogStyle       = 0x7f120129;
        public static int CustomNegativeButtonStyle          = 0x7f12012a;
        public static int CustomPositiveButtonStyle = 0x7f12012b;

        private style () { /* no instances */ }
    }
}
