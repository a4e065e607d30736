/*
 * Gives fixed int values to 692 named string entries, one public static final int field per entry,
 * with no methods, no instances and no state that changes. The fields are listed in ASCII order of
 * their names, while the numbers follow a separate grouping in which related entries tend to hold
 * consecutive values. Listing order and numeric order therefore disagree throughout: the first
 * field holds 2131165294, while app_name, far down the list, holds 2131165184. Every initializer
 * is a literal, so each field is a compile-time constant that the Java compiler copies into
 * whatever class reads it.
 */
package com.ralnerex.android.xms;

/**
 * Being final, the class cannot be subclassed, and every member is static, so values are read as
 * StringResourceIds.name with no object. Since each initializer is a constant expression, a field
 * can serve as a case label in a switch, and its value is copied into each reading class when that
 * class is compiled. Editing a number here reaches those classes only after they are recompiled; a
 * class built earlier keeps the old value with no error.
 */
public final class StringResourceIds {

    /**
     * The first field by name but not by value: 2131165294 sits directly after and (2131165293)
     * and before off (2131165295), inside the 2131165255 to 2131165306 run of short general labels
     * such as go_back, add, settings and help.
     */
    public static final int a_certain_amount_more = 2131165294;
    /**
     * The fifteen abs__ fields take exactly the values 2131165231 through 2131165245, one each,
     * but not in listing order. For instance dialog_title_default holds 2131165236 while see_all,
     * listed after it, holds 2131165235, and the block of fields ends with share_with_application
     * at 2131165240.
     */
    public static final int abs__action_bar_home_description = 2131165231;
    public static final int abs__action_bar_up_description = 2131165232;
    public static final int abs__action_menu_overflow_description = 2131165233;
    public static final int abs__action_mode_done = 2131165234;
    public static final int abs__activity_chooser_view_dialog_title_default = 2131165236;
    public static final int abs__activity_chooser_view_see_all = 2131165235;
    public static final int abs__activitychooserview_choose_application = 2131165238;
    /**
     * Within the abs__searchview_ group the values run search 2131165241, query 2131165242, clear
     * 2131165243, submit 2131165244, voice 2131165245, while ASCII name order lists clear, query,
     * search, submit, voice. Listing position gives no hint of the value.
     */
    public static final int abs__searchview_description_clear = 2131165243;
    public static final int abs__searchview_description_query = 2131165242;
    public static final int abs__searchview_description_search = 2131165241;
    public static final int abs__searchview_description_submit = 2131165244;
    public static final int abs__searchview_description_voice = 2131165245;
    /**
     * Two fields differ only in underscores: abs__share_action_provider_share_with holds
     * 2131165237 and abs__shareactionprovider_share_with holds 2131165239. They are separate
     * constants with separate values, not aliases. The underscored form is listed first because
     * the underscore (code 95) sorts before the letter a (code 97).
     */
    public static final int abs__share_action_provider_share_with = 2131165237;
    public static final int abs__shareactionprovider_share_with = 2131165239;
    public static final int abs__shareactionprovider_share_with_application = 2131165240;
    /**
     * accept holds 2131165873, inside the 2131165867 to 2131165875 run used by account_management_
     * fields; remove (2131165869) fills the other gap in that run, so those nine values belong to
     * two prefixes.
     */
    public static final int accept = 2131165873;
    public static final int accepted = 2131165847;
    /**
     * Seven account_management_ fields take 2131165867, 2131165868 and 2131165870 to 2131165872,
     * 2131165874 and 2131165875. The highest value in the file, 2131165875, belongs to
     * remove_verified_account_title, listed here before row_email_not_verified, which holds the
     * lowest of the group.
     */
    public static final int account_management_add_account_item = 2131165868;
    public static final int account_management_remove_ko = 2131165874;
    public static final int account_management_remove_last_message = 2131165872;
    public static final int account_management_remove_last_title = 2131165871;
    public static final int account_management_remove_verified_account_message = 2131165870;
    public static final int account_management_remove_verified_account_title = 2131165875;
    public static final int account_management_row_email_not_verified = 2131165867;
    /**
     * account_type (2131165251), account_mime_type (2131165252) and account_profile_mime_type
     * (2131165253) share a run with cobranding_ (2131165246, 2131165247), facebookAppId
     * (2131165248), xms_scheme (2131165249), main_package (2131165250) and config_crittercism
     * (2131165254). That nine-value run lies between the abs__ block and go_back at 2131165255.
     */
    public static final int account_mime_type = 2131165252;
    public static final int account_profile_mime_type = 2131165253;
    public static final int account_type = 2131165251;
    public static final int add = 2131165266;
    public static final int add_contact = 2131165801;
    /**
     * Most add_contacts_ fields fall in 2131165407 to 2131165435, with add_contacts itself at the
     * bottom, 2131165407, and share_dialog_combo at the top, 2131165435. Three fields sit
     * elsewhere: find_contacts_nearby_button (2131165783), find_contacts_scan_text (2131165866)
     * and processing (2131165498), so a search over that range alone misses them.
     */
    public static final int add_contacts = 2131165407;
    public static final int add_contacts_dialog_reject_message = 2131165432;
    public static final int add_contacts_dialog_reject_title = 2131165431;
    public static final int add_contacts_find_contacts_facebook_button = 2131165418;
    public static final int add_contacts_find_contacts_facebook_text = 2131165414;
    public static final int add_contacts_find_contacts_google_text = 2131165415;
    /**
     * 2131165783 is one above nearby_title (2131165782), placing this field numerically with the
     * nearby entries rather than with the other find_contacts_ buttons around 2131165417 to
     * 2131165419.
     */
    public static final int add_contacts_find_contacts_nearby_button = 2131165783;
    public static final int add_contacts_find_contacts_scan_button = 2131165417;
    /**
     * The text for the scan entry is 2131165866 while its button, find_contacts_scan_button, is
     * 2131165417; the two halves of the pair are far apart in value even though they sit close by
     * name.
     */
    public static final int add_contacts_find_contacts_scan_text = 2131165866;
    public static final int add_contacts_find_contacts_search_button = 2131165419;
    public static final int add_contacts_find_contacts_search_text = 2131165416;
    public static final int add_contacts_find_contacts_share_button = 2131165421;
    public static final int add_contacts_find_contacts_share_text = 2131165420;
    public static final int add_contacts_find_contacts_title = 2131165413;
    public static final int add_contacts_find_friends_facebook_failed = 2131165422;
    public static final int add_contacts_find_friends_phonebook_no = 2131165423;
    public static final int add_contacts_find_friends_phonebook_successful = 2131165424;
    public static final int add_contacts_lookup_failed_message = 2131165410;
    public static final int add_contacts_lookup_failed_message_own_pin = 2131165411;
    public static final int add_contacts_lookup_pin_hint = 2131165409;
    public static final int add_contacts_lookup_title = 2131165408;
    /**
     * 2131165498 lies one above starting_new_group_conversation (2131165497) and one below
     * group_chat_leave_me_info (2131165499), away from the rest of its prefix.
     */
    public static final int add_contacts_processing = 2131165498;
    public static final int add_contacts_share_dialog_combo = 2131165435;
    public static final int add_contacts_share_dialog_message = 2131165434;
    public static final int add_contacts_share_dialog_title = 2131165433;
    public static final int add_contacts_share_msg_content = 2131165430;
    public static final int add_contacts_share_msg_subject = 2131165429;
    public static final int add_contacts_share_title = 2131165428;
    public static final int add_contacts_suggestions_more = 2131165412;
    public static final int and = 2131165293;
    /**
     * anonymous_compose_ and anonymous_contact_ together take every value from 2131165661 to
     * 2131165674, fourteen fields for fourteen numbers. The contact fields hold the lower five
     * (contact_info 2131165661 through conversation_explanation_sms 2131165665) and the compose
     * fields the upper nine (title 2131165666 through reply_here 2131165674).
     */
    public static final int anonymous_compose_added_to = 2131165671;
    public static final int anonymous_compose_cannot_start_conversation = 2131165673;
    public static final int anonymous_compose_contact_failed = 2131165669;
    public static final int anonymous_compose_invalid_phone = 2131165670;
    public static final int anonymous_compose_reply_here = 2131165674;
    public static final int anonymous_compose_requesting_link = 2131165672;
    public static final int anonymous_compose_send_button = 2131165667;
    public static final int anonymous_compose_sms_failed = 2131165668;
    public static final int anonymous_compose_title = 2131165666;
    public static final int anonymous_contact_conversation_button_start_conversation = 2131165663;
    public static final int anonymous_contact_conversation_explanation = 2131165664;
    public static final int anonymous_contact_conversation_explanation_sms = 2131165665;
    public static final int anonymous_contact_conversation_title = 2131165662;
    public static final int anonymous_contact_info = 2131165661;
    /**
     * anonymous_label is listed before the anonymouscontact_ fields because the underscore sorts
     * before c. Its value, 2131165265, belongs to the short general labels, not to either
     * anonymous block.
     */
    public static final int anonymous_label = 2131165265;
    /**
     * The six anonymouscontact_inactive_ fields cover 2131165518 to 2131165523 exactly: msg
     * 2131165518, explanation 2131165519, reinvite_button 2131165520, reinvite 2131165521, usexms
     * 2131165522, usesms 2131165523.
     */
    public static final int anonymouscontact_inactive_explanation = 2131165519;
    public static final int anonymouscontact_inactive_msg = 2131165518;
    public static final int anonymouscontact_inactive_reinvite = 2131165521;
    public static final int anonymouscontact_inactive_reinvite_button = 2131165520;
    public static final int anonymouscontact_inactive_usesms = 2131165523;
    public static final int anonymouscontact_inactive_usexms = 2131165522;
    /**
     * The lowest value in the file, 2131165184. Every other field holds a larger number, up to
     * 2131165875, and the values from 2131165185 to 2131165245 belong to fields whose names start
     * with common_, auth_client_, location_client_, com_facebook_ or abs__.
     */
    public static final int app_name = 2131165184;
    public static final int application_key = 2131165822;
    public static final int attachments_library = 2131165820;
    public static final int attachments_send_contact = 2131165821;
    /**
     * auth_client_ fields hold 2131165200 to 2131165202, directly after
     * common_signin_button_text_long (2131165199) and before the location_client_ fields at
     * 2131165203 to 2131165205.
     */
    public static final int auth_client_availability_notification_title = 2131165200;
    public static final int auth_client_play_services_err_notification_msg = 2131165201;
    public static final int auth_client_requested_by_msg = 2131165202;
    public static final int button_sms = 2131165793;
    public static final int cancel = 2131165775;
    public static final int change_number = 2131165271;
    public static final int chat = 2131165800;
    public static final int chat_addcontact_button = 2131165804;
    /**
     * chat_contact_ values follow sent 2131165853, sending_failed 2131165854, received 2131165855,
     * receiving_failed 2131165856. The same sent, sending_failed, received, receiving_failed order
     * holds for chat_picture_ (2131165446 to 2131165449) and chat_video_ (2131165450 to
     * 2131165453), while names sort received before sent.
     */
    public static final int chat_contact_received = 2131165855;
    public static final int chat_contact_receiving_failed = 2131165856;
    public static final int chat_contact_sending_failed = 2131165854;
    public static final int chat_contact_sent = 2131165853;
    public static final int chat_delayed = 2131165479;
    public static final int chat_dialog_resend_all_button_accept = 2131165457;
    public static final int chat_dialog_resend_all_button_cancel = 2131165458;
    public static final int chat_dialog_resend_all_message = 2131165456;
    public static final int chat_dialog_resend_all_title = 2131165455;
    public static final int chat_list_conversation_pinned = 2131165806;
    public static final int chat_list_empty_group_label = 2131165444;
    /**
     * Unlike the picture, video and contact groups, the location pair puts receiving first:
     * receiving_failed 2131165696, sending_failed 2131165697. Sticker follows the other order
     * again, with sending_failed 2131165752 and receiving_failed 2131165753.
     */
    public static final int chat_location_receiving_failed = 2131165696;
    public static final int chat_location_sending_failed = 2131165697;
    /**
     * The two media failure toasts are adjacent, chat_media_failed_toast 2131165472 and the
     * no_space_left variant 2131165473, while the file_not_viewable (2131165490) and
     * file_not_available (2131165491) pair runs in the reverse of name order.
     */
    public static final int chat_media_failed_no_space_left_toast = 2131165473;
    public static final int chat_media_failed_toast = 2131165472;
    public static final int chat_media_file_not_available_toast = 2131165491;
    public static final int chat_media_file_not_viewable_toast = 2131165490;
    public static final int chat_no_topic_set = 2131165492;
    public static final int chat_picture_received = 2131165447;
    public static final int chat_picture_receiving_failed = 2131165449;
    public static final int chat_picture_sending_failed = 2131165448;
    public static final int chat_picture_sent = 2131165446;
    public static final int chat_sticker_receiving_failed = 2131165753;
    public static final int chat_sticker_sending_failed = 2131165752;
    public static final int chat_suggested_msg = 2131165489;
    public static final int chat_video_received = 2131165451;
    public static final int chat_video_receiving_failed = 2131165453;
    public static final int chat_video_sending_failed = 2131165452;
    public static final int chat_video_sent = 2131165450;
    /**
     * chatlist_ values cluster at chat_delete 2131165440, confirmdelete_title 2131165441,
     * confirmdelete 2131165442, group_chat_dialog_confirmdelete 2131165443; blocked_descr stands
     * apart at 2131165454, even though it is listed first.
     */
    public static final int chatlist_blocked_descr = 2131165454;
    public static final int chatlist_chat_delete = 2131165440;
    public static final int chatlist_chat_dialog_confirmdelete = 2131165442;
    public static final int chatlist_chat_dialog_confirmdelete_title = 2131165441;
    public static final int chatlist_group_chat_dialog_confirmdelete = 2131165443;
    public static final int click_here_for_more_details = 2131165851;
    /**
     * The pair is listed notify_size first because n sorts before s, yet notify_size holds
     * 2131165247 and app_icon_size 2131165246, so the shorter name has the lower value.
     */
    public static final int cobranding_app_icon_notify_size = 2131165247;
    public static final int cobranding_app_icon_size = 2131165246;
    /**
     * The twenty-five com_facebook_ fields take every value from 2131165206 to 2131165230, one
     * each, in an order unrelated to their names: dialogloginactivity_ok_button is the lowest,
     * 2131165206, and requesterror_permissions the highest, 2131165230.
     */
    public static final int com_facebook_choose_friends = 2131165221;
    public static final int com_facebook_dialogloginactivity_ok_button = 2131165206;
    public static final int com_facebook_internet_permission_error_message = 2131165225;
    public static final int com_facebook_internet_permission_error_title = 2131165224;
    public static final int com_facebook_loading = 2131165223;
    public static final int com_facebook_loginview_cancel_action = 2131165212;
    public static final int com_facebook_loginview_log_in_button = 2131165208;
    public static final int com_facebook_loginview_log_out_action = 2131165211;
    public static final int com_facebook_loginview_log_out_button = 2131165207;
    public static final int com_facebook_loginview_logged_in_as = 2131165209;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131165210;
    public static final int com_facebook_logo_content_description = 2131165213;
    public static final int com_facebook_nearby = 2131165222;
    public static final int com_facebook_picker_done_button_text = 2131165220;
    public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131165218;
    public static final int com_facebook_placepicker_subtitle_format = 2131165217;
    public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131165219;
    public static final int com_facebook_requesterror_password_changed = 2131165228;
    public static final int com_facebook_requesterror_permissions = 2131165230;
    public static final int com_facebook_requesterror_reconnect = 2131165229;
    public static final int com_facebook_requesterror_relogin = 2131165227;
    public static final int com_facebook_requesterror_web_login = 2131165226;
    public static final int com_facebook_usersettingsfragment_log_in_button = 2131165214;
    public static final int com_facebook_usersettingsfragment_logged_in = 2131165215;
    public static final int com_facebook_usersettingsfragment_not_logged_in = 2131165216;
    /**
     * The thirteen common_google_play_services_ fields cover 2131165185 to 2131165197 exactly,
     * starting with install_title (2131165185) and ending with update_button (2131165197);
     * common_signin_button_text and its long form continue the run at 2131165198 and 2131165199.
     */
    public static final int common_google_play_services_enable_button = 2131165191;
    public static final int common_google_play_services_enable_text = 2131165190;
    public static final int common_google_play_services_enable_title = 2131165189;
    public static final int common_google_play_services_install_button = 2131165188;
    public static final int common_google_play_services_install_text_phone = 2131165186;
    public static final int common_google_play_services_install_text_tablet = 2131165187;
    public static final int common_google_play_services_install_title = 2131165185;
    public static final int common_google_play_services_unknown_issue = 2131165194;
    public static final int common_google_play_services_unsupported_text = 2131165196;
    public static final int common_google_play_services_unsupported_title = 2131165195;
    public static final int common_google_play_services_update_button = 2131165197;
    public static final int common_google_play_services_update_text = 2131165193;
    public static final int common_google_play_services_update_title = 2131165192;
    public static final int common_signin_button_text = 2131165198;
    public static final int common_signin_button_text_long = 2131165199;
    public static final int communicating_with_server_label = 2131165841;
    /**
     * compose_ fields fill 2131165648 to 2131165657, with title 2131165649 and to 2131165650 near
     * the bottom, but compose_message is separate at 2131165298, among the short general labels
     * between group_conversation (2131165297) and options (2131165299).
     */
    public static final int compose_contact_doesnot_support_media = 2131165648;
    public static final int compose_dialog_incompatible_group_multiple_message = 2131165657;
    public static final int compose_dialog_incompatible_group_one_message = 2131165656;
    public static final int compose_dialog_incompatible_group_title = 2131165655;
    public static final int compose_dialog_sending_message = 2131165652;
    public static final int compose_empty_message_warning = 2131165653;
    public static final int compose_message = 2131165298;
    public static final int compose_no_contacts_found = 2131165654;
    public static final int compose_select_contact_warning = 2131165651;
    public static final int compose_title = 2131165649;
    public static final int compose_to = 2131165650;
    /**
     * 2131165254 closes the nine-value run that begins with cobranding_app_icon_size at 2131165246
     * and sits one below go_back (2131165255).
     */
    public static final int config_crittercism = 2131165254;
    public static final int congratulations = 2131165812;
    public static final int connected = 2131165288;
    public static final int connection_error = 2131165741;
    public static final int contact = 2131165852;
    public static final int contact_accept_failed = 2131165588;
    public static final int contact_account_deleted_msg = 2131165488;
    public static final int contact_blocked = 2131165403;
    public static final int contact_blocked_msg = 2131165486;
    public static final int contact_deleted_msg = 2131165487;
    public static final int contact_description_column = 2131165792;
    public static final int contact_info = 2131165803;
    public static final int contact_list_find_friends = 2131165402;
    public static final int contact_list_get_even_more_contacts = 2131165405;
    public static final int contact_list_location_filter_title = 2131165382;
    public static final int contact_list_no_contacts = 2131165786;
    public static final int contact_list_no_nearby_contacts = 2131165387;
    public static final int contact_list_no_suggested_contacts = 2131165787;
    public static final int contact_list_one_nearby_contact = 2131165388;
    public static final int contact_list_several_nearby_contacts = 2131165389;
    public static final int contact_list_youhavexmscontacts = 2131165401;
    public static final int contact_reject_failed = 2131165589;
    /**
     * The participant-limit error is 2131165659, one above contact_selection_list_title
     * (2131165658), and both lie directly below the anonymous_contact_ block starting at
     * 2131165661.
     */
    public static final int contact_selection_error_participant_limit_reached = 2131165659;
    public static final int contact_selection_list_title = 2131165658;
    public static final int contact_summary_column = 2131165791;
    public static final int contact_to_select = 2131165860;
    /**
     * Contact list entries fill a near-continuous run: contactlist_filter_xms 2131165379,
     * filter_nearby 2131165380, filter_all 2131165381, then location filters 2131165382 to
     * 2131165386, nearby counts 2131165387 to 2131165389, and on through empty_contact_list_ and
     * contact_list_get_even_more_contacts at 2131165405. A few contact_list_ fields, such as
     * no_contacts (2131165786), fall outside it.
     */
    public static final int contactlist_contacts = 2131165391;
    public static final int contactlist_filter_all = 2131165381;
    public static final int contactlist_filter_nearby = 2131165380;
    public static final int contactlist_filter_xms = 2131165379;
    public static final int contactlist_location_filter_everyone = 2131165385;
    public static final int contactlist_location_filter_friends = 2131165384;
    public static final int contactlist_location_filter_off = 2131165383;
    public static final int contactlist_location_radius_label = 2131165386;
    public static final int contactlist_suggestions = 2131165390;
    public static final int contactlist_suggestions_second_degree = 2131165798;
    public static final int contacts = 2131165262;
    /**
     * A field cannot be named continue or new, since both are Java reserved words, so these
     * entries carry a _label suffix; anonymous_label uses the same suffix though anonymous is not
     * reserved. Removing the suffix from continue_label or new_label would not compile.
     */
    public static final int continue_label = 2131165258;
    public static final int country = 2131165257;
    public static final int create_comic_prefilled_long_press_text = 2131165287;
    public static final int create_home_screen_shortcut = 2131165789;
    public static final int database_upgrade_dialog_text = 2131165660;
    public static final int delete = 2131165261;
    public static final int dialog_location_disabled_message = 2131165690;
    public static final int dialog_location_disabled_title = 2131165688;
    public static final int dialog_title_attention = 2131165818;
    public static final int dialog_title_choose_from_library = 2131165827;
    public static final int disabled = 2131165303;
    public static final int display_picture = 2131165406;
    /**
     * distribution_list_ fields take 2131165637 to 2131165647, from you_have_been_added_to_group
     * at the bottom to notifications_on at the top, with notifications_off one below it.
     * request_pending is the exception at 2131165819.
     */
    public static final int distribution_list_context_menu_leave = 2131165642;
    public static final int distribution_list_group_ended = 2131165645;
    public static final int distribution_list_group_not_accessible = 2131165638;
    public static final int distribution_list_infobox_joined_group = 2131165644;
    public static final int distribution_list_infobox_left_group = 2131165643;
    public static final int distribution_list_leave_message = 2131165641;
    public static final int distribution_list_leave_title = 2131165640;
    public static final int distribution_list_notifications_off = 2131165646;
    public static final int distribution_list_notifications_on = 2131165647;
    public static final int distribution_list_request_pending = 2131165819;
    public static final int distribution_list_unable_to_join_group = 2131165639;
    public static final int distribution_list_you_have_been_added_to_group = 2131165637;
    public static final int done = 2131165777;
    public static final int edit = 2131165260;
    public static final int edit_comic = 2131165286;
    public static final int email = 2131165270;
    public static final int email_recovery_verification_description = 2131165862;
    public static final int email_registration = 2131165743;
    public static final int email_verification = 2131165861;
    public static final int empty_chat_list_title = 2131165445;
    public static final int empty_contact_list_click_to_add = 2131165394;
    public static final int empty_contact_list_scan_facebook_button = 2131165400;
    public static final int empty_contact_list_scan_facebook_hint = 2131165399;
    public static final int empty_contact_list_scan_facebook_title = 2131165398;
    public static final int empty_contact_list_scan_phonebook_button = 2131165397;
    public static final int empty_contact_list_scan_phonebook_hint = 2131165396;
    public static final int empty_contact_list_scan_phonebook_title = 2131165395;
    public static final int enter_verification_code = 2131165864;
    public static final int enter_your = 2131165276;
    public static final int err_please_enter_number = 2131165339;
    public static final int err_required_field = 2131165333;
    public static final int err_required_full_name_field = 2131165334;
    /**
     * error_c2dm_ fields hold 2131165623 to 2131165630, each title one below its body:
     * account_missing title 2131165623 and body 2131165624, authentication_failed title 2131165625
     * with one_account 2131165626 and several_accounts 2131165627.
     */
    public static final int error_c2dm_account_missing_dialog_body = 2131165624;
    public static final int error_c2dm_account_missing_dialog_title = 2131165623;
    public static final int error_c2dm_authentication_failed_dialog_body_one_account = 2131165626;
    public static final int error_c2dm_authentication_failed_dialog_body_several_accounts = 2131165627;
    public static final int error_c2dm_authentication_failed_dialog_title = 2131165625;
    public static final int error_c2dm_invalid_sender = 2131165629;
    public static final int error_c2dm_phone_registration_error = 2131165630;
    public static final int error_c2dm_too_many_registrations = 2131165628;
    public static final int error_fatal = 2131165273;
    public static final int error_image_load_failed = 2131165636;
    public static final int error_leaving_conversation = 2131165634;
    public static final int error_loading_widget = 2131165742;
    public static final int error_msg_generic = 2131165622;
    public static final int error_no_sdcard_available = 2131165631;
    public static final int error_reactivate_purged_phone_number = 2131165635;
    public static final int error_removing_conversation = 2131165633;
    public static final int error_unable_to_load_picture = 2131165592;
    /**
     * The errorid_msg_ fields are listed by numeric suffix, and for 112 through 512 their values
     * rise in step, 2131165595 to 2131165621, one per field. The suffixes are part of each name
     * only; nothing here maps a suffix number to its field, and lookup has to go by field name.
     */
    public static final int errorid_msg_112 = 2131165595;
    public static final int errorid_msg_114 = 2131165596;
    public static final int errorid_msg_200 = 2131165597;
    public static final int errorid_msg_208 = 2131165598;
    public static final int errorid_msg_304 = 2131165599;
    public static final int errorid_msg_306 = 2131165600;
    public static final int errorid_msg_307 = 2131165601;
    public static final int errorid_msg_311 = 2131165602;
    public static final int errorid_msg_312 = 2131165603;
    public static final int errorid_msg_313 = 2131165604;
    public static final int errorid_msg_315 = 2131165605;
    public static final int errorid_msg_316 = 2131165606;
    public static final int errorid_msg_317 = 2131165607;
    /**
     * errorid_msg_317_alternate takes 2131165608, between 317 at 2131165607 and 318 at 2131165609,
     * so the base entry and its alternate are adjacent in value.
     */
    public static final int errorid_msg_317_alternate = 2131165608;
    public static final int errorid_msg_318 = 2131165609;
    public static final int errorid_msg_319 = 2131165610;
    public static final int errorid_msg_323 = 2131165611;
    public static final int errorid_msg_326 = 2131165612;
    public static final int errorid_msg_327 = 2131165613;
    public static final int errorid_msg_343 = 2131165614;
    public static final int errorid_msg_400 = 2131165615;
    public static final int errorid_msg_403 = 2131165616;
    public static final int errorid_msg_404 = 2131165617;
    public static final int errorid_msg_503 = 2131165618;
    public static final int errorid_msg_504 = 2131165619;
    public static final int errorid_msg_511 = 2131165620;
    public static final int errorid_msg_512 = 2131165621;
    /**
     * The last three suffixed entries break the run: 519, 520 and 521 hold 2131165795 to
     * 2131165797, far above 512 at 2131165621.
     */
    public static final int errorid_msg_519 = 2131165795;
    public static final int errorid_msg_520 = 2131165796;
    public static final int errorid_msg_521 = 2131165797;
    /**
     * errorid_msg_generic (2131165593) and its title (2131165594) sit just below the suffixed run,
     * although by name they are listed after it because g sorts after any digit.
     */
    public static final int errorid_msg_generic = 2131165593;
    public static final int errorid_msg_generic_title = 2131165594;
    public static final int exit = 2131165776;
    /**
     * The only camelCase name in the file is listed before facebook_account because capital A
     * (code 65) sorts before the underscore (code 95). Its value, 2131165248, places it in the
     * small run holding account_type and xms_scheme.
     */
    public static final int facebookAppId = 2131165248;
    public static final int facebook_account = 2131165770;
    public static final int facebook_connection_verify = 2131165427;
    public static final int facebook_scan = 2131165425;
    public static final int facebook_share_failed = 2131165837;
    public static final int facebook_share_msg_action = 2131165709;
    public static final int facebook_share_msg_description = 2131165710;
    public static final int facebook_share_picture_failed = 2131165715;
    public static final int facebook_share_picture_success = 2131165714;
    public static final int facebook_share_succeed = 2131165838;
    public static final int facebook_share_title = 2131165708;
    public static final int failed_to_set_picture = 2131165705;
    public static final int fbconnect_cannot_connect = 2131165771;
    public static final int feedback = 2131165275;
    public static final int free_sms_amount = 2131165824;
    public static final int free_sms_credits = 2131165815;
    public static final int from_addressbook = 2131165280;
    public static final int from_facebook = 2131165279;
    public static final int full_name = 2131165269;
    public static final int full_screen = 2131165292;
    public static final int gallery = 2131165850;
    public static final int go_back = 2131165255;
    public static final int google_account_authenticator_cancelled = 2131165438;
    public static final int google_account_authenticator_cannot_connect = 2131165439;
    public static final int google_account_authenticator_explanation = 2131165437;
    public static final int google_account_authenticator_title = 2131165436;
    public static final int google_scan = 2131165426;
    /**
     * The nineteen group_chat_ fields cover 2131165499 to 2131165517 exactly, from leave_me_info
     * at 2131165499 to zigzag_info at 2131165517. Paired entries sit adjacent but not in name
     * order: leave_question 2131165501 and leave_question_extended 2131165502; leave_info
     * 2131165513 and leave_info_extended 2131165514.
     */
    public static final int group_chat_empty_group_conversation = 2131165516;
    public static final int group_chat_end_of_conversation = 2131165500;
    public static final int group_chat_incompatible_contacts = 2131165515;
    public static final int group_chat_join_me_added_other = 2131165506;
    public static final int group_chat_join_other_added_me = 2131165508;
    public static final int group_chat_join_other_added_me_to = 2131165509;
    public static final int group_chat_join_other_added_other = 2131165505;
    public static final int group_chat_leave_info = 2131165513;
    public static final int group_chat_leave_info_extended = 2131165514;
    public static final int group_chat_leave_me_info = 2131165499;
    public static final int group_chat_leave_other_info = 2131165504;
    public static final int group_chat_leave_other_removed_other = 2131165507;
    public static final int group_chat_leave_question = 2131165501;
    public static final int group_chat_leave_question_extended = 2131165502;
    public static final int group_chat_mute_disabled_info = 2131165512;
    public static final int group_chat_mute_enabled_info = 2131165503;
    public static final int group_chat_topic_changed_by_me = 2131165511;
    public static final int group_chat_topic_changed_by_other = 2131165510;
    public static final int group_chat_zigzag_info = 2131165517;
    public static final int group_conversation = 2131165297;
    public static final int group_options_mute_description = 2131165831;
    public static final int group_wall_notifications_title = 2131165811;
    public static final int group_wall_widget_list_error = 2131165809;
    public static final int group_wall_widget_list_searching = 2131165810;
    public static final int groups = 2131165734;
    public static final int help = 2131165306;
    public static final int home = 2131165268;
    public static final int invalid_email = 2131165766;
    public static final int invalid_phone_number = 2131165591;
    /**
     * invitation_ and invite_promo_ entries run 2131165364 to 2131165378, from
     * invitation_title_welcome at the bottom to invite_promo_skip_button at the top.
     * invite_select_all (2131165767) and invite_deselect_all (2131165768) lie elsewhere, with
     * invite_template at 2131165769.
     */
    public static final int invitation_contact_facebook_tap_invite = 2131165371;
    public static final int invitation_contact_have_been_added = 2131165369;
    public static final int invitation_contact_invite = 2131165366;
    public static final int invitation_contact_invite_more = 2131165368;
    public static final int invitation_contact_invited = 2131165367;
    public static final int invitation_contact_tap_invite = 2131165370;
    public static final int invitation_empty_list_loading = 2131165373;
    public static final int invitation_empty_list_title = 2131165372;
    public static final int invitation_sent = 2131165281;
    public static final int invitation_sms = 2131165374;
    public static final int invitation_title_invite = 2131165365;
    public static final int invitation_title_welcome = 2131165364;
    public static final int invite_deselect_all = 2131165768;
    public static final int invite_friend = 2131165283;
    public static final int invite_friend_not_xms_user = 2131165284;
    public static final int invite_friends = 2131165404;
    public static final int invite_promo_accept_button = 2131165377;
    public static final int invite_promo_description = 2131165376;
    public static final int invite_promo_skip_button = 2131165378;
    public static final int invite_promo_title = 2131165375;
    public static final int invite_select_all = 2131165767;
    public static final int invite_template = 2131165769;
    public static final int invited_failure = 2131165814;
    public static final int invited_failure_one_person = 2131165826;
    public static final int invited_successfully = 2131165813;
    public static final int invited_successfully_one_person = 2131165825;
    public static final int is_online = 2131165475;
    public static final int is_typing = 2131165476;
    public static final int last_seen = 2131165477;
    public static final int last_seen_some_time_ago = 2131165478;
    public static final int layers_hint = 2131165832;
    public static final int loading = 2131165772;
    public static final int location = 2131165698;
    /**
     * location_client_ulr_ fields hold 2131165203 to 2131165205, between
     * auth_client_requested_by_msg (2131165202) and the first com_facebook_ value (2131165206).
     */
    public static final int location_client_ulr_inactive_age_under_13 = 2131165203;
    public static final int location_client_ulr_inactive_age_unknown = 2131165204;
    public static final int location_client_ulr_inactive_unknown_restriction = 2131165205;
    public static final int location_map_title = 2131165684;
    public static final int main = 2131165300;
    public static final int main_package = 2131165250;
    public static final int map = 2131165304;
    /**
     * The map layer values rise in the order normal 2131165833, satellite 2131165834, terrain
     * 2131165835, hybrid 2131165836, with layers_hint at 2131165832 just below; by name hybrid is
     * listed first.
     */
    public static final int map_layer_hybrid = 2131165836;
    public static final int map_layer_normal = 2131165833;
    public static final int map_layer_satellite = 2131165834;
    public static final int map_layer_terrain = 2131165835;
    public static final int map_long_press = 2131165700;
    public static final int map_send_this_location = 2131165689;
    public static final int map_tap_for_location_settings = 2131165695;
    public static final int map_waiting_for_address = 2131165691;
    public static final int map_waiting_for_location = 2131165694;
    public static final int media_failed_save_to_location = 2131165808;
    public static final int media_saved_to_location = 2131165807;
    /**
     * Paired menu_ actions hold adjacent values: block 2131165580 and unblock 2131165581, mute
     * 2131165582 and unmute 2131165583, favorite 2131165744 and unfavorite 2131165745. The picture
     * menu entries sit apart at 2131165701 to 2131165704.
     */
    public static final int menu_add_stamp = 2131165586;
    public static final int menu_block = 2131165580;
    public static final int menu_cancel = 2131165579;
    public static final int menu_copy = 2131165577;
    public static final int menu_delete_contact = 2131165584;
    public static final int menu_delete_xms_contact = 2131165585;
    public static final int menu_email_conversation = 2131165763;
    public static final int menu_favorite = 2131165744;
    public static final int menu_leave = 2131165576;
    public static final int menu_mute = 2131165582;
    public static final int menu_picture_from_camera = 2131165703;
    public static final int menu_picture_from_gallery = 2131165704;
    public static final int menu_picture_title = 2131165701;
    public static final int menu_picture_use_facebook = 2131165702;
    public static final int menu_resend = 2131165578;
    public static final int menu_unblock = 2131165581;
    public static final int menu_unfavorite = 2131165745;
    public static final int menu_unmute = 2131165583;
    public static final int messages = 2131165263;
    public static final int mobile = 2131165301;
    public static final int more_contacts = 2131165277;
    public static final int more_describe_issues = 2131165575;
    public static final int more_details = 2131165759;
    public static final int more_feedback = 2131165572;
    public static final int more_support = 2131165573;
    public static final int more_terms = 2131165574;
    public static final int more_version = 2131165571;
    /**
     * msg_location_sent (2131165686) and msg_location_received (2131165687) are adjacent, while
     * received_from is 2131165699; the sticker trio instead runs received 2131165731,
     * received_from 2131165732, sent 2131165733.
     */
    public static final int msg_location_received = 2131165687;
    public static final int msg_location_received_from = 2131165699;
    public static final int msg_location_sent = 2131165686;
    public static final int msg_sticker_received = 2131165731;
    public static final int msg_sticker_received_from = 2131165732;
    public static final int msg_sticker_sent = 2131165733;
    /**
     * msg_widget_ values run created_by 2131165754, updated_by 2131165755, updated 2131165756,
     * created 2131165757, updated_by_me 2131165758, while msg_widget_sent lies apart at
     * 2131165788.
     */
    public static final int msg_widget_created = 2131165757;
    public static final int msg_widget_created_by = 2131165754;
    public static final int msg_widget_sent = 2131165788;
    public static final int msg_widget_updated = 2131165756;
    public static final int msg_widget_updated_by = 2131165755;
    public static final int msg_widget_updated_by_me = 2131165758;
    public static final int mutual_friends = 2131165830;
    public static final int nearby_title = 2131165782;
    public static final int new_label = 2131165264;
    public static final int new_message_notification_text = 2131165460;
    public static final int no = 2131165779;
    public static final int no_contact_to_select = 2131165859;
    public static final int no_data_connection = 2131165587;
    public static final int no_data_connection_message = 2131165590;
    public static final int no_pending_notifications = 2131165848;
    public static final int no_thanks = 2131165259;
    public static final int notification_center = 2131165846;
    /**
     * notification_ entries mostly fill 2131165307 to 2131165316: new_msgs is the lowest, then
     * new_group_conversations, new_contacts, new_contact_discovered, new_contact_added and
     * say_hi_to, followed by facebook then google pairs, each x_friends one below its no_friends.
     * group_topics_changed (2131165785) and sticker_received (2131165735) lie outside.
     */
    public static final int notification_facebook_added_no_friends = 2131165314;
    public static final int notification_facebook_added_x_friends = 2131165313;
    public static final int notification_google_added_no_friends = 2131165316;
    public static final int notification_google_added_x_friends = 2131165315;
    public static final int notification_group_topics_changed = 2131165785;
    public static final int notification_new_contact_added = 2131165311;
    public static final int notification_new_contact_discovered = 2131165310;
    public static final int notification_new_contacts = 2131165309;
    public static final int notification_new_group_conversations = 2131165308;
    public static final int notification_new_message_from = 2131165461;
    public static final int notification_new_msgs = 2131165307;
    public static final int notification_say_hi_to = 2131165312;
    public static final int notification_second_degree_suggestions_message = 2131165805;
    public static final int notification_second_degree_suggestions_title = 2131165799;
    public static final int notification_sticker_received = 2131165735;
    public static final int off = 2131165295;
    /**
     * ok, retry, cancel, exit, done, yes, no, share and save hold consecutive values 2131165773 to
     * 2131165781 in that order, scattered across the name listing.
     */
    public static final int ok = 2131165773;
    public static final int oops = 2131165272;
    public static final int options = 2131165299;
    public static final int photo_preview = 2131165285;
    public static final int pick_a_number = 2131165278;
    public static final int picture_failed_to_save = 2131165496;
    public static final int picture_saved_successfully = 2131165495;
    public static final int placeholder_media_share = 2131165716;
    public static final int play = 2131165291;
    public static final int privacy_policy = 2131165842;
    /**
     * Registration fields use 2131165331 to 2131165344 together with three err_ fields:
     * err_required_field 2131165333, err_required_full_name_field 2131165334 and
     * err_please_enter_number 2131165339. Help entries put each title one below its message, for
     * example help_name_title 2131165341 and help_name_msg 2131165342.
     */
    public static final int reg_displayname_title = 2131165332;
    public static final int register_email = 2131165730;
    public static final int register_phone_info = 2131165322;
    public static final int register_phone_title = 2131165321;
    public static final int registration_connection_issue = 2131165845;
    public static final int registration_email_description = 2131165839;
    public static final int registration_email_welcome_text = 2131165840;
    public static final int registration_help_name_msg = 2131165342;
    public static final int registration_help_name_title = 2131165341;
    public static final int registration_help_number_msg = 2131165344;
    public static final int registration_help_number_title = 2131165343;
    public static final int registration_info = 2131165331;
    public static final int registration_name_number_screen_title = 2131165844;
    public static final int registration_number_confirmation_message = 2131165338;
    public static final int registration_number_confirmation_title = 2131165337;
    public static final int registration_phone_number_hint = 2131165340;
    public static final int registration_phone_number_label = 2131165335;
    public static final int registration_phone_number_label_alternate = 2131165336;
    public static final int reject = 2131165857;
    public static final int remove = 2131165869;
    public static final int resend_email_verification_label_question = 2131165865;
    public static final int retry = 2131165774;
    public static final int save = 2131165781;
    public static final int search = 2131165305;
    public static final int search_contacts_description = 2131165393;
    public static final int search_contacts_hint = 2131165392;
    public static final int second_degree_mutual_contacts = 2131165802;
    public static final int select_photo_gallery = 2131165467;
    public static final int select_video_gallery = 2131165468;
    public static final int send_anyway = 2131165256;
    public static final int send_by_email_chooser_title = 2131165765;
    public static final int send_contact_confirmation_dialog = 2131165858;
    public static final int send_conversation_by_email_body = 2131165762;
    public static final int send_conversation_by_email_subject = 2131165761;
    public static final int send_location = 2131165685;
    /**
     * send_photo_ and send_video_ entries share 2131165462 to 2131165471, alternating photo then
     * video: send_photo 2131165462, send_video 2131165463, send_photo_processing 2131165470,
     * send_video_processing 2131165471. send_video_choose_gallery is the exception at 2131165764.
     */
    public static final int send_photo = 2131165462;
    public static final int send_photo_camera = 2131165465;
    public static final int send_photo_choose_gallery = 2131165469;
    public static final int send_photo_gallery = 2131165464;
    public static final int send_photo_processing = 2131165470;
    public static final int send_video = 2131165463;
    public static final int send_video_camera = 2131165466;
    public static final int send_video_choose_gallery = 2131165764;
    public static final int send_video_processing = 2131165471;
    public static final int send_xms = 2131165829;
    public static final int sending_invitation = 2131165282;
    public static final int sending_verification_email_to = 2131165863;
    public static final int set_topic = 2131165493;
    public static final int settings = 2131165267;
    /**
     * settings_ fields mostly occupy 2131165524 to 2131165570, beginning with settings_menu and
     * ending with settings_web_xms_code_summary; settings_virtual_number stands apart at
     * 2131165784.
     */
    public static final int settings_conversation = 2131165562;
    public static final int settings_display_pic_sum = 2131165533;
    /**
     * The four font size options hold values in size order, small 2131165565, medium 2131165566,
     * large 2131165567, extra_large 2131165568, while ASCII order lists extra_large, large,
     * medium, small.
     */
    public static final int settings_font_size_extra_large = 2131165568;
    public static final int settings_font_size_large = 2131165567;
    public static final int settings_font_size_medium = 2131165566;
    public static final int settings_font_size_options = 2131165564;
    public static final int settings_font_size_options_sum = 2131165563;
    public static final int settings_font_size_small = 2131165565;
    public static final int settings_general = 2131165526;
    /**
     * The seven light entries are consecutive, so settings_light_n equals 2131165551 plus n for n
     * from 0 to 6; settings_light_3, for example, is 2131165554. That pattern holds only while the
     * numbers stay as written.
     */
    public static final int settings_light_0 = 2131165551;
    public static final int settings_light_1 = 2131165552;
    public static final int settings_light_2 = 2131165553;
    public static final int settings_light_3 = 2131165554;
    public static final int settings_light_4 = 2131165555;
    public static final int settings_light_5 = 2131165556;
    public static final int settings_light_6 = 2131165557;
    public static final int settings_lightoptions = 2131165529;
    public static final int settings_lightoptions_sum = 2131165530;
    public static final int settings_menu = 2131165524;
    public static final int settings_notification = 2131165525;
    public static final int settings_pin_info = 2131165536;
    public static final int settings_secure_conn_info = 2131165559;
    public static final int settings_secure_conn_title = 2131165558;
    public static final int settings_share_pin = 2131165535;
    /**
     * settings_sound_n equals 2131165538 plus n for n from 0 to 12, with settings_sound_silent
     * just below at 2131165537. ASCII ordering lists sound_10, sound_11 and sound_12 straight
     * after sound_1, but sound_2 is 2131165540, still two above sound_0.
     */
    public static final int settings_sound_0 = 2131165538;
    public static final int settings_sound_1 = 2131165539;
    public static final int settings_sound_10 = 2131165548;
    public static final int settings_sound_11 = 2131165549;
    public static final int settings_sound_12 = 2131165550;
    public static final int settings_sound_2 = 2131165540;
    public static final int settings_sound_3 = 2131165541;
    public static final int settings_sound_4 = 2131165542;
    public static final int settings_sound_5 = 2131165543;
    public static final int settings_sound_6 = 2131165544;
    public static final int settings_sound_7 = 2131165545;
    public static final int settings_sound_8 = 2131165546;
    public static final int settings_sound_9 = 2131165547;
    public static final int settings_sound_silent = 2131165537;
    public static final int settings_soundoptions = 2131165531;
    public static final int settings_soundoptions_sum = 2131165532;
    public static final int settings_vibrate_new_contact_and_message = 2131165561;
    public static final int settings_vibrate_new_message_only = 2131165560;
    public static final int settings_vibration = 2131165527;
    public static final int settings_vibration_sum = 2131165528;
    public static final int settings_virtual_number = 2131165784;
    public static final int settings_web_xms_code_summary = 2131165570;
    public static final int settings_web_xms_code_title = 2131165569;
    public static final int settings_your_pin = 2131165534;
    public static final int share = 2131165780;
    public static final int share_dialog_button = 2131165707;
    public static final int share_dialog_title = 2131165706;
    /**
     * share_ message entries run picture_subject 2131165480, video_subject 2131165481,
     * picture_body 2131165482, msg_with_pin 2131165483, msg_subject 2131165484, msg_content
     * 2131165485, unrelated to their listing order.
     */
    public static final int share_msg_content = 2131165485;
    public static final int share_msg_subject = 2131165484;
    public static final int share_msg_with_pin = 2131165483;
    public static final int share_picture_body = 2131165482;
    public static final int share_picture_subject = 2131165480;
    public static final int share_video_subject = 2131165481;
    public static final int shared_media = 2131165828;
    public static final int sms_free = 2131165816;
    public static final int sms_normal = 2131165817;
    public static final int stamps_gallery_title = 2131165711;
    public static final int stamps_help_bubble_text = 2131165712;
    public static final int stamps_help_bubble_text_in_bubble = 2131165713;
    public static final int starting_new_conversation = 2131165790;
    public static final int starting_new_group_conversation = 2131165497;
    public static final int support = 2131165274;
    public static final int tap_and_hold = 2131165459;
    public static final int terms_use = 2131165843;
    public static final int toast_msg_you_already_have_account = 2131165794;
    public static final int type_your_message = 2131165494;
    public static final int unknown = 2131165289;
    public static final int unknown_location_received = 2131165693;
    public static final int unknown_location_sent = 2131165692;
    public static final int verification_request_failed = 2131165747;
    public static final int verification_request_success = 2131165746;
    /**
     * verify_ and verify_dialog_ fields fill 2131165345 to 2131165363: verify_sms_post_string is
     * the lowest, and each dialog pair puts title before message, as with connectionfailure_title
     * 2131165356 and connectionfailure_message 2131165357.
     */
    public static final int verify_button_edit = 2131165350;
    public static final int verify_dialog_connectionfailure_message = 2131165357;
    public static final int verify_dialog_connectionfailure_title = 2131165356;
    public static final int verify_dialog_failure_message_generic = 2131165355;
    public static final int verify_dialog_failure_message_intrusive_go_sms_pro = 2131165353;
    public static final int verify_dialog_failure_message_intrusive_other = 2131165354;
    public static final int verify_dialog_failure_title = 2131165352;
    public static final int verify_dialog_new_profile = 2131165362;
    public static final int verify_dialog_number_in_use_message = 2131165361;
    public static final int verify_dialog_number_in_use_title = 2131165360;
    public static final int verify_dialog_recover_profile = 2131165363;
    public static final int verify_dialog_sim_card_error_message = 2131165359;
    public static final int verify_dialog_sim_card_error_title = 2131165358;
    public static final int verify_dialog_success_title = 2131165351;
    /**
     * verify_email_ entries split into two runs: not_set_yet 2131165736, verify_email 2131165737,
     * resend_verification 2131165738, verified 2131165739, not_verified 2131165740; then failed
     * 2131165748 through success 2131165751. The verification_request_ pair, success 2131165746
     * and failed 2131165747, sits between them.
     */
    public static final int verify_email = 2131165737;
    public static final int verify_email_failed = 2131165748;
    public static final int verify_email_failed_already_verified = 2131165749;
    public static final int verify_email_failed_code_expired = 2131165750;
    public static final int verify_email_not_set_yet = 2131165736;
    public static final int verify_email_not_verified = 2131165740;
    public static final int verify_email_resend_verification = 2131165738;
    public static final int verify_email_success = 2131165751;
    public static final int verify_email_verified = 2131165739;
    public static final int verify_info = 2131165346;
    public static final int verify_sending = 2131165349;
    public static final int verify_sms_post_string = 2131165345;
    public static final int verify_trouble = 2131165348;
    public static final int verify_waiting = 2131165347;
    public static final int video_preview = 2131165290;
    public static final int view_all = 2131165849;
    public static final int warning_account_merge_in_progress = 2131165632;
    public static final int warning_label = 2131165823;
    /**
     * The nine web_xms_ fields cover 2131165717 to 2131165725 exactly, from title at the bottom to
     * code_request_error at the top.
     */
    public static final int web_xms_code_expired = 2131165722;
    public static final int web_xms_code_expires_in = 2131165721;
    public static final int web_xms_code_request_error = 2131165725;
    public static final int web_xms_get_code = 2131165723;
    public static final int web_xms_get_code_error = 2131165724;
    public static final int web_xms_login_with_code = 2131165720;
    public static final int web_xms_title = 2131165717;
    public static final int web_xms_use_xms_on_web = 2131165718;
    public static final int web_xms_visit_web_xms = 2131165719;
    /**
     * welcome_ and welcomeback_ values interleave with register_phone_: welcomeback_title
     * 2131165317 through new_number 2131165320, register_phone_title 2131165321 and info
     * 2131165322, welcome_step3 2131165323, then the page titles and descriptions up to
     * welcome_facebook_succeeded at 2131165330.
     */
    public static final int welcome_facebook_succeeded = 2131165330;
    public static final int welcome_get_started = 2131165328;
    public static final int welcome_page1_description = 2131165325;
    public static final int welcome_page1_title = 2131165324;
    public static final int welcome_page2_description = 2131165327;
    public static final int welcome_page2_title = 2131165326;
    public static final int welcome_reconnect_facebook = 2131165329;
    public static final int welcome_step3 = 2131165323;
    public static final int welcomeback_device_number = 2131165319;
    public static final int welcomeback_info = 2131165318;
    public static final int welcomeback_new_number = 2131165320;
    public static final int welcomeback_title = 2131165317;
    /**
     * whats_new_ values put each title before its page: whats_new_title 2131165675, page1_title
     * 2131165676, page1 bodies 2131165677 and 2131165678, page2_title 2131165679, page2_body1
     * 2131165680, steps 2131165681 to 2131165683. Name order instead lists bodies before titles.
     */
    public static final int whats_new_page1_body1 = 2131165677;
    public static final int whats_new_page1_body2 = 2131165678;
    public static final int whats_new_page1_title = 2131165676;
    public static final int whats_new_page2_body1 = 2131165680;
    public static final int whats_new_page2_step1 = 2131165681;
    public static final int whats_new_page2_step2 = 2131165682;
    public static final int whats_new_page2_step3 = 2131165683;
    public static final int whats_new_page2_title = 2131165679;
    public static final int whats_new_title = 2131165675;
    /**
     * widgets (2131165726), widget_list_title (2131165727), widget_list_loading (2131165728) and
     * widget_list_empty (2131165729) are consecutive; widget_title is separate at 2131165760.
     */
    public static final int widget_list_empty = 2131165729;
    public static final int widget_list_loading = 2131165728;
    public static final int widget_list_title = 2131165727;
    public static final int widget_title = 2131165760;
    public static final int widgets = 2131165726;
    public static final int work = 2131165302;
    public static final int xms_photos_moved_to_sdcard = 2131165474;
    /**
     * 2131165249 sits in the nine-value run with account_type and facebookAppId, though xms_scheme
     * is listed near the end by name.
     */
    public static final int xms_scheme = 2131165249;
    public static final int yes = 2131165778;
    /**
     * The last field by name holds 2131165296, in the short general label run. A new field keeps
     * the ASCII name order only if it is placed by name, and its value then shows nothing about
     * where it is listed.
     */
    public static final int you = 2131165296;
}
