package com.telrenex.firetv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int connect_text = 0x7f010000;
        public static int danger = 0x7f010001;
        public static int field = 0x7f010002;
        public static int forest = 0x7f010003;
        public static int ink = 0x7f010004;
        public static int load_busy = 0x7f010005;
        public static int load_inactive = 0x7f010006;
        public static int load_low = 0x7f010007;
        public static int load_medium = 0x7f010008;
        public static int mint = 0x7f010009;
        public static int mint_muted = 0x7f01000a;
        public static int node_item_text = 0x7f01000b;
        public static int paper = 0x7f01000c;
        public static int pea = 0x7f01000d;
        public static int primary_button_text = 0x7f01000e;
        public static int warm = 0x7f01000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_main = 0x7f020000;
        public static int connect_button = 0x7f020001;
        public static int connection_card = 0x7f020002;
        public static int error_banner = 0x7f020003;
        public static int field_background = 0x7f020004;
        public static int load_bar_busy = 0x7f020005;
        public static int load_bar_inactive = 0x7f020006;
        public static int load_bar_low = 0x7f020007;
        public static int load_bar_medium = 0x7f020008;
        public static int node_item_background = 0x7f020009;
        public static int primary_button = 0x7f02000a;
        public static int secondary_button = 0x7f02000b;
        public static int status_connected = 0x7f02000c;
        public static int status_disconnected = 0x7f02000d;
        public static int status_working = 0x7f02000e;
        public static int tv_banner = 0x7f02000f;
        public static int telrenex_app_icon = 0x7f020010;
        public static int telrenex_mark = 0x7f020011;
    }

    public static final class id {
        private id() {}

        public static int add_button = 0x7f030000;
        public static int connect_button = 0x7f030001;
        public static int connection_detail = 0x7f030002;
        public static int connection_location = 0x7f030003;
        public static int country_flag = 0x7f030004;
        public static int dashboard_panel = 0x7f030005;
        public static int dashboard_title = 0x7f030006;
        public static int device_name_input = 0x7f030007;
        public static int device_panel = 0x7f030008;
        public static int email_input = 0x7f030009;
        public static int error_banner = 0x7f03000a;
        public static int load_bar_one = 0x7f03000b;
        public static int load_bar_three = 0x7f03000c;
        public static int load_bar_two = 0x7f03000d;
        public static int load_label = 0x7f03000e;
        public static int login_button = 0x7f03000f;
        public static int login_panel = 0x7f030010;
        public static int node_list = 0x7f030011;
        public static int node_meta = 0x7f030012;
        public static int node_name = 0x7f030013;
        public static int node_status = 0x7f030014;
        public static int password_input = 0x7f030015;
        public static int progress = 0x7f030016;
        public static int remove_button = 0x7f030017;
        public static int status_indicator = 0x7f030018;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f040000;
        public static int node_item = 0x7f040001;
    }

    public static final class string {
        private string() {}

        public static int add_button = 0x7f050000;
        public static int app_name = 0x7f050001;
        public static int best_available = 0x7f050002;
        public static int best_available_meta = 0x7f050003;
        public static int changing_location = 0x7f050004;
        public static int choose_location = 0x7f050005;
        public static int closing_tunnel = 0x7f050006;
        public static int connect_button = 0x7f050007;
        public static int connection_not_protected = 0x7f050008;
        public static int connection_protected = 0x7f050009;
        public static int connection_wait = 0x7f05000a;
        public static int dashboard_body = 0x7f05000b;
        public static int dashboard_connected = 0x7f05000c;
        public static int dashboard_connected_location = 0x7f05000d;
        public static int dashboard_default = 0x7f05000e;
        public static int dashboard_title = 0x7f05000f;
        public static int device_body = 0x7f050010;
        public static int device_eyebrow = 0x7f050011;
        public static int device_name_hint = 0x7f050012;
        public static int device_title = 0x7f050013;
        public static int disconnect_button = 0x7f050014;
        public static int email_hint = 0x7f050015;
        public static int load_busy = 0x7f050016;
        public static int load_low = 0x7f050017;
        public static int load_medium = 0x7f050018;
        public static int load_offline = 0x7f050019;
        public static int locations_body = 0x7f05001a;
        public static int locations_heading = 0x7f05001b;
        public static int login_body = 0x7f05001c;
        public static int login_button = 0x7f05001d;
        public static int login_eyebrow = 0x7f05001e;
        public static int login_title = 0x7f05001f;
        public static int logo_description = 0x7f050020;
        public static int no_location_selected = 0x7f050021;
        public static int no_nodes = 0x7f050022;
        public static int no_nodes_meta = 0x7f050023;
        public static int node_status_preparing = 0x7f050024;
        public static int node_status_ready = 0x7f050025;
        public static int password_hint = 0x7f050026;
        public static int please_wait = 0x7f050027;
        public static int preparing_button = 0x7f050028;
        public static int quick_connect = 0x7f050029;
        public static int remove_button = 0x7f05002a;
        public static int securing_connection = 0x7f05002b;
        public static int sidebar_body = 0x7f05002c;
        public static int sidebar_eyebrow = 0x7f05002d;
        public static int state_connected = 0x7f05002e;
        public static int state_connecting = 0x7f05002f;
        public static int state_disconnecting = 0x7f050030;
        public static int state_not_connected = 0x7f050031;
        public static int state_switching = 0x7f050032;
        public static int status_preparing = 0x7f050033;
        public static int status_ready = 0x7f050034;
        public static int switching_safely = 0x7f050035;
        public static int turning_vpn_off = 0x7f050036;
        public static int vpn_is_off = 0x7f050037;
        public static int you_are_protected = 0x7f050038;
    }

    public static final class style {
        private style() {}

        public static int Button_TelreNex_Primary = 0x7f060000;
        public static int Button_TelreNex_Secondary = 0x7f060001;
        public static int Field_TelreNex = 0x7f060002;
        public static int Text_TelreNex_Body = 0x7f060003;
        public static int Text_TelreNex_Display = 0x7f060004;
        public static int Text_TelreNex_Eyebrow = 0x7f060005;
        public static int Theme_TelreNex = 0x7f060006;
    }

}
