/*
 * Holds one int constant per view identifier, for other code to read by name; the class has no
 * methods, no instances and no state. The values are all distinct and rise strictly in declaration
 * order, with gaps between some neighbours, and nothing here maps a number back to a name. Each
 * field is a static final int with a constant initializer, so Java copies the value into every
 * class that uses it at compile time, and a changed value only reaches code that is recompiled.
 */
package app.resource.ids;

/**
 * All possible res/ids resources
 */
@SuppressWarnings("unused")
public final class ViewIds {
    /**
     * The first three values are consecutive, 2131296257 to 2131296259, and Monospace then jumps
     * to 2131296263; the gaps mean a neighbour's value can't be found by adding one unless the two
     * values are shown to be adjacent.
     */
    public static final int ANVbevel = 2131296257;
    public static final int ANVmiter = 2131296258;
    public static final int ANVround = 2131296259;
    public static final int Monospace = 2131296263;
    /**
     * Names are case-sensitive. None and Uniform here are separate constants from none and uniform
     * further down, with different values (2131296264 against 2131296521, and 2131296270 against
     * 2131296668).
     */
    public static final int None = 2131296264;
    public static final int SansSerif = 2131296267;
    public static final int Serif = 2131296268;
    public static final int Shadow = 2131296269;
    public static final int Uniform = 2131296270;
    /**
     * From action0 at 2131296304 through alertTitle at 2131296332 the values run with no gaps, so
     * inside this block each constant is exactly one above the one before it.
     */
    public static final int action0 = 2131296304;
    public static final int action_bar = 2131296305;
    public static final int action_bar_activity_content = 2131296306;
    public static final int action_bar_container = 2131296307;
    public static final int action_bar_root = 2131296308;
    public static final int action_bar_spinner = 2131296309;
    public static final int action_bar_subtitle = 2131296310;
    public static final int action_bar_title = 2131296311;
    public static final int action_container = 2131296312;
    public static final int action_context_bar = 2131296313;
    public static final int action_divider = 2131296314;
    public static final int action_image = 2131296315;
    public static final int action_menu_divider = 2131296316;
    public static final int action_menu_presenter = 2131296317;
    public static final int action_mode_bar = 2131296318;
    public static final int action_mode_bar_stub = 2131296319;
    public static final int action_mode_close_button = 2131296320;
    public static final int action_text = 2131296321;
    public static final int actions = 2131296322;
    public static final int activity_chooser_view_content = 2131296323;
    public static final int adFullScreenButton = 2131296324;
    public static final int adVpaidView = 2131296325;
    public static final int add = 2131296326;
    public static final int adjust_height = 2131296327;
    public static final int adjust_width = 2131296328;
    public static final int adobe_pass_frame_back_button = 2131296329;
    public static final int adobe_pass_frame_control_area = 2131296330;
    public static final int adobe_pass_frame_title = 2131296331;
    public static final int alertTitle = 2131296332;
    public static final int jalvilixCC = 2131296335;
    public static final int jalvilixControlBar = 2131296336;
    public static final int jalvilixVideo = 2131296337;
    public static final int ap_listView = 2131296338;
    public static final int async = 2131296339;
    public static final int auto = 2131296341;
    public static final int back_color = 2131296342;
    public static final int back_opacity = 2131296343;
    public static final int background = 2131296344;
    public static final int backgroundOpacitySeeker = 2131296345;
    public static final int background_color_layout = 2131296346;
    public static final int background_image = 2131296347;
    public static final int background_opacity_seekbar = 2131296348;
    public static final int bgSpinner = 2131296351;
    public static final int bitrateListButton = 2131296352;
    public static final int blocking = 2131296353;
    public static final int bottom = 2131296354;
    public static final int bottomBarBackground = 2131296355;
    public static final int bottomBarHolder = 2131296356;
    public static final int buttonPanel = 2131296362;
    public static final int cancel_action = 2131296363;
    public static final int cc608Holder = 2131296364;
    public static final int ccRawText = 2131296365;
    public static final int ccText = 2131296366;
    public static final int cc_settings_ui = 2131296367;
    public static final int channelLogo = 2131296370;
    public static final int channelTitle = 2131296371;
    public static final int checkbox = 2131296372;
    public static final int chronometer = 2131296374;
    public static final int closedCaptionButton = 2131296375;
    public static final int contentPanel = 2131296379;
    public static final int controlBar = 2131296380;
    public static final int custom = 2131296382;
    public static final int customPanel = 2131296383;
    public static final int dark = 2131296384;
    public static final int debugArea = 2131296385;
    public static final int debugCloseButton = 2131296386;
    public static final int debugText = 2131296387;
    public static final int decor_content_parent = 2131296388;
    public static final int default_activity_button = 2131296389;
    public static final int detailButton = 2131296395;
    public static final int dfpAdContainer = 2131296396;
    public static final int edgeSelection = 2131296401;
    /**
     * edge_1 to edge_3 are consecutive, 2131296402 to 2131296404, so edge_1 + n gives the id of
     * edge_(n+1) for n from 0 to 2; numbering starts at 1, not 0.
     */
    public static final int edge_1 = 2131296402;
    public static final int edge_2 = 2131296403;
    public static final int edge_3 = 2131296404;
    public static final int edit_query = 2131296405;
    public static final int end = 2131296406;
    public static final int end_padder = 2131296407;
    public static final int errorText = 2131296409;
    public static final int expand_activities_button = 2131296458;
    public static final int expanded_menu = 2131296459;
    public static final int fontSelection = 2131296464;
    public static final int fontSizeSelection = 2131296465;
    public static final int font_scale = 2131296466;
    public static final int font_scale_seekbar = 2131296467;
    public static final int forever = 2131296468;
    public static final int fullscreenButton = 2131296470;
    public static final int home = 2131296475;
    public static final int icon = 2131296477;
    public static final int iconOverlayLayout = 2131296478;
    public static final int icon_group = 2131296479;
    public static final int icon_only = 2131296480;
    public static final int image = 2131296482;
    public static final int info = 2131296484;
    public static final int italic = 2131296487;
    public static final int itemText = 2131296488;
    public static final int item_touch_helper_previous_elevation = 2131296489;
    public static final int largefont = 2131296493;
    public static final int left = 2131296496;
    public static final int light = 2131296497;
    /**
     * line1 and line3 hold adjacent values, 2131296498 and 2131296499, so stepping one up from
     * line1 lands on line3.
     */
    public static final int line1 = 2131296498;
    public static final int line3 = 2131296499;
    public static final int listMode = 2131296500;
    public static final int list_item = 2131296501;
    public static final int liveButton = 2131296502;
    public static final int loading_progress = 2131296503;
    public static final int markerHolder = 2131296504;
    public static final int media_actions = 2131296505;
    public static final int media_route_menu_item = 2131296507;
    public static final int medium_font = 2131296509;
    public static final int message = 2131296510;
    public static final int multiply = 2131296514;
    public static final int mvpdHeader = 2131296515;
    public static final int mvpdText = 2131296516;
    public static final int mvpd_login_webview = 2131296517;
    public static final int noProvider = 2131296520;
    /**
     * none differs in value from None above, so a switch over view ids can carry both as case
     * labels without a duplicate-label compile error.
     */
    public static final int none = 2131296521;
    public static final int normal = 2131296522;
    public static final int notification_background = 2131296523;
    public static final int notification_main_column = 2131296524;
    public static final int notification_main_column_container = 2131296525;
    public static final int opacitySeekbar = 2131296529;
    public static final int overlayButton = 2131296536;
    public static final int parentPanel = 2131296539;
    public static final int playToggle = 2131296541;
    public static final int progress = 2131296544;
    public static final int progressBar = 2131296545;
    public static final int progress_circular = 2131296546;
    public static final int progress_horizontal = 2131296547;
    public static final int radio = 2131296548;
    public static final int right = 2131296549;
    public static final int right_icon = 2131296550;
    public static final int right_side = 2131296551;
    /**
     * Row ids follow the order of the names, not the row numbers. row_1 is 2131296554 and row_10
     * is 2131296555, so row_0 + 2 gives 2131296554, which is row_1, not row_2 (2131296567). Each
     * row has to be looked up through its own constant.
     */
    public static final int row_0 = 2131296552;
    public static final int row_0_text = 2131296553;
    public static final int row_1 = 2131296554;
    public static final int row_10 = 2131296555;
    public static final int row_10_text = 2131296556;
    public static final int row_11 = 2131296557;
    public static final int row_11_text = 2131296558;
    public static final int row_12 = 2131296559;
    public static final int row_12_text = 2131296560;
    public static final int row_13 = 2131296561;
    public static final int row_13_text = 2131296562;
    public static final int row_14 = 2131296563;
    public static final int row_14_text = 2131296564;
    /**
     * Rows 0 to 15 each have a constant, while the paired _text constants here cover rows 0 to 14
     * only. Code that builds a row and its text together from an index therefore has no text id to
     * use for row 15.
     */
    public static final int row_15 = 2131296565;
    /**
     * row_1_text sits at 2131296566, after row_15, which again shows that a row's text id is not
     * its row id plus one in every case. row_0_text is 2131296553, one above row_0, but row_1_text
     * is twelve above row_1.
     */
    public static final int row_1_text = 2131296566;
    public static final int row_2 = 2131296567;
    public static final int row_2_text = 2131296568;
    public static final int row_3 = 2131296569;
    public static final int row_3_text = 2131296570;
    public static final int row_4 = 2131296571;
    public static final int row_4_text = 2131296572;
    public static final int row_5 = 2131296573;
    public static final int row_5_text = 2131296574;
    public static final int row_6 = 2131296575;
    public static final int row_6_text = 2131296576;
    public static final int row_7 = 2131296577;
    public static final int row_7_text = 2131296578;
    public static final int row_8 = 2131296579;
    public static final int row_8_text = 2131296580;
    public static final int row_9 = 2131296581;
    public static final int row_9_text = 2131296582;
    public static final int screen = 2131296583;
    public static final int scrollIndicatorDown = 2131296584;
    public static final int scrollIndicatorUp = 2131296585;
    public static final int scrollView = 2131296586;
    public static final int searchText = 2131296587;
    public static final int search_badge = 2131296588;
    public static final int search_bar = 2131296589;
    public static final int search_button = 2131296590;
    public static final int search_close_btn = 2131296591;
    public static final int search_edit_frame = 2131296592;
    public static final int search_go_btn = 2131296593;
    public static final int search_mag_icon = 2131296594;
    public static final int search_plate = 2131296595;
    public static final int search_src_text = 2131296596;
    public static final int search_voice_btn = 2131296597;
    public static final int secondaryProgress = 2131296598;
    public static final int seekBar = 2131296599;
    public static final int select_dialog_listview = 2131296600;
    public static final int shadow_type_layout = 2131296601;
    public static final int shortcut = 2131296603;
    public static final int signInText = 2131296607;
    public static final int small_font = 2131296608;
    public static final int spacer = 2131296609;
    public static final int spinner_back_color = 2131296611;
    public static final int spinner_color = 2131296612;
    public static final int spinningWheel = 2131296613;
    public static final int split_action_bar = 2131296614;
    public static final int src_atop = 2131296617;
    public static final int src_in = 2131296618;
    public static final int src_over = 2131296619;
    public static final int standard = 2131296620;
    public static final int start = 2131296621;
    public static final int status_bar_latest_event_content = 2131296622;
    public static final int submenuarrow = 2131296624;
    public static final int submit_area = 2131296625;
    public static final int surfaceView = 2131296626;
    public static final int tabMode = 2131296628;
    public static final int tag_transition_group = 2131296634;
    public static final int text = 2131296637;
    public static final int text2 = 2131296638;
    public static final int textSpacerNoButtons = 2131296639;
    public static final int textSpacerNoTitle = 2131296640;
    public static final int text_color = 2131296641;
    public static final int text_color_layout = 2131296642;
    public static final int text_edge_type = 2131296643;
    public static final int text_opacity = 2131296644;
    public static final int text_opacity_seekbar = 2131296645;
    public static final int thumb = 2131296647;
    public static final int time = 2131296649;
    public static final int title = 2131296652;
    public static final int titleDividerNoCustom = 2131296653;
    public static final int title_template = 2131296654;
    public static final int top = 2131296655;
    public static final int topBarBackground = 2131296656;
    public static final int topBarHolder = 2131296657;
    public static final int topPanel = 2131296658;
    public static final int txtSpinner = 2131296659;
    public static final int typeface = 2131296660;
    /**
     * typeface_0 to typeface_3 are consecutive, 2131296661 to 2131296664, so typeface_0 + n gives
     * typeface_n for n from 0 to 3. With n = 4 the sum is 2131296665, which is typeface_layout,
     * and n = 5 gives typeface_title, not further typeface ids.
     */
    public static final int typeface_0 = 2131296661;
    public static final int typeface_1 = 2131296662;
    public static final int typeface_2 = 2131296663;
    public static final int typeface_3 = 2131296664;
    public static final int typeface_layout = 2131296665;
    public static final int typeface_title = 2131296666;
    /**
     * uniform, at 2131296668, is a different constant from Uniform at 2131296270, and a comparison
     * against one never matches the other.
     */
    public static final int uniform = 2131296668;
    public static final int up = 2131296669;
    public static final int videoTime = 2131296672;
    public static final int videoTitle = 2131296673;
    public static final int whyThisAdButton = 2131296678;
    public static final int wide = 2131296679;
    /**
     * wrap_content carries the highest value, 2131296682, and ANVbevel the lowest, 2131296257. A
     * check such as id >= ANVbevel && id <= wrap_content includes every constant here, but it also
     * accepts the numbers in the gaps, so passing it does not show that an id is one of these
     * names.
     */
    public static final int wrap_content = 2131296682;
}
