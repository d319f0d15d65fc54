/*
 * Gives string resources fixed int identifiers as public static final fields, some initialized
 * inline and the rest assigned once in the static block. Together they run from 2131820546 to
 * 2131820572 with no gap, followed by two isolated values.
 */
package app.resources;

public final class StringIds {
	static public final int abc_action_bar_home_description = 2131820546;
	static public final int abc_action_bar_up_description;
	static public final int abc_action_menu_overflow_description = 2131820548;
	static public final int abc_action_mode_done = 2131820549;
	static public final int abc_activity_chooser_view_see_all = 2131820550;
	static public final int abc_activitychooserview_choose_application = 2131820551;
	static public final int abc_capital_off = 2131820552;
	static public final int abc_capital_on = 2131820553;
	/**
	 * The ten shortcut-label fields from here through abc_prepend_shortcut_label are blank finals
	 * that take consecutive values 2131820554 to 2131820563 in the block.
	 */
	static public final int abc_menu_alt_shortcut_label;
	static public final int abc_menu_ctrl_shortcut_label;
	static public final int abc_menu_delete_shortcut_label;
	static public final int abc_menu_enter_shortcut_label;
	static public final int abc_menu_function_shortcut_label;
	static public final int abc_menu_meta_shortcut_label;
	static public final int abc_menu_shift_shortcut_label;
	static public final int abc_menu_space_shortcut_label;
	static public final int abc_menu_sym_shortcut_label;
	static public final int abc_prepend_shortcut_label;
	static public final int abc_search_hint = 2131820564;
	static public final int abc_searchview_description_clear = 2131820565;
	static public final int abc_searchview_description_query = 2131820566;
	static public final int abc_searchview_description_search;
	static public final int abc_searchview_description_submit = 2131820568;
	static public final int abc_searchview_description_voice = 2131820569;
	static public final int abc_shareactionprovider_share_with = 2131820570;
	static public final int abc_shareactionprovider_share_with_application = 2131820571;
	static public final int abc_toolbar_collapse_description = 2131820572;
	/**
	 * Jumps from 2131820572 to 2131820696; the last two fields stand apart from the contiguous
	 * run.
	 */
	static public final int search_menu_title = 2131820696;
	static public final int status_bar_notification_info_overflow = 2131820699;

	static {
		// Executed once at class initialization. Because these twelve fields are set here rather
		// than in their declarations, code using them reads the field at run time instead of
		// holding a copied constant.
		abc_action_bar_up_description = 2131820547;
		abc_menu_alt_shortcut_label = 2131820554;
		abc_menu_ctrl_shortcut_label = 2131820555;
		abc_menu_delete_shortcut_label = 2131820556;
		abc_menu_enter_shortcut_label = 2131820557;
		abc_menu_function_shortcut_label = 2131820558;
		abc_menu_meta_shortcut_label = 2131820559;
		abc_menu_shift_shortcut_label = 2131820560;
		abc_menu_space_shortcut_label = 2131820561;
		abc_menu_sym_shortcut_label = 2131820562;
		abc_prepend_shortcut_label = 2131820563;
		abc_searchview_description_search = 2131820567;
	}
}
