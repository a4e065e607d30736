/*
 * Maps color names to integer ids, one public static int per color, for code that looks up colors
 * through these fields rather than through literal numbers. The fields are static but not final,
 * so each read returns the current value at run time and any code can reassign it. The class is
 * final and declares no constructor or methods, so its only state is these fields. Fields are
 * listed by name, and the comments below note where the id order differs.
 */
package com.google.android.gms;

/* Color resource ids. */
public final class b {
    /**
     * Each _holo_dark id in this class is one less than its _holo_light partner, as 2131296288
     * here and 2131296289 on the next line show; the abs__ and vpi__ pairs below all follow this.
     */
    public static int abs__background_holo_dark = 2131296288;
    public static int abs__background_holo_light = 2131296289;
    /**
     * This disabled color is 2131296292, while the plain bright foreground declared two lines
     * below is 2131296290, so a lookup must use the field itself, not its position or a neighbor's
     * value plus an offset.
     */
    public static int abs__bright_foreground_disabled_holo_dark = 2131296292;
    public static int abs__bright_foreground_disabled_holo_light = 2131296293;
    public static int abs__bright_foreground_holo_dark = 2131296290;
    public static int abs__bright_foreground_holo_light = 2131296291;
    public static int abs__bright_foreground_inverse_holo_dark = 2131296294;
    public static int abs__bright_foreground_inverse_holo_light = 2131296295;
    public static int abs__holo_blue_light = 2131296296;
    public static int abs__primary_text_disable_only_holo_dark = 2131296359;
    public static int abs__primary_text_disable_only_holo_light = 2131296360;
    public static int abs__primary_text_holo_dark = 2131296361;
    public static int abs__primary_text_holo_light = 2131296362;
    /**
     * action_bar_subtitle (2131296335) is declared before action_bar_title yet holds the larger
     * id, another place where declaration order and id order disagree.
     */
    public static int action_bar_subtitle = 2131296335;
    public static int action_bar_title = 2131296334;
    public static int action_button_pressed = 2131296355;
    public static int attachments_panel_background_color = 2131296298;
    public static int attachments_panel_border_color = 2131296299;
    public static int attachments_panel_button_label_color = 2131296363;
    public static int back_light_gray = 2131296320;
    public static int black_overlay = 2131296346;
    public static int chat_inputbar_background_color = 2131296297;
    public static int chat_list_row_msg_received = 2131296364;
    public static int chat_list_row_msg_sent = 2131296365;
    public static int chat_list_row_time = 2131296366;
    public static int chat_participants_gallery_text_color = 2131296325;
    public static int chat_text_input = 2131296367;
    public static int chat_text_me = 2131296368;
    public static int chat_text_other = 2131296369;
    public static int com_facebook_blue = 2131296283;
    public static int com_facebook_loginview_text_color = 2131296287;
    public static int com_facebook_usersettingsfragment_connected_shadow_color = 2131296285;
    public static int com_facebook_usersettingsfragment_connected_text_color = 2131296284;
    public static int com_facebook_usersettingsfragment_not_connected_text_color = 2131296286;
    public static int common_action_bar_splitter = 2131296265;
    /**
     * In each dark and light set the ids run default, pressed, disabled, focused: dark default is
     * 2131296256 and dark focused 2131296259, and the light set repeats the pattern from
     * 2131296260 to 2131296263.
     */
    public static int common_signin_btn_dark_text_default = 2131296256;
    public static int common_signin_btn_dark_text_disabled = 2131296258;
    public static int common_signin_btn_dark_text_focused = 2131296259;
    public static int common_signin_btn_dark_text_pressed = 2131296257;
    public static int common_signin_btn_default_background = 2131296264;
    public static int common_signin_btn_light_text_default = 2131296260;
    public static int common_signin_btn_light_text_disabled = 2131296262;
    public static int common_signin_btn_light_text_focused = 2131296263;
    public static int common_signin_btn_light_text_pressed = 2131296261;
    /**
     * These two ids (2131296370 and 2131296371) are separate from the common_signin_btn_dark_text_
     * and _light_text_ groups above, although the names use the same words.
     */
    public static int common_signin_btn_text_dark = 2131296370;
    public static int common_signin_btn_text_light = 2131296371;
    public static int contact_profile_action_button_text_color_selector = 2131296372;
    /**
     * The nine default_*_indicator ids run without gaps from 2131296274 to 2131296282, in the same
     * order as their names.
     */
    public static int default_circle_indicator_fill_color = 2131296274;
    public static int default_circle_indicator_page_color = 2131296275;
    public static int default_circle_indicator_stroke_color = 2131296276;
    public static int default_line_indicator_selected_color = 2131296277;
    public static int default_line_indicator_unselected_color = 2131296278;
    public static int default_title_indicator_footer_color = 2131296279;
    public static int default_title_indicator_selected_color = 2131296280;
    public static int default_title_indicator_text_color = 2131296281;
    public static int default_underline_indicator_selected_color = 2131296282;
    public static int divider = 2131296337;
    public static int email_not_verified = 2131296347;
    public static int email_verified = 2131296348;
    public static int empty_contacts_first_text_color = 2131296323;
    public static int empty_contacts_second_text_color = 2131296324;
    public static int filter_separator = 2131296331;
    public static int focused_actionbar = 2131296332;
    /**
     * Each disabled button id is one more than its enabled id: gray is 2131296342 and 2131296343,
     * green 2131296338 and 2131296339, red 2131296340 and 2131296341.
     */
    public static int gray_button = 2131296342;
    public static int gray_button_disabled = 2131296343;
    public static int green_button = 2131296338;
    public static int green_button_disabled = 2131296339;
    public static int invite_badge_already_invited = 2131296358;
    public static int invite_badge_free_sms = 2131296356;
    public static int invite_badge_normal_sms = 2131296357;
    public static int lightgray_background = 2131296344;
    public static int list_cache = 2131296326;
    public static int list_header = 2131296373;
    public static int list_row_contact = 2131296374;
    public static int list_row_title_gray = 2131296375;
    public static int list_row_title_gray_shadow = 2131296376;
    public static int pressed_actionbar = 2131296333;
    public static int red_button = 2131296340;
    public static int red_button_disabled = 2131296341;
    public static int shadow_new_message = 2131296322;
    public static int stickers_panel_background = 2131296345;
    public static int stickers_panel_indicator_background = 2131296350;
    public static int stickers_panel_indicator_divider = 2131296353;
    public static int stickers_panel_indicator_line = 2131296349;
    public static int stickers_panel_indicator_pressed = 2131296351;
    public static int stickers_panel_indicator_selected = 2131296352;
    public static int tab_button = 2131296377;
    public static int text_blue = 2131296300;
    public static int text_blue_title = 2131296327;
    public static int text_button_green = 2131296312;
    public static int text_button_red = 2131296311;
    /**
     * text_chat_list_row_time (2131296315) and chat_list_row_time (2131296366) are different ids,
     * as are text_chat_row_time and text_chat_row_time_horizontal (2131296313 and 2131296378), so
     * near-identical names cannot be swapped.
     */
    public static int text_chat_list_row_time = 2131296315;
    public static int text_chat_row_time = 2131296313;
    public static int text_chat_row_time_alternate = 2131296314;
    public static int text_chat_row_time_horizontal = 2131296378;
    public static int text_connection_issues_blue = 2131296321;
    public static int text_dialog = 2131296329;
    public static int text_gray = 2131296301;
    public static int text_gray_info = 2131296328;
    public static int text_gray_metalic = 2131296308;
    public static int text_gray_shadow = 2131296303;
    public static int text_gray_transparent = 2131296302;
    public static int text_hint = 2131296305;
    public static int text_info_box = 2131296309;
    public static int text_info_box_alternate = 2131296310;
    public static int text_lightgray = 2131296304;
    public static int text_message_received = 2131296317;
    public static int text_message_sent = 2131296316;
    public static int text_message_sms_sent = 2131296318;
    public static int text_other_dark_gray = 2131296307;
    public static int text_other_light_gray = 2131296306;
    public static int text_window_topbar = 2131296319;
    public static int transparent = 2131296354;
    public static int vpi__background_holo_dark = 2131296266;
    public static int vpi__background_holo_light = 2131296267;
    public static int vpi__bright_foreground_disabled_holo_dark = 2131296270;
    public static int vpi__bright_foreground_disabled_holo_light = 2131296271;
    public static int vpi__bright_foreground_holo_dark = 2131296268;
    public static int vpi__bright_foreground_holo_light = 2131296269;
    public static int vpi__bright_foreground_inverse_holo_dark = 2131296272;
    public static int vpi__bright_foreground_inverse_holo_light = 2131296273;
    /**
     * From 2131296359 up to 2131296382, the highest id here, ids follow name order without gaps;
     * vpi__dark_theme and vpi__light_theme sit in that run, apart from the other vpi__ ids at
     * 2131296266 to 2131296273.
     */
    public static int vpi__dark_theme = 2131296379;
    public static int vpi__light_theme = 2131296380;
    public static int white_background = 2131296336;
    public static int widget_description = 2131296381;
    public static int widget_name = 2131296382;
    public static int xms_blue = 2131296330;
}
