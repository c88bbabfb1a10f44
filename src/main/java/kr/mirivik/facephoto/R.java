package kr.mirivik.facephoto;

public final class R {
    private R() {
    }

    public static final class color {
        public static int popup_action_text = 0x7f05004e;
        public static int popup_primary_text = 0x7f05004f;

        private color() {
        }
    }

    public static final class drawable {
        public static int face_editor = 0x7f07006a;
        public static int net_back = 0x7f07006d;
        public static int net_close = 0x7f07006e;
        public static int net_grid = 0x7f07006f;
        public static int net_list = 0x7f070070;
        public static int net_menu = 0x7f070071;
        public static int net_place_folder = 0x7f070072;
        public static int net_search = 0x7f070073;
        public static int popup_action_surface = 0x7f070080;
        public static int popup_button_inset = 0x7f070081;
        public static int popup_list_surface = 0x7f070082;
        public static int popup_menu_panel = 0x7f070083;
        public static int popup_primary_inset = 0x7f070084;
        public static int popup_primary_surface = 0x7f070085;
        public static int popup_row_divider = 0x7f070086;
        public static int popup_row_feedback = 0x7f070087;
        public static int popup_window_panel = 0x7f070088;

        private drawable() {
        }
    }

    public static final class style {
        public static int BeautyAlertTheme = 0x7f0d00a1;
        public static int BeautyDialogAction = 0x7f0d00a2;
        public static int BeautyDialogList = 0x7f0d00a3;
        public static int BeautyDialogPrimary = 0x7f0d00a4;
        public static int BeautyPopupMenu = 0x7f0d00a5;
        public static int BeautyPopupMenuItem = 0x7f0d00a6;
        public static int BeautyPopupMenuText = 0x7f0d00a7;
        public static int BeautyTheme = 0x7f0d00a8;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security = 0x7f0f0000;
        public static int playback_report_paths = 0x7f0f0001;
        public static int update_paths = 0x7f0f0002;

        private xml() {
        }
    }
}
