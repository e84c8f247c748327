package com.valdetra.drawpad;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int chrome = 0x7f050030;
        public static int chromeDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f050062;
        public static int onChrome = 0x7f0502f3;
        public static int onChromeDim = 0x7f0502f4;

        private color() {
        }
    }

    public static final class drawable {
        public static int bar_bg = 0x7f070079;
        public static int ic_drawpad_fg = 0x7f070090;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnBrush = 0x7f080058;
        public static int btnClear = 0x7f080059;
        public static int btnEraser = 0x7f08005a;
        public static int btnFit = 0x7f08005b;
        public static int btnImage = 0x7f08005c;
        public static int btnMove = 0x7f08005d;
        public static int btnRedo = 0x7f08005e;
        public static int btnReset = 0x7f08005f;
        public static int btnSave = 0x7f080060;
        public static int btnScreen = 0x7f080061;
        public static int btnText = 0x7f080062;
        public static int btnUndo = 0x7f080063;
        public static int btnZoomIn = 0x7f080064;
        public static int btnZoomOut = 0x7f080065;
        public static int colorRow = 0x7f080078;
        public static int drawView = 0x7f08009e;
        public static int obBorder = 0x7f08012e;
        public static int obBubble = 0x7f08012f;
        public static int obClear = 0x7f080130;
        public static int obClose = 0x7f080131;
        public static int obColor = 0x7f080132;
        public static int obEraser = 0x7f080133;
        public static int obImage = 0x7f080134;
        public static int obMode = 0x7f080135;
        public static int obPanel = 0x7f080136;
        public static int obScroll = 0x7f080137;
        public static int obSelect = 0x7f080138;
        public static int obSize = 0x7f080139;
        public static int obText = 0x7f08013a;
        public static int obUndo = 0x7f08013b;
        public static int sizeBar = 0x7f080186;
        public static int sizeLabel = 0x7f080187;
        public static int zoomLabel = 0x7f0801e5;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int overlay_bar = 0x7f0b0068;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int acc_desc = 0x7f0f001b;
        public static int acc_go = 0x7f0f001c;
        public static int acc_label = 0x7f0f001d;
        public static int acc_msg = 0x7f0f001e;
        public static int acc_skip = 0x7f0f001f;
        public static int acc_title = 0x7f0f0020;
        public static int add_image = 0x7f0f0021;
        public static int add_text = 0x7f0f0022;
        public static int app_name = 0x7f0f0024;
        public static int brush = 0x7f0f002c;
        public static int cancel = 0x7f0f0034;
        public static int clear = 0x7f0f0038;
        public static int clear_msg = 0x7f0f0039;
        public static int clear_title = 0x7f0f003b;
        public static int clear_yes = 0x7f0f003c;
        public static int eraser = 0x7f0f003d;
        public static int fit = 0x7f0f0043;
        public static int image_failed = 0x7f0f0046;
        public static int move_tool = 0x7f0f006e;
        public static int need_storage = 0x7f0f00ad;
        public static int nothing_to_save = 0x7f0f00ae;
        public static int ob_border_fmt = 0x7f0f00af;
        public static int ob_channel = 0x7f0f00b0;
        public static int ob_clear = 0x7f0f00b1;
        public static int ob_close = 0x7f0f00b2;
        public static int ob_draw = 0x7f0f00b3;
        public static int ob_eraser = 0x7f0f00b4;
        public static int ob_handle = 0x7f0f00b5;
        public static int ob_image = 0x7f0f00b6;
        public static int ob_move = 0x7f0f00b7;
        public static int ob_note_text = 0x7f0f00b8;
        public static int ob_note_title = 0x7f0f00b9;
        public static int ob_pass = 0x7f0f00ba;
        public static int ob_stop = 0x7f0f00bb;
        public static int ob_text = 0x7f0f00bc;
        public static int ob_undo = 0x7f0f00bd;
        public static int overlay_perm_go = 0x7f0f00be;
        public static int overlay_perm_msg = 0x7f0f00bf;
        public static int overlay_perm_title = 0x7f0f00c0;
        public static int overlay_started = 0x7f0f00c1;
        public static int placed_hint = 0x7f0f00c7;
        public static int redo = 0x7f0f00c8;
        public static int reset = 0x7f0f00c9;
        public static int save = 0x7f0f00ca;
        public static int save_failed = 0x7f0f00cb;
        public static int saved_fmt = 0x7f0f00cc;
        public static int screen_off = 0x7f0f00cd;
        public static int screen_on = 0x7f0f00ce;
        public static int size = 0x7f0f00d5;
        public static int size_fmt = 0x7f0f00d6;
        public static int text_add = 0x7f0f00d8;
        public static int text_hint = 0x7f0f00d9;
        public static int text_title = 0x7f0f00da;
        public static int undo = 0x7f0f00db;
        public static int zoom_fmt = 0x7f0f00dc;
        public static int zoom_in = 0x7f0f00dd;
        public static int zoom_in_desc = 0x7f0f00de;
        public static int zoom_out = 0x7f0f00df;
        public static int zoom_out_desc = 0x7f0f00e0;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DrawPad = 0x7f100227;
        public static int Theme_DrawPad_Transparent = 0x7f100228;
        public static int Tool = 0x7f1002e8;
        public static int Tool_Bar = 0x7f1002e9;
        public static int Tool_Wide = 0x7f1002ea;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;

        private xml() {
        }
    }
}
