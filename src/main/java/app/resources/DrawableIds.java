/*
 * Holds int resource identifiers for drawables as public static final fields, so code can pass a
 * name instead of a raw number. Each field gets its value in one of two ways: directly in its
 * declaration, or left blank and assigned in the static block at the end. The two kinds behave
 * differently for callers. javac copies the inline values into every class that uses them. The
 * block-assigned ones are read from this class at run time, which makes the JVM initialize it
 * first. Together they cover 2131165184 through 2131165269 with no value skipped or repeated,
 * followed by a few higher runs.
 */
package app.resources;

public final class DrawableIds {
	/**
	 * Blank final, so it is not a compile-time constant. Its value, 2131165184, the lowest in the
	 * class, comes from the static block. Because of that it cannot serve as a switch case label
	 * or an annotation argument.
	 */
	static public final int abc_ab_share_pack_mtrl_alpha;
	/**
	 * Inline constant: classes compiled against 2131165185 keep that number even if it changes
	 * here, until they are recompiled too.
	 */
	static public final int abc_action_bar_item_background_material = 2131165185;
	static public final int abc_btn_borderless_material;
	static public final int abc_btn_check_material;
	static public final int abc_btn_check_material_anim;
	/**
	 * Declaration order follows value order, so inline and block-assigned fields interleave:
	 * 2131165187 and 2131165188 come from the block, then this field takes 2131165189 directly.
	 */
	static public final int abc_btn_check_to_on_mtrl_000 = 2131165189;
	static public final int abc_btn_check_to_on_mtrl_015 = 2131165190;
	static public final int abc_btn_colored_material;
	static public final int abc_btn_default_mtrl_shape;
	static public final int abc_btn_radio_material;
	static public final int abc_btn_radio_material_anim;
	static public final int abc_btn_radio_to_on_mtrl_000 = 2131165195;
	static public final int abc_btn_radio_to_on_mtrl_015 = 2131165196;
	static public final int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
	static public final int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
	static public final int abc_cab_background_internal_bg;
	static public final int abc_cab_background_top_material;
	static public final int abc_cab_background_top_mtrl_alpha;
	static public final int abc_control_background_material = 2131165202;
	static public final int abc_dialog_material_background;
	static public final int abc_edit_text_material;
	static public final int abc_ic_ab_back_material;
	static public final int abc_ic_arrow_drop_right_black_24dp = 2131165206;
	static public final int abc_ic_clear_material = 2131165207;
	static public final int abc_ic_commit_search_api_mtrl_alpha;
	static public final int abc_ic_go_search_api_material = 2131165209;
	static public final int abc_ic_menu_copy_mtrl_am_alpha;
	static public final int abc_ic_menu_cut_mtrl_alpha;
	static public final int abc_ic_menu_overflow_material = 2131165212;
	static public final int abc_ic_menu_paste_mtrl_am_alpha;
	static public final int abc_ic_menu_selectall_mtrl_alpha;
	static public final int abc_ic_menu_share_mtrl_alpha;
	static public final int abc_ic_search_api_material = 2131165216;
	static public final int abc_ic_star_black_16dp = 2131165217;
	static public final int abc_ic_star_black_36dp = 2131165218;
	static public final int abc_ic_star_black_48dp = 2131165219;
	static public final int abc_ic_star_half_black_16dp = 2131165220;
	static public final int abc_ic_star_half_black_36dp = 2131165221;
	static public final int abc_ic_star_half_black_48dp = 2131165222;
	static public final int abc_ic_voice_search_api_material = 2131165223;
	static public final int abc_item_background_holo_dark = 2131165224;
	static public final int abc_item_background_holo_light = 2131165225;
	static public final int abc_list_divider_material = 2131165226;
	/**
	 * abc_list_divider_material is 2131165226 and abc_list_focused_holo is 2131165228, so this
	 * blank final gets 2131165227 in the block, which keeps the run unbroken.
	 */
	static public final int abc_list_divider_mtrl_alpha;
	static public final int abc_list_focused_holo = 2131165228;
	static public final int abc_list_longpressed_holo = 2131165229;
	static public final int abc_list_pressed_holo_dark = 2131165230;
	static public final int abc_list_pressed_holo_light = 2131165231;
	static public final int abc_list_selector_background_transition_holo_dark = 2131165232;
	static public final int abc_list_selector_background_transition_holo_light = 2131165233;
	static public final int abc_list_selector_disabled_holo_dark = 2131165234;
	static public final int abc_list_selector_disabled_holo_light = 2131165235;
	static public final int abc_list_selector_holo_dark = 2131165236;
	static public final int abc_list_selector_holo_light = 2131165237;
	static public final int abc_menu_hardkey_panel_mtrl_mult;
	static public final int abc_popup_background_mtrl_mult;
	static public final int abc_ratingbar_indicator_material;
	static public final int abc_ratingbar_material;
	static public final int abc_ratingbar_small_material;
	/**
	 * Five inline constants, 2131165243 to 2131165247, sit between the block-assigned ranges
	 * 2131165238 to 2131165242 and 2131165248 to 2131165255.
	 */
	static public final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
	static public final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
	static public final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
	static public final int abc_scrubber_primary_mtrl_alpha = 2131165246;
	static public final int abc_scrubber_track_mtrl_alpha = 2131165247;
	static public final int abc_seekbar_thumb_material;
	static public final int abc_seekbar_tick_mark_material;
	static public final int abc_seekbar_track_material;
	static public final int abc_spinner_mtrl_am_alpha;
	static public final int abc_spinner_textfield_background_material;
	static public final int abc_switch_thumb_material;
	static public final int abc_switch_track_mtrl_alpha;
	static public final int abc_tab_indicator_material;
	static public final int abc_tab_indicator_mtrl_alpha = 2131165256;
	static public final int abc_text_cursor_material;
	static public final int abc_text_select_handle_left_mtrl_dark;
	static public final int abc_text_select_handle_left_mtrl_light;
	static public final int abc_text_select_handle_middle_mtrl_dark;
	static public final int abc_text_select_handle_middle_mtrl_light;
	static public final int abc_text_select_handle_right_mtrl_dark;
	static public final int abc_text_select_handle_right_mtrl_light;
	static public final int abc_textfield_activated_mtrl_alpha;
	static public final int abc_textfield_default_mtrl_alpha;
	static public final int abc_textfield_search_activated_mtrl_alpha;
	static public final int abc_textfield_search_default_mtrl_alpha;
	static public final int abc_textfield_search_material;
	/**
	 * Highest value of the contiguous run that starts at 2131165184, which gives 86 identifiers in
	 * all.
	 */
	static public final int abc_vector_test = 2131165269;
	/**
	 * The sequence resumes at 2131165273 after 2131165269, and nothing in this class uses
	 * 2131165270 to 2131165272. Every field from here to the end is an inline constant.
	 */
	static public final int btn_checkbox_checked_mtrl = 2131165273;
	static public final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165274;
	static public final int btn_checkbox_unchecked_mtrl = 2131165275;
	static public final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165276;
	static public final int btn_radio_off_mtrl = 2131165277;
	static public final int btn_radio_off_to_on_mtrl_animation = 2131165278;
	static public final int btn_radio_on_mtrl = 2131165279;
	static public final int btn_radio_on_to_off_mtrl_animation = 2131165280;
	/**
	 * Next jump, from 2131165280 to 2131165454; the twelve notification fields then run without a
	 * gap to 2131165465.
	 */
	static public final int notification_action_background = 2131165454;
	static public final int notification_bg = 2131165455;
	static public final int notification_bg_low = 2131165456;
	static public final int notification_bg_low_normal = 2131165457;
	static public final int notification_bg_low_pressed = 2131165458;
	static public final int notification_bg_normal = 2131165459;
	static public final int notification_bg_normal_pressed = 2131165460;
	static public final int notification_icon_background = 2131165461;
	static public final int notification_template_icon_bg = 2131165462;
	static public final int notification_template_icon_low_bg = 2131165463;
	static public final int notification_tile_bg = 2131165464;
	static public final int notify_panel_notification_icon_bg = 2131165465;
	/**
	 * Last run of two values, 2131165485 and 2131165486, the largest in the class.
	 */
	static public final int tooltip_frame_dark = 2131165485;
	static public final int tooltip_frame_light = 2131165486;

	static {
		// Runs once when the class is initialized, before any block-assigned field can be read.
		// javac requires each blank final above to be assigned here exactly once, so removing a
		// line or assigning the same field twice stops compilation.
		abc_ab_share_pack_mtrl_alpha = 2131165184;
		abc_btn_borderless_material = 2131165186;
		abc_btn_check_material = 2131165187;
		abc_btn_check_material_anim = 2131165188;
		abc_btn_colored_material = 2131165191;
		abc_btn_default_mtrl_shape = 2131165192;
		abc_btn_radio_material = 2131165193;
		abc_btn_radio_material_anim = 2131165194;
		abc_cab_background_internal_bg = 2131165199;
		abc_cab_background_top_material = 2131165200;
		abc_cab_background_top_mtrl_alpha = 2131165201;
		abc_dialog_material_background = 2131165203;
		abc_edit_text_material = 2131165204;
		abc_ic_ab_back_material = 2131165205;
		abc_ic_commit_search_api_mtrl_alpha = 2131165208;
		abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
		abc_ic_menu_cut_mtrl_alpha = 2131165211;
		abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
		abc_ic_menu_selectall_mtrl_alpha = 2131165214;
		abc_ic_menu_share_mtrl_alpha = 2131165215;
		abc_list_divider_mtrl_alpha = 2131165227;
		abc_menu_hardkey_panel_mtrl_mult = 2131165238;
		abc_popup_background_mtrl_mult = 2131165239;
		abc_ratingbar_indicator_material = 2131165240;
		abc_ratingbar_material = 2131165241;
		abc_ratingbar_small_material = 2131165242;
		abc_seekbar_thumb_material = 2131165248;
		abc_seekbar_tick_mark_material = 2131165249;
		abc_seekbar_track_material = 2131165250;
		abc_spinner_mtrl_am_alpha = 2131165251;
		abc_spinner_textfield_background_material = 2131165252;
		abc_switch_thumb_material = 2131165253;
		abc_switch_track_mtrl_alpha = 2131165254;
		abc_tab_indicator_material = 2131165255;
		abc_text_cursor_material = 2131165257;
		abc_text_select_handle_left_mtrl_dark = 2131165258;
		abc_text_select_handle_left_mtrl_light = 2131165259;
		abc_text_select_handle_middle_mtrl_dark = 2131165260;
		abc_text_select_handle_middle_mtrl_light = 2131165261;
		abc_text_select_handle_right_mtrl_dark = 2131165262;
		abc_text_select_handle_right_mtrl_light = 2131165263;
		abc_textfield_activated_mtrl_alpha = 2131165264;
		abc_textfield_default_mtrl_alpha = 2131165265;
		abc_textfield_search_activated_mtrl_alpha = 2131165266;
		abc_textfield_search_default_mtrl_alpha = 2131165267;
		// Assignments follow ascending value and end at 2131165268, just below the inline
		// abc_vector_test.
		abc_textfield_search_material = 2131165268;
	}
}
