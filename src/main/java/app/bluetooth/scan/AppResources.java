/*
 * Holds int resource IDs as compile-time constants, so code can name string resources instead of
 * writing literal values. The values are passed where Android expects a resource ID, such as
 * Context.getString. In the shown code the only reader is BluetoothScanner.getPrefs, which uses
 * stored_devices_filename. The values are fixed literals, so they must agree with the resources
 * the app is built with, or a lookup throws Resources.NotFoundException or returns another string.
 */
package app.bluetooth.scan;

/**
 * The class is final and has only static constants, so it holds no per-instance state and its
 * fields are read directly by class name.
 */
public final class AppResources {
    /**
     * The abc_ constants take consecutive values from here through
     * abc_toolbar_collapse_description, and none of them is read in the shown code.
     */
    public static final int abc_action_bar_home_description = 2131689522;
    public static final int abc_action_bar_up_description = 2131689523;
    public static final int abc_action_menu_overflow_description = 2131689524;
    public static final int abc_action_mode_done = 2131689525;
    public static final int abc_activity_chooser_view_see_all = 2131689526;
    public static final int abc_activitychooserview_choose_application = 2131689527;
    public static final int abc_capital_off = 2131689528;
    public static final int abc_capital_on = 2131689529;
    public static final int abc_font_family_body_1_material = 2131689530;
    public static final int abc_font_family_body_2_material = 2131689531;
    public static final int abc_font_family_button_material = 2131689532;
    public static final int abc_font_family_caption_material = 2131689533;
    public static final int abc_font_family_display_1_material = 2131689534;
    public static final int abc_font_family_display_2_material = 2131689535;
    public static final int abc_font_family_display_3_material = 2131689536;
    public static final int abc_font_family_display_4_material = 2131689537;
    public static final int abc_font_family_headline_material = 2131689538;
    public static final int abc_font_family_menu_material = 2131689539;
    public static final int abc_font_family_subhead_material = 2131689540;
    public static final int abc_font_family_title_material = 2131689541;
    public static final int abc_menu_alt_shortcut_label = 2131689542;
    public static final int abc_menu_ctrl_shortcut_label = 2131689543;
    public static final int abc_menu_delete_shortcut_label = 2131689544;
    public static final int abc_menu_enter_shortcut_label = 2131689545;
    public static final int abc_menu_function_shortcut_label = 2131689546;
    public static final int abc_menu_meta_shortcut_label = 2131689547;
    public static final int abc_menu_shift_shortcut_label = 2131689548;
    public static final int abc_menu_space_shortcut_label = 2131689549;
    public static final int abc_menu_sym_shortcut_label = 2131689550;
    public static final int abc_prepend_shortcut_label = 2131689551;
    public static final int abc_search_hint = 2131689552;
    public static final int abc_searchview_description_clear = 2131689553;
    public static final int abc_searchview_description_query = 2131689554;
    public static final int abc_searchview_description_search = 2131689555;
    public static final int abc_searchview_description_submit = 2131689556;
    public static final int abc_searchview_description_voice = 2131689557;
    public static final int abc_shareactionprovider_share_with = 2131689558;
    public static final int abc_shareactionprovider_share_with_application = 2131689559;
    public static final int abc_toolbar_collapse_description = 2131689560;
    /**
     * The last four constants are not consecutive with the group above or with each other, so each
     * has to be checked on its own against the resources.
     */
    public static final int app_name = 2131689566;
    public static final int search_menu_title = 2131689711;
    public static final int status_bar_notification_info_overflow = 2131689729;
    /**
     * BluetoothScanner.getPrefs resolves this ID to the SharedPreferences file name, so pointing
     * it at another string switches to a different preferences file.
     */
    public static final int stored_devices_filename = 2131689730;
}
