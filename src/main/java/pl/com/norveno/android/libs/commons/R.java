package pl.com.norveno.android.libs.commons;

public final class R {
    private R() {}
    
    public static final class array {
        private array() {}
        
        public static int forestinfo_search_operators = 0x7f01000d;
    }
    
    public static final class attr {
        private attr() {}
        
        public static int fixedAlong = 0x7f020001;
        public static int fromListOnly = 0x7f020002;
        public static int initValue = 0x7f020003;
        public static int manualEdit = 0x7f020004;
        public static int maxValue = 0x7f020006;
        public static int minValue = 0x7f020007;
        public static int setDateNow = 0x7f020008;
        public static int setTimeNow = 0x7f020009;
        public static int wrapSelector = 0x7f02000a;
    }
    
    public static final class color {
        private color() {}
        
        public static int flat_button = 0x7f030012;
        public static int flat_button_border = 0x7f030013;
        public static int flat_button_default_background = 0x7f030014;
        public static int flat_button_disabled_background = 0x7f030015;
        public static int flat_button_selected_background = 0x7f030016;
        public static int flat_button_text_color = 0x7f030017;
        public static int list_item_subtitle = 0x7f03001b;
        public static int list_item_title = 0x7f03001c;
        public static int tablegrid_divider = 0x7f030022;
        public static int tablegrid_header_background = 0x7f030023;
        public static int tablegrid_row_background = 0x7f030024;
        public static int tablegrid_summary_background = 0x7f030025;
        public static int tablegrid_text = 0x7f030026;
        public static int tablegrid_title = 0x7f030027;
    }
    
    public static final class dimen {
        private dimen() {}
        
        public static int button_size_drop_down = 0x7f040017;
        public static int button_size_forced_small = 0x7f040018;
        public static int file_picker_dialog_margin = 0x7f040024;
        public static int list_entry_padding = 0x7f040047;
        public static int list_item_subtitle = 0x7f040048;
        public static int list_item_title = 0x7f040049;
        public static int progress_padding = 0x7f04005b;
        public static int table_more_button_height = 0x7f040064;
        public static int table_row_item_height = 0x7f040065;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int attribute_button = 0x7f050002;
        public static int attribute_button_background = 0x7f050003;
        public static int attribute_button_focused = 0x7f050004;
        public static int attribute_button_pressed = 0x7f050005;
        public static int btn_save_with_background = 0x7f05000d;
        public static int clear_drawable = 0x7f050011;
        public static int dict_remove = 0x7f050012;
        public static int file_icon_default = 0x7f050014;
        public static int file_icon_dxf = 0x7f050015;
        public static int file_icon_folder = 0x7f050016;
        public static int file_icon_gml = 0x7f050017;
        public static int file_icon_mlas = 0x7f050018;
        public static int file_icon_osm = 0x7f050019;
        public static int file_icon_shp = 0x7f05001a;
        public static int file_icon_tif = 0x7f05001b;
        public static int file_icon_tmap = 0x7f05001c;
        public static int file_icon_zip = 0x7f05001d;
        public static int flat_button_background = 0x7f05001e;
        public static int flat_button_background_default = 0x7f05001f;
        public static int flat_button_background_disabled = 0x7f050020;
        public static int flat_button_background_selected = 0x7f050021;
        public static int ic_action_bluetooth = 0x7f050033;
        public static int ic_action_collection = 0x7f050034;
        public static int ic_action_expand = 0x7f050035;
        public static int ic_action_previous_item = 0x7f050036;
        public static int ic_action_save_dk = 0x7f050037;
        public static int ic_action_usb = 0x7f050038;
        public static int ic_clear = 0x7f05003a;
        public static int ic_delete_black = 0x7f05003b;
        public static int ic_delete_white = 0x7f05003c;
        public static int ic_menu_selectall_holo_light = 0x7f05003e;
        public static int plus_in_circle = 0x7f05004c;
        public static int seek_thumb_normal = 0x7f05004d;
        public static int seek_thumb_pressed = 0x7f05004e;
        public static int sort_order_icon_down = 0x7f05004f;
        public static int sort_order_icon_up = 0x7f050050;
        public static int tablegrid_cb_off_bkg = 0x7f05005f;
        public static int tablegrid_cb_off_bkg_pressed = 0x7f050060;
        public static int tablegrid_cb_on_bkg = 0x7f050061;
        public static int tablegrid_cb_on_bkg_pressed = 0x7f050062;
        public static int tablegrid_checkbox = 0x7f050063;
        public static int tablegrid_header_background = 0x7f050064;
        public static int tablegrid_row_background = 0x7f050065;
        public static int tablegrid_row_background_pressed = 0x7f050066;
        public static int tablegrid_row_background_selected = 0x7f050067;
        public static int tablegrid_row_background_selector = 0x7f050068;
        public static int tool_button_background = 0x7f05006a;
    }
    
    public static final class id {
        private id() {}
        
        public static int close = 0x7f060041;
        public static int epsg_code = 0x7f060047;
        public static int epsg_input = 0x7f060048;
        public static int epsg_list = 0x7f060049;
        public static int epsg_loading_progress = 0x7f06004a;
        public static int epsg_name = 0x7f06004b;
        public static int file_picker_choosen_file = 0x7f060056;
        public static int file_picker_current_path = 0x7f060057;
        public static int file_picker_dir_up = 0x7f060058;
        public static int file_picker_directory_file_list = 0x7f060059;
        public static int files = 0x7f06005a;
        public static int folder_container = 0x7f060062;
        public static int forestinfo_delete_notes_btn = 0x7f060063;
        public static int forestinfo_delete_notes_btn_select_all = 0x7f060064;
        public static int height = 0x7f060076;
        public static int item_date = 0x7f060091;
        public static int item_file_attrs = 0x7f060092;
        public static int item_icon = 0x7f060093;
        public static int item_name = 0x7f060094;
        public static int item_size = 0x7f060096;
        public static int ivTest = 0x7f060098;
        public static int numberPicker_minus = 0x7f0600aa;
        public static int numberPicker_picked_number = 0x7f0600ab;
        public static int numberPicker_plus = 0x7f0600ac;
        public static int other = 0x7f0600ad;
        public static int parent_folder = 0x7f0600ae;
        public static int parent_folder_container = 0x7f0600af;
        public static int precent = 0x7f0600b0;
        public static int progressBar = 0x7f0600b2;
        public static int progress_info_progressInfoText = 0x7f0600b3;
        public static int rowtext = 0x7f0600b5;
        public static int value = 0x7f0600c5;
        public static int width = 0x7f0600c9;
    }
    
    public static final class integer {
        private integer() {}
        
        public static int default_icon_opacity = 0x7f070000;
        public static int units_type = 0x7f070001;
    }
    
    public static final class layout {
        private layout() {}
        
        public static int autocomplete_dropdown_item = 0x7f080007;
        public static int dialog_dropbox_download = 0x7f08000d;
        public static int dialog_dropbox_file_picker = 0x7f08000e;
        public static int dialog_epsg_picker = 0x7f08000f;
        public static int dialog_epsg_picker_list_item = 0x7f080010;
        public static int dialog_file_picker = 0x7f080011;
        public static int dialog_file_picker_list_row = 0x7f080012;
        public static int dialog_new_file_picker = 0x7f080013;
        public static int gradient_picker_list_item = 0x7f080018;
        public static int gradient_picker_list_item2 = 0x7f080019;
        public static int list_item_file_picker = 0x7f080023;
        public static int number_picker = 0x7f08002a;
        public static int progress_info_dialog = 0x7f08002c;
        public static int tablegrid_cell_divider = 0x7f080033;
        public static int tablegrid_header_cell = 0x7f080034;
        public static int tablegrid_more = 0x7f080035;
        public static int tablegrid_row = 0x7f080036;
        public static int tablegrid_row_cell = 0x7f080037;
        public static int tablegrid_row_cell_checkable = 0x7f080038;
    }
    
    public static final class menu {
        private menu() {}
        
        public static int forestinfo_delete_notes_bar = 0x7f090007;
    }
    
    public static final class string {
        private string() {}
        
        public static int add = 0x7f0a0016;
        public static int address = 0x7f0a0017;
        public static int app_name = 0x7f0a0023;
        public static int area_acres = 0x7f0a005e;
        public static int area_are = 0x7f0a005f;
        public static int area_hectare = 0x7f0a0061;
        public static int area_sq_centimeters = 0x7f0a0062;
        public static int area_sq_feet = 0x7f0a0063;
        public static int area_sq_kilometers = 0x7f0a0064;
        public static int area_sq_meters = 0x7f0a0065;
        public static int area_sq_miles = 0x7f0a0066;
        public static int area_sq_yards = 0x7f0a0067;
        public static int cancel = 0x7f0a0072;
        public static int choose = 0x7f0a0074;
        public static int choose_file_label = 0x7f0a0075;
        public static int choose_folder_label = 0x7f0a0076;
        public static int choose_project_label = 0x7f0a0077;
        public static int close = 0x7f0a0078;
        public static int connect = 0x7f0a007f;
        public static int create = 0x7f0a0086;
        public static int current_epsg_prefix = 0x7f0a0087;
        public static int data = 0x7f0a0088;
        public static int date_format = 0x7f0a008a;
        public static int datetime_12h_format = 0x7f0a008b;
        public static int datetime_24h_format = 0x7f0a008c;
        public static int degree_minute_sign = 0x7f0a008d;
        public static int degree_second_sign = 0x7f0a008e;
        public static int degree_sign = 0x7f0a008f;
        public static int delete_note = 0x7f0a0090;
        public static int dialog_filter_epsg = 0x7f0a0091;
        public static int dialog_pick_epsg = 0x7f0a0092;
        public static int distance_centimeters = 0x7f0a0093;
        public static int distance_feet = 0x7f0a0094;
        public static int distance_kilometers = 0x7f0a0095;
        public static int distance_meters = 0x7f0a0096;
        public static int distance_miles = 0x7f0a0097;
        public static int distance_yards = 0x7f0a0098;
        public static int dropdowninstatnautocomplete_value_not_picked = 0x7f0a0099;
        public static int edit = 0x7f0a009a;
        public static int ellipsis = 0x7f0a009b;
        public static int epsg = 0x7f0a009c;
        public static int export = 0x7f0a00a9;
        public static int file_picker_choosen_file = 0x7f0a00b5;
        public static int file_picker_dialog_title = 0x7f0a00b6;
        public static int file_picker_dir_up = 0x7f0a00b7;
        public static int file_picker_remove_dir = 0x7f0a00b8;
        public static int file_picker_remove_dir_failed = 0x7f0a00b9;
        public static int file_picker_remove_dir_success = 0x7f0a00ba;
        public static int file_picker_remove_file = 0x7f0a00bb;
        public static int file_picker_remove_file_failed = 0x7f0a00bc;
        public static int file_picker_remove_file_success = 0x7f0a00bd;
        public static int forestinfo_menu_select_all = 0x7f0a00bf;
        public static int go_back = 0x7f0a00c1;
        public static int help = 0x7f0a00e6;
        public static int insufficient_permissions = 0x7f0a00e8;
        public static int intent_picker_save_on_device = 0x7f0a00f0;
        public static int intent_picker_save_on_device_failed = 0x7f0a00f1;
        public static int intent_picker_save_on_device_failed_duplicate = 0x7f0a00f2;
        public static int intent_picker_save_on_device_file_picker_title = 0x7f0a00f3;
        public static int intent_picker_save_on_device_success = 0x7f0a00f4;
        public static int layer_already_exists = 0x7f0a00f5;
        public static int layer_name_already_exists = 0x7f0a00f6;
        public static int layer_too_many_rasters_in_directory = 0x7f0a00f7;
        public static int minus = 0x7f0a0106;
        public static int more = 0x7f0a0107;
        public static int multimedia_dir = 0x7f0a0108;
        public static int name = 0x7f0a0109;
        public static int no = 0x7f0a010c;
        public static int number_of_notes_selected = 0x7f0a010d;
        public static int off = 0x7f0a010e;
        public static int ok = 0x7f0a010f;
        public static int on = 0x7f0a0110;
        public static int pick_this_folder = 0x7f0a0113;
        public static int plus = 0x7f0a0114;
        public static int port = 0x7f0a0115;
        public static int position_controlled_alert = 0x7f0a0116;
        public static int position_controlled_posfragment_alert = 0x7f0a0117;
        public static int remove = 0x7f0a012f;
        public static int remove_notes = 0x7f0a0130;
        public static int remove_number_of_notes = 0x7f0a0131;
        public static int save = 0x7f0a0133;
        public static int search = 0x7f0a0136;
        public static int time_12h_format = 0x7f0a0146;
        public static int time_24h_format = 0x7f0a0147;
        public static int turn_on = 0x7f0a0149;
        public static int warning = 0x7f0a014b;
        public static int yes = 0x7f0a014c;
    }
    
    public static final class style {
        private style() {}
        
        public static int FlatButton = 0x7f0b0004;
        public static int TableGrid = 0x7f0b0008;
        public static int TableGridCell = 0x7f0b0009;
        public static int TableGridCellDivider = 0x7f0b000a;
        public static int TableGridCheckboxCell = 0x7f0b000b;
        public static int TableGridHeader = 0x7f0b000c;
        public static int TableGridHeaderCell = 0x7f0b000d;
        public static int TableGridRow = 0x7f0b000e;
        public static int TableGridRowDivider = 0x7f0b000f;
        public static int TableGridSummary = 0x7f0b0010;
    }
    
    public static final class styleable {
        private styleable() {}
        
        public static int DatePicker_setDateNow = 0;
        public static int[] DatePicker = new int[] {
            0x7f020008
        };
        
        public static int NumberPicker_initValue = 0;
        public static int NumberPicker_manualEdit = 1;
        public static int NumberPicker_maxValue = 2;
        public static int NumberPicker_minValue = 3;
        public static int NumberPicker_wrapSelector = 4;
        public static int[] NumberPicker = new int[] {
            0x7f020003,
            0x7f020004,
            0x7f020006,
            0x7f020007,
            0x7f02000a
        };
        
        public static int SearchableDropDownAutoComplete_fromListOnly = 0;
        public static int[] SearchableDropDownAutoComplete = new int[] {
            0x7f020002
        };
        
        public static int SquareImageButton_fixedAlong = 0;
        public static int[] SquareImageButton = new int[] {
            0x7f020001
        };
        
        public static int TimePickerField_setTimeNow = 0;
        public static int[] TimePickerField = new int[] {
            0x7f020009
        };
        
    }
}
