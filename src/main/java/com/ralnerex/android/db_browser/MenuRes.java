/*
 * Holds 12 named int values as public static non-final fields, running without a gap from
 * 2131689472 to 2131689483 in declaration order; chat and home here are distinct from the
 * same-named LayoutRes fields and hold different numbers.
 */
package com.ralnerex.android.db_browser;

public final class MenuRes {

    public static int chat = 2131689472;
    public static int db_menu = 2131689473;
    public static int db_profiles_menu = 2131689474;
    public static int dev_info_menu = 2131689475;
    public static int dev_tools = 2131689476;
    public static int display_location_map = 2131689477;
    public static int fullscreen_media_viewer = 2131689478;
    public static int group_wall_options = 2131689479;
    public static int home = 2131689480;
    public static int invitation_activity = 2131689481;
    public static int photo_preview = 2131689482;
    public static int widget_view = 2131689483;
}
