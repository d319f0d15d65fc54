/*
 * Maps layout names to int resource identifiers in the same two forms as the other identifier
 * classes: constants initialized where declared, and blank finals set in the static block at the
 * bottom. Inline values are copied into calling classes at compile time, while block-assigned ones
 * are read through this class at run time. The fields cover 2131492864 through 2131492891 without
 * a gap, then scattered higher values ending at 2131492947.
 */
package app.resources;

public final class LayoutIds {
	/**
	 * Lowest value in the class, 2131492864, assigned in the static block rather than here.
	 */
	static public final int abc_action_bar_title_item;
	static public final int abc_action_bar_up_container = 2131492865;
	static public final int abc_action_menu_item_layout;
	static public final int abc_action_menu_layout;
	static public final int abc_action_mode_bar = 2131492868;
	static public final int abc_action_mode_close_item_material;
	static public final int abc_activity_chooser_view = 2131492870;
	static public final int abc_activity_chooser_view_list_item = 2131492871;
	static public final int abc_alert_dialog_button_bar_material = 2131492872;
	static public final int abc_alert_dialog_material = 2131492873;
	static public final int abc_alert_dialog_title_material = 2131492874;
	static public final int abc_cascading_menu_item_layout;
	static public final int abc_dialog_title_material;
	static public final int abc_expanded_menu_layout;
	static public final int abc_list_menu_item_checkbox;
	static public final int abc_list_menu_item_icon;
	static public final int abc_list_menu_item_layout;
	static public final int abc_list_menu_item_radio;
	static public final int abc_popup_menu_header_item_layout;
	static public final int abc_popup_menu_item_layout;
	static public final int abc_screen_content_include = 2131492884;
	static public final int abc_screen_simple;
	static public final int abc_screen_simple_overlay_action_mode;
	static public final int abc_screen_toolbar;
	static public final int abc_search_dropdown_item_icons_2line;
	static public final int abc_search_view;
	static public final int abc_select_dialog_material = 2131492890;
	static public final int abc_tooltip;
	/**
	 * First value past the contiguous run: after 2131492891 for abc_tooltip, the next identifier
	 * used here is 2131492903.
	 */
	static public final int custom_dialog = 2131492903;
	static public final int notification_action = 2131492925;
	static public final int notification_action_tombstone = 2131492926;
	static public final int notification_template_custom_big = 2131492933;
	static public final int notification_template_icon_group = 2131492934;
	static public final int notification_template_part_chronometer = 2131492938;
	static public final int notification_template_part_time = 2131492939;
	static public final int select_dialog_item_material = 2131492944;
	static public final int select_dialog_multichoice_material = 2131492945;
	static public final int select_dialog_singlechoice_material = 2131492946;
	/**
	 * Declared last and given the largest value, 2131492947, one above
	 * select_dialog_singlechoice_material. It is set in the block, so it cannot appear as a switch
	 * case label.
	 */
	static public final int support_simple_spinner_dropdown_item;

	static {
		// Class initialization runs this block once, and every blank final above needs exactly one
		// assignment here or the class does not compile.
		abc_action_bar_title_item = 2131492864;
		abc_action_menu_item_layout = 2131492866;
		abc_action_menu_layout = 2131492867;
		abc_action_mode_close_item_material = 2131492869;
		abc_cascading_menu_item_layout = 2131492875;
		abc_dialog_title_material = 2131492876;
		abc_expanded_menu_layout = 2131492877;
		abc_list_menu_item_checkbox = 2131492878;
		abc_list_menu_item_icon = 2131492879;
		abc_list_menu_item_layout = 2131492880;
		abc_list_menu_item_radio = 2131492881;
		abc_popup_menu_header_item_layout = 2131492882;
		abc_popup_menu_item_layout = 2131492883;
		abc_screen_simple = 2131492885;
		abc_screen_simple_overlay_action_mode = 2131492886;
		abc_screen_toolbar = 2131492887;
		abc_search_dropdown_item_icons_2line = 2131492888;
		abc_search_view = 2131492889;
		abc_tooltip = 2131492891;
		support_simple_spinner_dropdown_item = 2131492947;
	}
}
