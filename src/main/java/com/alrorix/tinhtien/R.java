package com.alrorix.tinhtien;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 2131034141;

        public static int black = 2131034146;

        public static int border = 2131034147;

        public static int destructive = 2131034215;

        public static int input = 2131034226;

        public static int primary = 2131034880;

        public static int primary_dark = 2131034881;

        public static int primary_light = 2131034884;

        public static int purple_200 = 2131034891;

        public static int purple_500 = 2131034892;

        public static int purple_700 = 2131034893;

        public static int secondary = 2131034896;

        public static int secondary_dark = 2131034897;

        public static int success = 2131034902;

        public static int surface = 2131034903;

        public static int teal_200 = 2131034910;

        public static int teal_700 = 2131034911;

        public static int text_muted = 2131034912;

        public static int text_primary = 2131034913;

        public static int text_secondary = 2131034914;

        public static int warning = 2131034917;

        public static int white = 2131034918;
    }

    public static final class drawable {
        private drawable() {}

        public static int button_primary_ripple = 2131165313;

        public static int edittext_background = 2131165338;

        public static int ic_launcher_background = 2131165351;

        public static int ic_launcher_foreground = 2131165352;

        public static int status_dot_green = 2131165433;

        public static int status_dot_red = 2131165434;

        public static int status_dot_yellow = 2131165435;
    }

    public static final class id {
        private id() {}

        public static int billPrinterLayout = 2131230814;

        public static int btnBack = 2131230826;

        public static int btnBillSettings = 2131230827;

        public static int btnCancel = 2131230828;

        public static int btnClose = 2131230829;

        public static int btnConfirm = 2131230830;

        public static int btnCopyLog = 2131230831;

        public static int btnGoogleSignIn = 2131230832;

        public static int btnKioskSettings = 2131230833;

        public static int btnKitchenSettings = 2131230834;

        public static int btnLabelSettings = 2131230835;

        public static int btnLanguage = 2131230836;

        public static int btnLogin = 2131230837;

        public static int btnLogout = 2131230838;

        public static int btnOpenSettings = 2131230839;

        public static int btnPermissions = 2131230840;

        public static int btnRefresh = 2131230841;

        public static int btnSave = 2131230842;

        public static int btnSaveSettings = 2131230843;

        public static int btnSelectBillBluetooth = 2131230844;

        public static int btnSelectBluetooth = 2131230845;

        public static int btnSelectKioskBluetooth = 2131230846;

        public static int btnSelectKitchenBluetooth = 2131230847;

        public static int btnSelectLabelBluetooth = 2131230848;

        public static int btnTestBillPrint = 2131230849;

        public static int btnTestKioskPrint = 2131230850;

        public static int btnTestKitchenPrint = 2131230851;

        public static int btnTestLabelPrint = 2131230852;

        public static int btnUpdate = 2131230853;

        public static int dialogTitle = 2131230906;

        public static int editBillIP = 2131230929;

        public static int editEmail = 2131230930;

        public static int editIP = 2131230931;

        public static int editKioskIP = 2131230932;

        public static int editKitchenIP = 2131230933;

        public static int editLabelIP = 2131230934;

        public static int editPassword = 2131230935;

        public static int kioskPrinterLayout = 2131230996;

        public static int kitchenPrinterLayout = 2131230997;

        public static int labelPrinterLayout = 2131230998;

        public static int layoutBillBluetooth = 2131231001;

        public static int layoutBillIP = 2131231002;

        public static int layoutBillLAN = 2131231003;

        public static int layoutBluetooth = 2131231004;

        public static int layoutKioskBluetooth = 2131231005;

        public static int layoutKioskIP = 2131231006;

        public static int layoutKioskLAN = 2131231007;

        public static int layoutKitchenBluetooth = 2131231008;

        public static int layoutKitchenIP = 2131231009;

        public static int layoutKitchenLAN = 2131231010;

        public static int layoutLAN = 2131231011;

        public static int layoutLabelBluetooth = 2131231012;

        public static int layoutLabelIP = 2131231013;

        public static int layoutLabelLAN = 2131231014;

        public static int progressBar = 2131231137;

        public static int radioBillBluetooth = 2131231141;

        public static int radioBillConnectionType = 2131231142;

        public static int radioBillLAN = 2131231143;

        public static int radioBluetooth = 2131231144;

        public static int radioConnectionType = 2131231145;

        public static int radioEnglish = 2131231146;

        public static int radioGroupLanguage = 2131231147;

        public static int radioJapanese = 2131231148;

        public static int radioKioskBluetooth = 2131231149;

        public static int radioKioskConnectionType = 2131231150;

        public static int radioKioskLAN = 2131231151;

        public static int radioKitchenBluetooth = 2131231152;

        public static int radioKitchenConnectionType = 2131231153;

        public static int radioKitchenLAN = 2131231154;

        public static int radioLAN = 2131231155;

        public static int radioLabelBluetooth = 2131231156;

        public static int radioLabelConnectionType = 2131231157;

        public static int radioLabelLAN = 2131231158;

        public static int radioVietnamese = 2131231159;

        public static int restaurantListView = 2131231163;

        public static int scrollView = 2131231179;

        public static int switchAutoCut = 2131231232;

        public static int switchAutoOpenCashDrawer = 2131231233;

        public static int switchBillEnabled = 2131231234;

        public static int switchEnabled = 2131231235;

        public static int switchKioskEnabled = 2131231236;

        public static int switchKitchenEnabled = 2131231237;

        public static int switchLabelEnabled = 2131231238;

        public static int switchPrintBeep = 2131231239;

        public static int textBillBluetoothDevice = 2131231256;

        public static int textBillIP = 2131231257;

        public static int textBluetoothDevice = 2131231258;

        public static int textKioskBluetoothDevice = 2131231260;

        public static int textKioskIP = 2131231261;

        public static int textKitchenBluetoothDevice = 2131231262;

        public static int textKitchenIP = 2131231263;

        public static int textLabelBluetoothDevice = 2131231264;

        public static int textLabelIP = 2131231265;

        public static int textLog = 2131231266;

        public static int textPermissionsList = 2131231267;

        public static int textStatusMessage = 2131231271;

        public static int textVersion = 2131231273;

        public static int toolbar = 2131231288;

        public static int tvTitle = 2131231300;

        public static int webView = 2131231315;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;

        public static int activity_main = 2131427357;

        public static int activity_restaurant_selection = 2131427358;

        public static int activity_settings = 2131427359;

        public static int activity_webview = 2131427360;

        public static int dialog_language_selector = 2131427379;

        public static int dialog_permissions = 2131427380;

        public static int dialog_printer_settings = 2131427381;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_background = 2131558401;

        public static int ic_launcher_foreground = 2131558402;

        public static int ic_launcher_monochrome = 2131558403;

        public static int ic_launcher_round = 2131558404;
    }

    public static final class raw {
        private raw() {}

        public static int error = 2131689472;

        public static int order = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 2131755035;

        public static int activity_log = 2131755036;

        public static int app_name = 2131755038;

        public static int app_ready = 2131755039;

        public static int app_running_background = 2131755040;

        public static int app_start_error = 2131755041;

        public static int app_started = 2131755042;

        public static int bill_not_configured = 2131755044;

        public static int bill_printer = 2131755045;

        public static int bluetooth = 2131755046;

        public static int bt_devices_found = 2131755053;

        public static int bt_devices_sent = 2131755054;

        public static int bt_devices_sent_toast = 2131755055;

        public static int bt_found_devices_toast = 2131755056;

        public static int bt_not_selected = 2131755057;

        public static int bt_permission_denied = 2131755058;

        public static int bt_permission_granted = 2131755059;

        public static int bt_permission_ok = 2131755060;

        public static int bt_permission_required = 2131755061;

        public static int bt_prefix = 2131755062;

        public static int bt_scan_error = 2131755063;

        public static int bt_scanning = 2131755064;

        public static int bt_selection_error = 2131755065;

        public static int bt_selection_saved = 2131755066;

        public static int bt_send_error = 2131755067;

        public static int config_error = 2131755097;

        public static int config_loaded = 2131755098;

        public static int config_local = 2131755099;

        public static int config_refreshing = 2131755100;

        public static int config_reload_error = 2131755101;

        public static int config_reloaded = 2131755102;

        public static int connecting = 2131755103;

        public static int connection_some_failed_toast = 2131755104;

        public static int connection_status_fail = 2131755105;

        public static int connection_status_ok = 2131755106;

        public static int connection_success_toast = 2131755107;

        public static int connection_type = 2131755108;

        public static int copy = 2131755109;

        public static int data_parsed = 2131755111;

        public static int default_web_client_id = 2131755112;

        public static int enable_bill = 2131755113;

        public static int enable_kitchen = 2131755114;

        public static int fcm_error = 2131755123;

        public static int fcm_received_job = 2131755125;

        public static int fcm_subscribed = 2131755126;

        public static int firebase_database_url = 2131755127;

        public static int firestore_error = 2131755128;

        public static int firestore_processing = 2131755129;

        public static int firestore_received_job = 2131755130;

        public static int firestore_start_processing = 2131755131;

        public static int gcm_defaultSenderId = 2131755132;

        public static int google_api_key = 2131755133;

        public static int google_app_id = 2131755134;

        public static int google_crash_reporting_api_key = 2131755135;

        public static int google_storage_bucket = 2131755136;

        public static int intent_data_decoded = 2131755139;

        public static int intent_error = 2131755140;

        public static int intent_matched = 2131755141;

        public static int intent_new = 2131755142;

        public static int intent_no_data = 2131755143;

        public static int intent_not_print_job = 2131755144;

        public static int intent_print_type = 2131755145;

        public static int intent_received = 2131755146;

        public static int ip_address = 2131755147;

        public static int ip_not_configured = 2131755148;

        public static int ip_not_set = 2131755149;

        public static int ip_prefix = 2131755150;

        public static int job_added_to_queue_image = 2131755152;

        public static int job_added_to_queue_order = 2131755153;

        public static int job_deleted_on_server = 2131755154;

        public static int job_deleted_server = 2131755155;

        public static int job_error_reported = 2131755156;

        public static int job_error_server = 2131755157;

        public static int job_missing_data = 2131755158;

        public static int job_no_data = 2131755159;

        public static int job_no_new = 2131755160;

        public static int job_render_error = 2131755161;

        public static int job_render_not_implemented = 2131755162;

        public static int job_rendering = 2131755163;

        public static int job_start_print = 2131755164;

        public static int kitchen_not_configured = 2131755165;

        public static int kitchen_printer = 2131755166;

        public static int lan = 2131755167;

        public static int language = 2131755168;

        public static int language_english = 2131755169;

        public static int language_japanese = 2131755170;

        public static int language_vietnamese = 2131755171;

        public static int log_copied = 2131755172;

        public static int log_copied_toast = 2131755173;

        public static int login_multi_restaurant_button = 2131755174;

        public static int login_multi_restaurant_message = 2131755175;

        public static int login_multi_restaurant_title = 2131755176;

        public static int login_super_admin_blocked_message = 2131755177;

        public static int login_super_admin_blocked_title = 2131755178;

        public static int new_job_received = 2131755279;

        public static int new_jobs_received = 2131755280;

        public static int no_lan_config = 2131755281;

        public static int no_new_jobs = 2131755282;

        public static int no_printer_configured = 2131755283;

        public static int no_printer_selected = 2131755284;

        public static int paper_size = 2131755285;

        public static int parse_error = 2131755286;

        public static int parse_json_success = 2131755287;

        public static int parse_success = 2131755288;

        public static int port = 2131755294;

        public static int port_not_configured = 2131755295;

        public static int port_prefix = 2131755296;

        public static int print_auto_cut = 2131755297;

        public static int print_bt_error = 2131755298;

        public static int print_bt_success = 2131755299;

        public static int print_failed = 2131755300;

        public static int print_image_lan = 2131755301;

        public static int print_lan_error = 2131755302;

        public static int print_lan_success = 2131755303;

        public static int print_mode_enabled = 2131755304;

        public static int print_no_ip = 2131755305;

        public static int print_no_lan_config = 2131755306;

        public static int print_result = 2131755307;

        public static int print_starting = 2131755308;

        public static int print_success = 2131755309;

        public static int print_to = 2131755310;

        public static int print_type_success = 2131755311;

        public static int print_via_bluetooth = 2131755312;

        public static int print_via_lan = 2131755313;

        public static int printer_config = 2131755314;

        public static int printer_disabled = 2131755315;

        public static int printer_disabled_for_type = 2131755316;

        public static int printer_service_log = 2131755317;

        public static int processing_error = 2131755318;

        public static int processing_job = 2131755319;

        public static int project_id = 2131755320;

        public static int queue_size = 2131755321;

        public static int realtime_data_received = 2131755322;

        public static int realtime_data_received_preview = 2131755323;

        public static int realtime_empty_data = 2131755324;

        public static int realtime_error = 2131755325;

        public static int realtime_listening = 2131755326;

        public static int realtime_new_job = 2131755327;

        public static int realtime_new_job_detected = 2131755328;

        public static int save_settings = 2131755329;

        public static int select_bluetooth = 2131755334;

        public static int server_call_error = 2131755335;

        public static int server_error = 2131755336;

        public static int service_error = 2131755337;

        public static int service_started = 2131755338;

        public static int settings_saved = 2131755339;

        public static int settings_title = 2131755340;

        public static int start_print_processing = 2131755343;

        public static int start_processing = 2131755344;

        public static int test_bill_bluetooth = 2131755346;

        public static int test_bill_bt = 2131755347;

        public static int test_bill_lan = 2131755348;

        public static int test_connection = 2131755349;

        public static int test_connection_success = 2131755350;

        public static int test_connection_title = 2131755351;

        public static int test_error = 2131755352;

        public static int test_kitchen_bluetooth = 2131755353;

        public static int test_kitchen_bt = 2131755354;

        public static int test_kitchen_lan = 2131755355;

        public static int test_print = 2131755356;

        public static int test_print_bt = 2131755357;

        public static int test_print_error = 2131755358;

        public static int test_print_error_bt = 2131755359;

        public static int test_print_kitchen_bt = 2131755360;

        public static int test_print_result_error = 2131755361;

        public static int test_print_success_bt = 2131755362;

        public static int test_print_success_lan = 2131755363;

        public static int test_printing = 2131755364;

        public static int test_result_fail = 2131755365;

        public static int test_result_ok = 2131755366;

        public static int test_some_failed = 2131755367;

        public static int test_start = 2131755368;

        public static int test_success_msg = 2131755369;

        public static int waiting_for_jobs = 2131755370;
    }

    public static final class style {
        private style() {}

        public static int Theme_AtposTinhTien = 2131821089;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;
    }
}
