package com.cyribex;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_background = 2131034141;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_visibility_24 = 2131165277;
        public static int icash_logo = 2131165278;

        private drawable() {
        }
    }

    public static final class font {
        public static int fira_sans_bold = 2131230720;
        public static int fira_sans_medium = 2131230721;
        public static int fira_sans_regular = 2131230722;
        public static int fira_sans_semibold = 2131230723;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int active_printer = 2131623963;
        public static int active_template = 2131623964;
        public static int app_name = 2131623966;
        public static int available_niimbot_printers = 2131623968;
        public static int barcode_custom_hint = 2131623969;
        public static int binding_best_before_date = 2131623970;
        public static int binding_firm_address = 2131623971;
        public static int binding_firm_city = 2131623972;
        public static int binding_firm_eik = 2131623973;
        public static int binding_firm_email = 2131623974;
        public static int binding_firm_founder = 2131623975;
        public static int binding_firm_mobile_phone = 2131623976;
        public static int binding_firm_name = 2131623977;
        public static int binding_firm_phone = 2131623978;
        public static int binding_firm_website = 2131623979;
        public static int binding_last_delivery = 2131623980;
        public static int binding_manufacturer_name = 2131623981;
        public static int binding_measure_unit = 2131623982;
        public static int binding_part_number = 2131623983;
        public static int binding_price_bgn_with_vat = 2131623984;
        public static int binding_price_bgn_without_vat = 2131623985;
        public static int binding_sale_item_average_delivery_price = 2131623986;
        public static int binding_sale_item_barcode = 2131623987;
        public static int binding_sale_item_cash_register_name = 2131623988;
        public static int binding_sale_item_comment = 2131623989;
        public static int binding_sale_item_group = 2131623990;
        public static int binding_sale_item_name = 2131623991;
        public static int binding_sale_item_price_with_vat = 2131623992;
        public static int binding_sale_item_price_without_vat = 2131623993;
        public static int binding_sale_item_tax_group = 2131623994;
        public static int binding_vat_percentage = 2131623995;
        public static int bluetooth_off_message = 2131623996;
        public static int bluetooth_pairing_hint = 2131623997;
        public static int bluetooth_status_label = 2131623998;
        public static int bluetooth_status_off = 2131623999;
        public static int bluetooth_status_on = 2131624000;
        public static int bluetooth_status_pairing = 2131624001;
        public static int bluetooth_status_permission_required = 2131624002;
        public static int bluetooth_status_scanning = 2131624003;
        public static int builder_zoom = 2131624004;
        public static int button_add_all_field_boxes = 2131624400;
        public static int button_add_box = 2131624005;
        public static int button_add_new_template = 2131624006;
        public static int button_add_printer = 2131624007;
        public static int button_back = 2131624008;
        public static int button_back_to_printers = 2131624009;
        public static int button_back_to_sale_items = 2131624010;
        public static int button_cancel = 2131624011;
        public static int button_clear_saved = 2131624012;
        public static int button_connect = 2131624013;
        public static int button_delete = 2131624014;
        public static int button_deselect = 2131624015;
        public static int button_deselect_all = 2131624016;
        public static int button_edit = 2131624017;
        public static int button_hide = 2131624018;
        public static int button_next = 2131624019;
        public static int button_next_designer = 2131624020;
        public static int button_pair_and_use = 2131624021;
        public static int button_preview = 2131624022;
        public static int button_previous = 2131624023;
        public static int button_print_selected = 2131624024;
        public static int button_refresh_templates = 2131624025;
        public static int button_remove = 2131624026;
        public static int button_remove_box = 2131624027;
        public static int button_save_printer = 2131624028;
        public static int button_save_template = 2131624029;
        public static int button_scan_nearby = 2131624030;
        public static int button_search = 2131624031;
        public static int button_select_all = 2131624032;
        public static int button_turn_bluetooth_on = 2131624033;
        public static int button_use = 2131624034;
        public static int button_use_usb_printer = 2131624035;
        public static int connected_session_summary = 2131624045;
        public static int connection_bluetooth = 2131624046;
        public static int connection_usb = 2131624047;
        public static int content_desc_label_preview = 2131624048;
        public static int content_desc_template_preview = 2131624049;
        public static int demo_comment = 2131624052;
        public static int demo_group_name = 2131624053;
        public static int demo_item_type = 2131624054;
        public static int demo_product_name = 2131624055;
        public static int demo_register_name = 2131624056;
        public static int demo_status_active = 2131624057;
        public static int demo_store_label = 2131624058;
        public static int dropdown_align = 2131624059;
        public static int dropdown_barcode_type = 2131624060;
        public static int dropdown_binding = 2131624061;
        public static int dropdown_element_type = 2131624401;
        public static int dropdown_font_size = 2131624062;
        public static int dropdown_sort_by = 2131624402;
        public static int dropdown_static_text_position = 2131624064;
        public static int element_barcode_suffix = 2131624065;
        public static int element_unbound = 2131624066;
        public static int empty_delivery_operations = 2131624067;
        public static int empty_sales_operations = 2131624068;
        public static int empty_saved_printers = 2131624069;
        public static int empty_templates = 2131624070;
        public static int hint_choose_delivery_operation = 2131624071;
        public static int hint_choose_sale_operation = 2131624072;
        public static int hint_search_sale_items = 2131624073;
        public static int icash_login_hint = 2131624074;
        public static int label_api_key = 2131624077;
        public static int label_bold = 2131624078;
        public static int label_density = 2131624079;
        public static int label_dpi = 2131624080;
        public static int label_element_height = 2131624403;
        public static int label_element_width = 2131624404;
        public static int label_element_x = 2131624405;
        public static int label_element_y = 2131624406;
        public static int label_label_height_mm = 2131624081;
        public static int label_label_width_mm = 2131624082;
        public static int label_loaded_page = 2131624083;
        public static int label_mac_address = 2131624084;
        public static int label_operation_page = 2131624085;
        public static int label_operation_page_total = 2131624086;
        public static int label_order_asc = 2131624087;
        public static int label_order_desc = 2131624088;
        public static int label_print_progress = 2131624089;
        public static int label_printer_name = 2131624090;
        public static int label_search_sale_item_name = 2131624091;
        public static int label_search_sale_items = 2131624092;
        public static int label_secret_key = 2131624093;
        public static int label_selected_count = 2131624094;
        public static int label_showing_operation_items = 2131624095;
        public static int label_showing_results = 2131624096;
        public static int label_static_text = 2131624097;
        public static int label_template_name = 2131624098;
        public static int label_user_id = 2131624099;
        public static int label_visible = 2131624100;
        public static int label_warehouse_id = 2131624101;
        public static int language_bulgarian = 2131624102;
        public static int language_english = 2131624103;
        public static int language_label = 2131624104;
        public static int loading_delivery_operations = 2131624105;
        public static int loading_sales_operations = 2131624106;
        public static int locked_add_test_printer = 2131624107;
        public static int locked_complete_icash_validation = 2131624108;
        public static int locked_create_template = 2131624109;
        public static int pairing_niimbot = 2131624169;
        public static int preview_item_title = 2131624170;
        public static int preview_unavailable = 2131624171;
        public static int printer_auto_detect_info = 2131624172;
        public static int printer_details_summary = 2131624173;
        public static int sale_item_line_format = 2131624176;
        public static int scanning_nearby_niimbot = 2131624177;
        public static int selected_box_coordinates = 2131624180;
        public static int setup_navigation = 2131624181;
        public static int stage_add_niimbot_printer = 2131624183;
        public static int stage_connect_icash = 2131624184;
        public static int stage_create_label_template = 2131624185;
        public static int stage_load_from_deliveries = 2131624186;
        public static int stage_load_from_sales = 2131624187;
        public static int stage_locked_suffix = 2131624188;
        public static int stage_sale_items = 2131624189;
        public static int table_header_contragent = 2131624196;
        public static int table_header_date = 2131624197;
        public static int table_header_use = 2131624198;
        public static int template_boxes_count = 2131624199;
        public static int template_code_label = 2131624200;
        public static int template_dimensions_summary = 2131624201;
        public static int template_drag_hint = 2131624202;
        public static int template_size_format = 2131624204;
        public static int template_size_sync_hint = 2131624205;
        public static int template_step_1_hint = 2131624206;
        public static int template_step_2_hint = 2131624207;
        public static int templates_tap_row_hint = 2131624208;
        public static int title_add_element_box = 2131624209;
        public static int title_saved_printers = 2131624210;
        public static int title_selected_box = 2131624211;
        public static int title_template_designer = 2131624212;
        public static int title_template_details = 2131624213;
        public static int title_templates = 2131624214;
        public static int usb_printer_hint = 2131624217;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CyriBex = 2131689743;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2131820544;

        private xml() {
        }
    }
}
