/*
 * Holds a flat table of 190 named int values, one public static field per name, which other code
 * reads by field name; the class has no methods and no other state. The values run without a gap
 * from 2130903040 to 2130903229 in declaration order, so no two fields share a value and a number
 * read back matches exactly one name. Because the fields are static but not final, they are not
 * compile-time constants: readers load the current value at run time, and any code in the program
 * may reassign one.
 */
package com.ralnerex.android.db_browser;

/**
 * Final, so no subclass can add to or shadow this table.
 */
public final class LayoutRes {

    /**
     * Each field gets its value when the class is initialized, on first use of any member. The 23
     * abs__ names come first and take 2130903040 through 2130903062; for example abs__search_view,
     * the 22nd, is 2130903040 + 21 = 2130903061.
     */
    public static int abs__action_bar_home = 2130903040;
    public static int abs__action_bar_tab = 2130903041;
    public static int abs__action_bar_tab_bar_view = 2130903042;
    public static int abs__action_bar_title_item = 2130903043;
    public static int abs__action_menu_item_layout = 2130903044;
    public static int abs__action_menu_layout = 2130903045;
    public static int abs__action_mode_bar = 2130903046;
    public static int abs__action_mode_close_item = 2130903047;
    public static int abs__activity_chooser_view = 2130903048;
    public static int abs__activity_chooser_view_list_item = 2130903049;
    public static int abs__dialog_title_holo = 2130903050;
    public static int abs__list_menu_item_checkbox = 2130903051;
    public static int abs__list_menu_item_icon = 2130903052;
    public static int abs__list_menu_item_layout = 2130903053;
    public static int abs__list_menu_item_radio = 2130903054;
    public static int abs__popup_menu_item_layout = 2130903055;
    public static int abs__screen_action_bar = 2130903056;
    public static int abs__screen_action_bar_overlay = 2130903057;
    public static int abs__screen_simple = 2130903058;
    public static int abs__screen_simple_overlay_action_mode = 2130903059;
    public static int abs__search_dropdown_item_icons_2line = 2130903060;
    public static int abs__search_view = 2130903061;
    public static int abs__simple_dropdown_hint = 2130903062;
    /**
     * Names without the abs__ prefix continue straight after that group at 2130903063, with no
     * skipped value.
     */
    public static int abstract_registration = 2130903063;
    public static int accounts_selector = 2130903064;
    public static int action_bar_title = 2130903065;
    public static int add_contact_connect_view = 2130903066;
    public static int add_contact_pin_view = 2130903067;
    public static int add_contacts = 2130903068;
    public static int anonymous_contact = 2130903069;
    public static int async_content = 2130903070;
    public static int async_list_content = 2130903071;
    public static int attachments_panel_item = 2130903072;
    /**
     * The six bubbles_ names take 2130903073 to 2130903078.
     */
    public static int bubbles_extrablackpointingup = 2130903073;
    public static int bubbles_extrablueribbon = 2130903074;
    public static int bubbles_extragreenribbon = 2130903075;
    public static int bubbles_extrapinkrectangle = 2130903076;
    public static int bubbles_extraredserrated = 2130903077;
    public static int bubbles_extrayellowroundedcornersrectangle = 2130903078;
    /**
     * The 28 chat-prefixed names take 2130903079 to 2130903106; chat here is a separate field from
     * MenuRes.chat and holds a different value.
     */
    public static int chat = 2130903079;
    public static int chat_bar_text = 2130903080;
    public static int chat_bottom_fragment = 2130903081;
    public static int chat_emoticons_grid = 2130903082;
    public static int chat_info_box = 2130903083;
    public static int chat_info_box_zigzag = 2130903084;
    public static int chat_list = 2130903085;
    public static int chat_list_row = 2130903086;
    public static int chat_list_row_loading = 2130903087;
    public static int chat_list_shadow = 2130903088;
    public static int chat_location_me = 2130903089;
    public static int chat_location_other = 2130903090;
    public static int chat_media_content = 2130903091;
    public static int chat_media_me = 2130903092;
    public static int chat_media_other = 2130903093;
    public static int chat_participants_list_item = 2130903094;
    public static int chat_row_contact_info = 2130903095;
    public static int chat_row_day_separator = 2130903096;
    public static int chat_row_forward_contact_bubble_me = 2130903097;
    public static int chat_row_forward_contact_bubble_other = 2130903098;
    public static int chat_row_info = 2130903099;
    public static int chat_row_me = 2130903100;
    public static int chat_row_media_indicator = 2130903101;
    public static int chat_row_other = 2130903102;
    public static int chat_sticker_me = 2130903103;
    public static int chat_sticker_other = 2130903104;
    public static int chat_widget_me = 2130903105;
    public static int chat_widget_other = 2130903106;

    /**
     * The 13 com_facebook_ names form their own block, 2130903107 to 2130903119; the blank lines
     * around it skip no value, since compose_anonymous continues at 2130903120.
     */
    public static int com_facebook_friendpickerfragment = 2130903107;
    public static int com_facebook_login_activity_layout = 2130903108;
    public static int com_facebook_picker_activity_circle_row = 2130903109;
    public static int com_facebook_picker_checkbox = 2130903110;
    public static int com_facebook_picker_image = 2130903111;
    public static int com_facebook_picker_list_row = 2130903112;
    public static int com_facebook_picker_list_section_header = 2130903113;
    public static int com_facebook_picker_search_box = 2130903114;
    public static int com_facebook_picker_title_bar = 2130903115;
    public static int com_facebook_picker_title_bar_stub = 2130903116;
    public static int com_facebook_placepickerfragment = 2130903117;
    public static int com_facebook_placepickerfragment_list_row = 2130903118;
    public static int com_facebook_usersettingsfragment = 2130903119;

    /**
     * From compose_anonymous to popup_menu_vertical, 75 fields take 2130903120 to 2130903194; a
     * field's value is 2130903120 plus its offset from compose_anonymous, so home, 46 fields
     * later, is 2130903166.
     */
    public static int compose_anonymous = 2130903120;
    public static int connection_issues_bar = 2130903121;
    public static int contact_basic_info_row = 2130903122;
    public static int contact_info_bar = 2130903123;
    public static int contact_invitation_row = 2130903124;
    public static int contact_list = 2130903125;
    public static int contact_list_add_friends_row = 2130903126;
    public static int contact_list_location_header_distance_body = 2130903127;
    public static int contact_list_location_header_filter_body = 2130903128;
    public static int contact_list_location_header_view = 2130903129;
    public static int contact_profile = 2130903130;
    public static int contact_profile_mutual_friends = 2130903131;
    public static int contact_row = 2130903132;
    public static int contact_see_all_row = 2130903133;
    public static int contact_selection_header = 2130903134;
    public static int contact_selection_list = 2130903135;
    public static int contact_selection_row = 2130903136;
    public static int contact_suggested_row = 2130903137;
    public static int country_row = 2130903138;
    public static int country_row_name = 2130903139;
    public static int db_profile_screen = 2130903140;
    public static int developer_info = 2130903141;
    public static int dialog_bottom_bar = 2130903142;
    public static int display_picture_settings_row_new = 2130903143;
    public static int email_edit = 2130903144;
    public static int empty_layout = 2130903145;
    public static int empty_messages_view = 2130903146;
    public static int facebook_connect = 2130903147;
    public static int facebook_share = 2130903148;
    public static int fullscreen_photo_viewer = 2130903149;
    public static int fullscreen_video_viewer = 2130903150;
    public static int gallery = 2130903151;
    public static int gallery_item = 2130903152;
    public static int green_multiline_button = 2130903153;
    public static int group_options = 2130903154;
    public static int group_options_leave_row = 2130903155;
    public static int group_options_mute_row = 2130903156;
    public static int group_options_topic_row = 2130903157;
    public static int group_row = 2130903158;
    public static int group_wall = 2130903159;
    public static int group_wall_section_email_history = 2130903160;
    public static int group_wall_section_notifications = 2130903161;
    public static int group_wall_section_participants = 2130903162;
    public static int group_wall_section_topic = 2130903163;
    public static int group_wall_widget_row = 2130903164;
    public static int group_wall_widgets_list = 2130903165;
    public static int home = 2130903166;
    public static int home_tab = 2130903167;
    public static int invitation = 2130903168;
    public static int invitation_contacts_added_row = 2130903169;
    public static int invitation_free_sms_row = 2130903170;
    public static int invitation_more_friends_row = 2130903171;
    public static int invitation_tap_invite_row = 2130903172;
    public static int invite_promo = 2130903173;
    public static int list_bottom_shadow = 2130903174;
    public static int loading_content = 2130903175;
    public static int loading_spinner = 2130903176;
    public static int location_map = 2130903177;
    public static int location_map_contact_info = 2130903178;
    public static int map_view_location_waiting_bar = 2130903179;
    public static int media_section = 2130903180;
    public static int media_share = 2130903181;
    public static int media_thumb = 2130903182;
    public static int more = 2130903183;
    public static int mutual_contact_list_row = 2130903184;
    public static int nearby = 2130903185;
    public static int new_message_notification_bar = 2130903186;
    public static int no_content = 2130903187;
    public static int photo_preview = 2130903188;
    public static int photo_preview_help_bubble = 2130903189;
    public static int popup_menu_action_item_horizontal = 2130903190;
    public static int popup_menu_action_item_vertical = 2130903191;
    public static int popup_menu_horizontal = 2130903192;
    public static int popup_menu_horizontal_separator = 2130903193;
    public static int popup_menu_vertical = 2130903194;

    /**
     * The last block, from prezi_main to xms_two_lines_textinput_dialog, holds 35 fields,
     * 2130903195 to 2130903229.
     */
    public static int prezi_main = 2130903195;
    public static int profile = 2130903196;
    public static int profile_picture_full_screen = 2130903197;
    public static int push_google_add_account = 2130903198;
    public static int reg_displayname = 2130903199;
    public static int reg_number = 2130903200;
    public static int select_stamp = 2130903201;
    public static int settings_virtual_number = 2130903202;
    public static int share_permission_dialog = 2130903203;
    public static int share_text_dialog_row = 2130903204;
    public static int sherlock_spinner_dropdown_item = 2130903205;
    public static int sherlock_spinner_item = 2130903206;
    public static int splash = 2130903207;
    public static int stamp_fragment = 2130903208;
    public static int stickers_bundle_page = 2130903209;
    public static int table_view = 2130903210;
    public static int terms_and_policy_url = 2130903211;
    public static int verifysms = 2130903212;
    public static int video_preview = 2130903213;
    public static int web_view_retain_instance = 2130903214;
    public static int web_xms_login = 2130903215;
    public static int web_xms_login_header = 2130903216;
    public static int webview = 2130903217;
    public static int welcome_facebook_footer = 2130903218;
    public static int welcome_footer = 2130903219;
    public static int welcome_intro_page1 = 2130903220;
    public static int welcome_intro_page2 = 2130903221;
    public static int welcomeback = 2130903222;
    public static int whatsnew = 2130903223;
    public static int whatsnew_page1 = 2130903224;
    public static int whatsnew_page2 = 2130903225;
    public static int widget_list = 2130903226;
    public static int widget_list_row = 2130903227;
    public static int xms_textinput_dialog = 2130903228;
    /**
     * Highest value in the table; a new field given 2130903230 would extend the run without
     * reusing a value.
     */
    public static int xms_two_lines_textinput_dialog = 2130903229;
}
