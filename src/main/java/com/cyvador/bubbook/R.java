package com.cyvador.bubbook;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int food_names_english = 2130968581;
  }

  public static final class color {
    private color() {}

    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int bottle = 2131034147;

    public static int bottle_btn_text = 2131034148;

    public static int bottle_soft = 2131034149;

    public static int bottle_tint = 2131034150;

    public static int breast = 2131034151;

    public static int breast_active = 2131034152;

    public static int breast_soft = 2131034153;

    public static int breast_tint = 2131034154;

    public static int ic_launcher_background = 2131034219;

    public static int ink = 2131034220;

    public static int ink2 = 2131034221;

    public static int ink3 = 2131034222;

    public static int live_timer_dash = 2131034223;

    public static int live_timer_dot = 2131034224;

    public static int live_timer_hard = 2131034225;

    public static int live_timer_ink = 2131034226;

    public static int live_timer_muted = 2131034227;

    public static int live_timer_on_accent = 2131034228;

    public static int live_timer_paper = 2131034229;

    public static int live_timer_tape = 2131034230;

    public static int on_sleep = 2131034246;

    public static int sleep = 2131034261;

    public static int sleep_soft = 2131034262;

    public static int sleep_tint = 2131034263;

    public static int surface = 2131034264;

    public static int surface2 = 2131034265;

    public static int widget_preview_card_rim = 2131034276;

    public static int widget_preview_chip_rim = 2131034277;

    public static int widget_preview_subcard_bg = 2131034278;

    public static int widget_preview_subcard_rim = 2131034279;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_feed_timer = 2131165308;

    public static int ic_launcher_foreground = 2131165309;

    public static int ic_launcher_monochrome = 2131165310;

    public static int ic_live_breast = 2131165311;

    public static int ic_live_sleep = 2131165312;

    public static int ic_live_walk = 2131165313;

    public static int ic_reminder = 2131165314;

    public static int ic_soothe = 2131165315;

    public static int ic_update = 2131165316;

    public static int live_timer_btn_end = 2131165317;

    public static int live_timer_btn_pause = 2131165318;

    public static int live_timer_dot = 2131165319;

    public static int live_timer_side = 2131165320;

    public static int live_timer_side_on = 2131165321;

    public static int widget_preview_bottle_thumb = 2131165414;

    public static int widget_preview_breast_thumb = 2131165415;

    public static int widget_preview_btn_bottle = 2131165416;

    public static int widget_preview_btn_compact = 2131165417;

    public static int widget_preview_btn_sleep = 2131165418;

    public static int widget_preview_card = 2131165419;

    public static int widget_preview_chip = 2131165420;

    public static int widget_preview_chip_paper = 2131165421;

    public static int widget_preview_combo_thumb = 2131165422;

    public static int widget_preview_diaper_thumb = 2131165423;

    public static int widget_preview_icon_bottle = 2131165424;

    public static int widget_preview_icon_breast = 2131165425;

    public static int widget_preview_icon_diaper = 2131165426;

    public static int widget_preview_icon_sleep = 2131165427;

    public static int widget_preview_side = 2131165428;

    public static int widget_preview_side_btn = 2131165429;

    public static int widget_preview_side_btn_on = 2131165430;

    public static int widget_preview_side_on = 2131165431;

    public static int widget_preview_sleep_thumb = 2131165432;

    public static int widget_preview_subcard = 2131165433;

    public static int widget_preview_tape = 2131165434;
  }

  public static final class font {
    private font() {}

    public static int font_preview_chillkai = 2131230720;

    public static int font_preview_chillround = 2131230721;

    public static int font_preview_jason2 = 2131230722;

    public static int font_preview_jason8 = 2131230723;

    public static int font_preview_kuaile = 2131230724;

    public static int font_preview_marker = 2131230725;

    public static int font_preview_mashanzheng = 2131230726;

    public static int font_preview_smiley = 2131230727;

    public static int font_preview_xiaolai = 2131230728;

    public static int font_preview_xiaowei = 2131230729;

    public static int font_preview_yozai = 2131230730;

    public static int font_preview_zhuque = 2131230731;

    public static int fraunces_num = 2131230732;

    public static int wenkai_medium = 2131230733;

    public static int wenkai_regular = 2131230734;
  }

  public static final class id {
    private id() {}

    public static int live_dot = 2131296476;

    public static int live_elapsed = 2131296477;

    public static int live_icon = 2131296478;

    public static int live_kicker = 2131296479;

    public static int live_left_chip = 2131296480;

    public static int live_left_label = 2131296481;

    public static int live_left_value = 2131296482;

    public static int live_pause = 2131296483;

    public static int live_right_chip = 2131296484;

    public static int live_right_label = 2131296485;

    public static int live_right_value = 2131296486;

    public static int live_save = 2131296487;

    public static int live_sides = 2131296488;

    public static int live_sub = 2131296489;

    public static int live_title = 2131296490;
  }

  public static final class layout {
    private layout() {}

    public static int live_timer_expanded = 2131493488;

    public static int widget_loading = 2131494086;

    public static int widget_preview_bottle = 2131494087;

    public static int widget_preview_breast = 2131494088;

    public static int widget_preview_combo = 2131494089;

    public static int widget_preview_diaper = 2131494090;

    public static int widget_preview_sleep = 2131494091;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class plurals {
    private plurals() {}

    public static int checklist_hours_left = 2131623936;

    public static int checklist_minutes_left = 2131623937;

    public static int home_checklist_more_items = 2131623938;

    public static int reminder_hours_ago = 2131623939;
  }

  public static final class raw {
    private raw() {}

    public static int soothe_brown = 2131689473;

    public static int soothe_dryer = 2131689474;

    public static int soothe_lullaby = 2131689475;

    public static int soothe_musicbox = 2131689476;

    public static int soothe_pink = 2131689477;

    public static int soothe_rain = 2131689478;

    public static int soothe_shush = 2131689479;

    public static int soothe_twinkle = 2131689480;

    public static int soothe_waves = 2131689481;

    public static int soothe_white = 2131689482;

    public static int soothe_womb = 2131689483;
  }

  public static final class string {
    private string() {}

    public static int about_changelog = 2131755035;

    public static int about_font_author = 2131755036;

    public static int about_font_license_hide = 2131755037;

    public static int about_font_license_show = 2131755038;

    public static int about_font_licenses = 2131755039;

    public static int about_title = 2131755040;

    public static int about_version = 2131755041;

    public static int account_existing_login = 2131755042;

    public static int action_add_photo = 2131755043;

    public static int action_all = 2131755044;

    public static int action_cancel = 2131755045;

    public static int action_change_photo = 2131755046;

    public static int action_check = 2131755047;

    public static int action_clear = 2131755048;

    public static int action_close = 2131755049;

    public static int action_collapse = 2131755050;

    public static int action_confirm = 2131755051;

    public static int action_confirm_delete = 2131755052;

    public static int action_delete = 2131755053;

    public static int action_discard = 2131755054;

    public static int action_end_save = 2131755055;

    public static int action_exit = 2131755056;

    public static int action_expand = 2131755057;

    public static int action_know = 2131755058;

    public static int action_minimize = 2131755059;

    public static int action_open = 2131755060;

    public static int action_optional = 2131755061;

    public static int action_optional_fill = 2131755062;

    public static int action_other = 2131755063;

    public static int action_pause = 2131755064;

    public static int action_remove = 2131755065;

    public static int action_remove_photo = 2131755066;

    public static int action_resume = 2131755067;

    public static int action_retry = 2131755068;

    public static int action_save = 2131755069;

    public static int action_save_spoken = 2131755070;

    public static int action_saving = 2131755071;

    public static int action_start = 2131755072;

    public static int action_system_settings = 2131755073;

    public static int action_today = 2131755074;

    public static int action_uncheck = 2131755075;

    public static int action_view_current = 2131755076;

    public static int add_sheet_new_type = 2131755077;

    public static int ago_days = 2131755078;

    public static int ago_hours = 2131755079;

    public static int ago_hours_minutes = 2131755080;

    public static int ago_just_now = 2131755081;

    public static int ago_minutes = 2131755082;

    public static int app_name = 2131755084;

    public static int auth_agree = 2131755085;

    public static int auth_agree_and = 2131755086;

    public static int auth_confirm_email = 2131755087;

    public static int auth_email = 2131755088;

    public static int auth_email_hint = 2131755089;

    public static int auth_entry_title = 2131755090;

    public static int auth_error_failed = 2131755091;

    public static int auth_error_generic = 2131755092;

    public static int auth_forgot = 2131755093;

    public static int auth_have_account = 2131755094;

    public static int auth_join_subtitle = 2131755095;

    public static int auth_member_subtitle = 2131755096;

    public static int auth_need_account = 2131755097;

    public static int auth_password = 2131755098;

    public static int auth_password_again_hint = 2131755099;

    public static int auth_password_hint = 2131755100;

    public static int auth_password_login_hint = 2131755101;

    public static int auth_password_mismatch = 2131755102;

    public static int auth_pw_rule_digit = 2131755103;

    public static int auth_pw_rule_len = 2131755104;

    public static int auth_pw_rule_letter = 2131755105;

    public static int auth_register_email_hint = 2131755106;

    public static int auth_reset = 2131755107;

    public static int auth_reset_change_email = 2131755108;

    public static int auth_reset_resend = 2131755109;

    public static int auth_reset_resend_wait = 2131755110;

    public static int auth_reset_sent_desc = 2131755111;

    public static int auth_reset_sent_title = 2131755112;

    public static int auth_send_reset = 2131755113;

    public static int auth_sign_in = 2131755114;

    public static int auth_sign_out_failed = 2131755115;

    public static int auth_sign_up = 2131755116;

    public static int author_contact_email = 2131755117;

    public static int author_contact_wechat = 2131755118;

    public static int author_xhs_deeplink = 2131755119;

    public static int author_xhs_id = 2131755120;

    public static int author_xhs_web = 2131755121;

    public static int babies_add = 2131755123;

    public static int babies_add_another = 2131755124;

    public static int babies_add_another_sub = 2131755125;

    public static int babies_age_days = 2131755126;

    public static int babies_age_months = 2131755127;

    public static int babies_age_years = 2131755128;

    public static int babies_avatar_fallback = 2131755129;

    public static int babies_birthday = 2131755130;

    public static int babies_birthday_fmt = 2131755131;

    public static int babies_copied = 2131755132;

    public static int babies_copy_code = 2131755133;

    public static int babies_corrected_age = 2131755134;

    public static int babies_current = 2131755135;

    public static int babies_current_hint = 2131755136;

    public static int babies_date_fmt = 2131755137;

    public static int babies_date_invalid = 2131755138;

    public static int babies_delete = 2131755139;

    public static int babies_delete_confirm = 2131755140;

    public static int babies_delete_named = 2131755141;

    public static int babies_delete_title = 2131755142;

    public static int babies_due = 2131755143;

    public static int babies_edit = 2131755144;

    public static int babies_empty = 2131755145;

    public static int babies_exit_failed = 2131755146;

    public static int babies_gender = 2131755147;

    public static int babies_gender_boy = 2131755148;

    public static int babies_gender_girl = 2131755149;

    public static int babies_gender_secret = 2131755150;

    public static int babies_gender_unknown = 2131755151;

    public static int babies_invite_family = 2131755152;

    public static int babies_invite_family_sub = 2131755153;

    public static int babies_join = 2131755154;

    public static int babies_join_action = 2131755155;

    public static int babies_join_code = 2131755156;

    public static int babies_join_sub = 2131755157;

    public static int babies_kick = 2131755158;

    public static int babies_kick_confirm = 2131755159;

    public static int babies_kick_named = 2131755160;

    public static int babies_leave = 2131755161;

    public static int babies_leave_confirm = 2131755162;

    public static int babies_leave_named = 2131755163;

    public static int babies_leave_this = 2131755164;

    public static int babies_members = 2131755165;

    public static int babies_members_me = 2131755166;

    public static int babies_new = 2131755167;

    public static int babies_nickname = 2131755168;

    public static int babies_other = 2131755169;

    public static int babies_pick_avatar = 2131755170;

    public static int babies_preterm = 2131755171;

    public static int babies_request_cancel = 2131755172;

    public static int babies_request_cancel_confirm = 2131755173;

    public static int babies_request_cancel_failed = 2131755174;

    public static int babies_request_dismiss = 2131755175;

    public static int babies_request_pending_sub = 2131755176;

    public static int babies_request_rejected_sub = 2131755177;

    public static int babies_reset_code = 2131755178;

    public static int babies_role_member = 2131755179;

    public static int babies_role_owner = 2131755180;

    public static int babies_section_own = 2131755181;

    public static int babies_section_pending = 2131755182;

    public static int babies_section_shared = 2131755183;

    public static int babies_set_current = 2131755184;

    public static int babies_share_code = 2131755185;

    public static int babies_theme_color = 2131755186;

    public static int babies_title = 2131755187;

    public static int babies_title_hint = 2131755188;

    public static int babies_title_idea_1 = 2131755189;

    public static int babies_title_idea_2 = 2131755190;

    public static int babies_title_idea_3 = 2131755191;

    public static int babies_title_idea_4 = 2131755192;

    public static int babies_title_ideas = 2131755193;

    public static int babies_title_label = 2131755194;

    public static int babies_title_note = 2131755195;

    public static int baby_age_days = 2131755196;

    public static int baby_age_months_days = 2131755197;

    public static int baby_age_years_months = 2131755198;

    public static int baby_age_zero = 2131755199;

    public static int baby_avatar_pick = 2131755200;

    public static int baby_delete_hint = 2131755201;

    public static int baby_family_together = 2131755202;

    public static int baby_member_invite_hint = 2131755203;

    public static int baby_member_invite_paused = 2131755204;

    public static int baby_members_count = 2131755205;

    public static int baby_members_count_one = 2131755206;

    public static int baby_qr_card_title = 2131755207;

    public static int baby_qr_code = 2131755208;

    public static int baby_qr_hint = 2131755209;

    public static int baby_qr_share_failed = 2131755210;

    public static int baby_qr_share_image = 2131755211;

    public static int baby_qr_title = 2131755212;

    public static int baby_readonly = 2131755213;

    public static int baby_reset_code_confirm = 2131755214;

    public static int baby_share_hint = 2131755215;

    public static int baby_share_locked = 2131755216;

    public static int baby_switch_off = 2131755217;

    public static int baby_switch_on = 2131755218;

    public static int cal_today = 2131755219;

    public static int care_add_name = 2131755227;

    public static int care_name_dup = 2131755228;

    public static int care_name_empty = 2131755229;

    public static int care_name_hint = 2131755230;

    public static int care_name_too_long = 2131755231;

    public static int changelog_kind_feat = 2131755232;

    public static int changelog_kind_fix = 2131755233;

    public static int changelog_kind_improve = 2131755234;

    public static int checklist_add_title = 2131755235;

    public static int checklist_banner_exact = 2131755236;

    public static int checklist_banner_notification = 2131755237;

    public static int checklist_banner_off = 2131755238;

    public static int checklist_banner_open = 2131755239;

    public static int checklist_channel_name = 2131755240;

    public static int checklist_daily = 2131755241;

    public static int checklist_date_rel = 2131755242;

    public static int checklist_day_after_at = 2131755243;

    public static int checklist_days_bounds = 2131755244;

    public static int checklist_days_passed = 2131755245;

    public static int checklist_days_preview_edit = 2131755246;

    public static int checklist_days_preview_new = 2131755247;

    public static int checklist_days_title = 2131755248;

    public static int checklist_delete_body = 2131755249;

    public static int checklist_delete_title = 2131755250;

    public static int checklist_done_fold = 2131755251;

    public static int checklist_done_n = 2131755252;

    public static int checklist_done_peek = 2131755253;

    public static int checklist_done_suffix = 2131755254;

    public static int checklist_due_group = 2131755255;

    public static int checklist_edit_title = 2131755256;

    public static int checklist_empty_title = 2131755257;

    public static int checklist_enter_hours = 2131755258;

    public static int checklist_first_field = 2131755259;

    public static int checklist_foot_note = 2131755260;

    public static int checklist_hours_bounds = 2131755261;

    public static int checklist_hours_range = 2131755262;

    public static int checklist_interval = 2131755263;

    public static int checklist_later_group = 2131755264;

    public static int checklist_md_at = 2131755265;

    public static int checklist_month_end_hint = 2131755266;

    public static int checklist_monthly = 2131755267;

    public static int checklist_next_field = 2131755268;

    public static int checklist_notify_daily = 2131755269;

    public static int checklist_notify_interval = 2131755270;

    public static int checklist_notify_monthly = 2131755271;

    public static int checklist_notify_weekly = 2131755272;

    public static int checklist_overdue = 2131755273;

    public static int checklist_overdue_prefix = 2131755274;

    public static int checklist_pick_date = 2131755275;

    public static int checklist_pick_date_short = 2131755276;

    public static int checklist_pick_day_after = 2131755277;

    public static int checklist_pick_today = 2131755278;

    public static int checklist_pick_tomorrow = 2131755279;

    public static int checklist_rel_day_after = 2131755280;

    public static int checklist_rel_today = 2131755281;

    public static int checklist_rel_tomorrow = 2131755282;

    public static int checklist_remaining_hours = 2131755283;

    public static int checklist_remaining_minute = 2131755284;

    public static int checklist_remaining_minutes = 2131755285;

    public static int checklist_rule_every_days = 2131755286;

    public static int checklist_rule_every_other_day = 2131755287;

    public static int checklist_schedule_daily = 2131755288;

    public static int checklist_schedule_every_days = 2131755289;

    public static int checklist_schedule_every_other_day = 2131755290;

    public static int checklist_schedule_interval = 2131755291;

    public static int checklist_schedule_monthly = 2131755292;

    public static int checklist_schedule_weekly = 2131755293;

    public static int checklist_short_md = 2131755294;

    public static int checklist_title = 2131755295;

    public static int checklist_title_field = 2131755296;

    public static int checklist_today_at = 2131755297;

    public static int checklist_tomorrow_at = 2131755298;

    public static int checklist_unit_days = 2131755299;

    public static int checklist_weekday_1 = 2131755300;

    public static int checklist_weekday_2 = 2131755301;

    public static int checklist_weekday_3 = 2131755302;

    public static int checklist_weekday_4 = 2131755303;

    public static int checklist_weekday_5 = 2131755304;

    public static int checklist_weekday_6 = 2131755305;

    public static int checklist_weekday_7 = 2131755306;

    public static int checklist_weekly = 2131755307;

    public static int clock_cancel = 2131755308;

    public static int clock_confirm = 2131755309;

    public static int clock_date_today = 2131755310;

    public static int clock_date_yesterday = 2131755311;

    public static int clock_feed_bottle = 2131755312;

    public static int clock_feed_breast = 2131755313;

    public static int clock_hour = 2131755314;

    public static int clock_minute = 2131755315;

    public static int clock_next_day = 2131755316;

    public static int clock_prev_day = 2131755317;

    public static int clock_side_left = 2131755318;

    public static int clock_side_right = 2131755319;

    public static int common_baby_unavailable = 2131755322;

    public static int common_create_baby_first = 2131755323;

    public static int common_delete_failed = 2131755324;

    public static int common_end_time = 2131755325;

    public static int common_left = 2131755326;

    public static int common_left_side = 2131755327;

    public static int common_loading = 2131755328;

    public static int common_loading_failed = 2131755329;

    public static int common_login_first = 2131755330;

    public static int common_network = 2131755331;

    public static int common_no_email = 2131755332;

    public static int common_not_set = 2131755333;

    public static int common_not_signed_in = 2131755334;

    public static int common_note = 2131755335;

    public static int common_ok = 2131755336;

    public static int common_pick_baby_first = 2131755337;

    public static int common_right = 2131755338;

    public static int common_right_side = 2131755339;

    public static int common_save_failed = 2131755340;

    public static int common_select_baby = 2131755341;

    public static int common_start_time = 2131755342;

    public static int common_time = 2131755343;

    public static int common_timer_loading = 2131755344;

    public static int common_timer_other_baby = 2131755345;

    public static int common_times = 2131755346;

    public static int common_today = 2131755347;

    public static int common_unknown_error = 2131755348;

    public static int copy_0_days = 2131755349;

    public static int copy_0_or_more = 2131755350;

    public static int copy_1_20_characters = 2131755351;

    public static int copy_34_0_43_0_c_one_decimal = 2131755352;

    public static int copy_a_bag_that_s_been_deducted_can_t_change_ = 2131755353;

    public static int copy_a_family_member_deleted_this_record = 2131755354;

    public static int copy_a_family_member_updated_this_check_then_ = 2131755355;

    public static int copy_a_family_member_updated_this_check_then__2 = 2131755356;

    public static int copy_a_number_greater_than_0 = 2131755357;

    public static int copy_a_number_leave_empty_or_tap_clear_if_not = 2131755358;

    public static int copy_a_thawed_bag_can_t_change_stored_time = 2131755359;

    public static int copy_a_timer_with_no_account_can_t_be_handed_ = 2131755360;

    public static int copy_a_whole_number_1_8 = 2131755361;

    public static int copy_abandon_live = 2131755362;

    public static int copy_account_changed_on_this_form = 2131755363;

    public static int copy_account_switched_reopen_the_record = 2131755364;

    public static int copy_actual_remaining = 2131755365;

    public static int copy_add_a_baby_first = 2131755366;

    public static int copy_add_a_baby_then_start_logging = 2131755367;

    public static int copy_add_a_food_type = 2131755368;

    public static int copy_add_a_medicine = 2131755369;

    public static int copy_add_a_supplement = 2131755370;

    public static int copy_add_a_tag = 2131755371;

    public static int copy_add_to_plan = 2131755372;

    public static int copy_adjust_after_you_check_if_you_don_t_the_ = 2131755373;

    public static int copy_adjust_photo = 2131755374;

    public static int copy_after_allowing_display_over_other_apps_t = 2131755375;

    public static int copy_allow_installing_unknown_apps = 2131755376;

    public static int copy_allow_installing_unknown_apps_tap_to_ena = 2131755377;

    public static int copy_already_have_an_account_sign_in = 2131755378;

    public static int copy_an_unsaved_breast_timer_is_running = 2131755379;

    public static int copy_an_unsaved_sleep_timer_is_running = 2131755380;

    public static int copy_an_unsaved_walk_timer_is_running = 2131755381;

    public static int copy_baby_is_missing_or_was_deleted = 2131755382;

    public static int copy_back = 2131755383;

    public static int copy_back_to_sign_in = 2131755384;

    public static int copy_birthday_can_t_be_in_the_future = 2131755385;

    public static int copy_birthday_must_be_yyyy_mm_dd_hh_mm = 2131755386;

    public static int copy_bottle_daily_avg = 2131755387;

    public static int copy_breast_daily_avg = 2131755388;

    public static int copy_breast_is_missing_a_valid_start_or_durat = 2131755389;

    public static int copy_breast_timer = 2131755390;

    public static int copy_built_in = 2131755391;

    public static int copy_calibrate_remaining = 2131755392;

    public static int copy_can_deduct_when_logging_a_matching_recor = 2131755393;

    public static int copy_can_differ_from_the_app_s_current_baby_c = 2131755394;

    public static int copy_cancel_download = 2131755395;

    public static int copy_cancel_download_2 = 2131755396;

    public static int copy_change = 2131755397;

    public static int copy_change_photo = 2131755398;

    public static int copy_changing_the_suggested_date_doesn_t_writ = 2131755399;

    public static int copy_checking = 2131755400;

    public static int copy_checking_off_doesn_t_add_a_timeline_entr = 2131755401;

    public static int copy_clinic_reaction_etc = 2131755402;

    public static int copy_clock_time = 2131755403;

    public static int copy_code_copied = 2131755404;

    public static int copy_code_reset = 2131755405;

    public static int copy_confirm_password = 2131755406;

    public static int copy_copy = 2131755407;

    public static int copy_couldn_t_add_to_the_plan = 2131755408;

    public static int copy_couldn_t_change_fridge_days = 2131755409;

    public static int copy_couldn_t_check_off = 2131755410;

    public static int copy_couldn_t_complete_that = 2131755411;

    public static int copy_couldn_t_create_the_recording_folder = 2131755412;

    public static int copy_couldn_t_crop = 2131755413;

    public static int copy_couldn_t_delete_baby = 2131755414;

    public static int copy_couldn_t_discard = 2131755415;

    public static int copy_couldn_t_join = 2131755416;

    public static int copy_couldn_t_leave = 2131755417;

    public static int copy_couldn_t_leave_sharing = 2131755418;

    public static int copy_couldn_t_load_babies = 2131755419;

    public static int copy_couldn_t_load_inventory = 2131755420;

    public static int copy_couldn_t_load_members = 2131755421;

    public static int copy_couldn_t_mark = 2131755422;

    public static int copy_couldn_t_open_install_settings = 2131755423;

    public static int copy_couldn_t_open_the_item = 2131755424;

    public static int copy_couldn_t_read_the_image = 2131755425;

    public static int copy_couldn_t_record = 2131755426;

    public static int copy_couldn_t_remove = 2131755427;

    public static int copy_couldn_t_reset = 2131755428;

    public static int copy_couldn_t_save_interval = 2131755429;

    public static int copy_couldn_t_save_reminder = 2131755430;

    public static int copy_couldn_t_save_the_item = 2131755431;

    public static int copy_couldn_t_save_the_plan = 2131755432;

    public static int copy_couldn_t_seed_defaults = 2131755433;

    public static int copy_couldn_t_set_default_baby = 2131755434;

    public static int copy_couldn_t_start_recording = 2131755435;

    public static int copy_couldn_t_switch_baby = 2131755436;

    public static int copy_couldn_t_undo = 2131755437;

    public static int copy_create_a_baby_profile_before_recording = 2131755438;

    public static int copy_create_account = 2131755439;

    public static int copy_create_an_account_to_start_logging = 2131755440;

    public static int copy_current = 2131755441;

    public static int copy_current_password_is_wrong = 2131755442;

    public static int copy_current_quantity = 2131755443;

    public static int copy_custom_items_show_here = 2131755444;

    public static int copy_dashed_lines_are_1_2_3_sd_green_dots_are = 2131755445;

    public static int copy_day_night_feeds = 2131755446;

    public static int copy_decrease = 2131755447;

    public static int copy_delete_item = 2131755448;

    public static int copy_delete_recording = 2131755449;

    public static int copy_delete_this_dose = 2131755450;

    public static int copy_discard = 2131755451;

    public static int copy_discard_this_bag = 2131755452;

    public static int copy_done = 2131755453;

    public static int copy_dose_number = 2131755454;

    public static int copy_drag_or_pinch_what_s_inside_the_circle_i = 2131755455;

    public static int copy_e_g_a_bit_of_nappy_rash = 2131755456;

    public static int copy_e_g_ab3k7mnp = 2131755457;

    public static int copy_e_g_afternoon_left_side = 2131755458;

    public static int copy_e_g_ate_most_of_a_bowl_no_allergy = 2131755459;

    public static int copy_e_g_ate_well_today = 2131755460;

    public static int copy_e_g_community_clinic = 2131755461;

    public static int copy_e_g_electric_pump_both_sides = 2131755462;

    public static int copy_e_g_fever_38_2_gave_half_a_tablet = 2131755463;

    public static int copy_e_g_flu_vaccine = 2131755464;

    public static int copy_e_g_gave_ad_and_d_after_a_meal = 2131755465;

    public static int copy_e_g_huggies_gold_m = 2131755466;

    public static int copy_e_g_light_sleep_woke_easily = 2131755467;

    public static int copy_e_g_overnight_m = 2131755468;

    public static int copy_e_g_spat_up_a_little_about_10_ml_left = 2131755469;

    public static int copy_e_g_two_loops_around_the_block_got_some_ = 2131755470;

    public static int copy_e_g_underarm_before_fever_medicine = 2131755471;

    public static int copy_e_g_vitamin_d = 2131755472;

    public static int copy_e_g_water_was_just_right = 2131755473;

    public static int copy_edit_bag = 2131755474;

    public static int copy_edit_duration = 2131755475;

    public static int copy_edit_interval = 2131755476;

    public static int copy_edit_item = 2131755477;

    public static int copy_edit_sleep_duration_minutes = 2131755478;

    public static int copy_edit_walk_duration_minutes = 2131755479;

    public static int copy_email_isn_t_confirmed_check_your_inbox_o = 2131755480;

    public static int copy_enter_a_new_password = 2131755481;

    public static int copy_enter_a_nickname = 2131755482;

    public static int copy_enter_a_number = 2131755483;

    public static int copy_enter_a_number_greater_than_0 = 2131755484;

    public static int copy_enter_a_positive_whole_number = 2131755485;

    public static int copy_enter_a_temperature = 2131755486;

    public static int copy_enter_a_type_name_e_g_juice = 2131755487;

    public static int copy_enter_a_vaccine_name = 2131755488;

    public static int copy_enter_a_valid_email = 2131755489;

    public static int copy_enter_a_valid_number = 2131755490;

    public static int copy_enter_a_whole_number_1_8 = 2131755491;

    public static int copy_enter_amount_added = 2131755492;

    public static int copy_enter_an_item_title = 2131755493;

    public static int copy_enter_current_quantity = 2131755494;

    public static int copy_enter_email = 2131755495;

    public static int copy_enter_grams_per_scoop = 2131755496;

    public static int copy_enter_left_millilitres = 2131755497;

    public static int copy_enter_millilitres = 2131755498;

    public static int copy_enter_minutes = 2131755499;

    public static int copy_enter_ml_per_scoop = 2131755500;

    public static int copy_enter_password = 2131755501;

    public static int copy_enter_pieces_this_time = 2131755502;

    public static int copy_enter_prepared_millilitres = 2131755503;

    public static int copy_enter_right_millilitres = 2131755504;

    public static int copy_enter_temperature = 2131755505;

    public static int copy_enter_the_8_character_family_code = 2131755506;

    public static int copy_enter_whole_millilitres = 2131755507;

    public static int copy_enter_whole_minutes = 2131755508;

    public static int copy_every_included_dose_is_marked = 2131755509;

    public static int copy_exact_alarms_are_off_so_it_may_be_late_o = 2131755510;

    public static int copy_family_members = 2131755511;

    public static int copy_family_sharing = 2131755512;

    public static int copy_filter_by_type = 2131755513;

    public static int copy_final_preview = 2131755514;

    public static int copy_fridge_days_must_be_1_8 = 2131755515;

    public static int copy_fridge_freezer_milk = 2131755516;

    public static int copy_given = 2131755517;

    public static int copy_given_on = 2131755518;

    public static int copy_growth_curves = 2131755519;

    public static int copy_head_cm = 2131755520;

    public static int copy_height_cm = 2131755521;

    public static int copy_hide_completed = 2131755522;

    public static int copy_hours = 2131755523;

    public static int copy_if_pentavalent_is_done_you_can_drop_the_ = 2131755524;

    public static int copy_in_progress = 2131755525;

    public static int copy_include = 2131755526;

    public static int copy_include_in_plan = 2131755527;

    public static int copy_includes_account_email_device_and_recent = 2131755528;

    public static int copy_increase = 2131755529;

    public static int copy_invalid_scoop_ratio = 2131755530;

    public static int copy_it_will_no_longer_show_on_the_checklist = 2131755531;

    public static int copy_it_won_t_show_in_bottle_diaper_picks_pas = 2131755532;

    public static int copy_joining = 2131755533;

    public static int copy_keep_downloading = 2131755534;

    public static int copy_leave_this_baby = 2131755535;

    public static int copy_loading = 2131755536;

    public static int copy_location_can_t_be_changed = 2131755537;

    public static int copy_log_dose = 2131755538;

    public static int copy_loops_keeps_playing_with_the_screen_off = 2131755539;

    public static int copy_mark_as_given = 2131755540;

    public static int copy_marking = 2131755541;

    public static int copy_microphone_permission_is_needed_to_recor = 2131755542;

    public static int copy_millilitres = 2131755543;

    public static int copy_minutes_must_be_0_1440 = 2131755544;

    public static int copy_ml_per_scoop = 2131755545;

    public static int copy_more_than_this_bag_has_left = 2131755546;

    public static int copy_more_than_this_item_has_left = 2131755547;

    public static int copy_mum_s_shush = 2131755548;

    public static int copy_must_be_a_multiple_of_10_and_not_less_th = 2131755549;

    public static int copy_must_be_a_multiple_of_10_e_g_90_or_120 = 2131755550;

    public static int copy_nappies_remaining = 2131755551;

    public static int copy_next_month = 2131755552;

    public static int copy_no_baby_selected = 2131755553;

    public static int copy_no_baby_yet_create_one_in_the_app_first = 2131755554;

    public static int copy_no_bags_in_this_section_yet = 2131755555;

    public static int copy_no_browser_available = 2131755556;

    public static int copy_no_formula_item_yet_you_can_still_log_a_ = 2131755557;

    public static int copy_no_formula_yet = 2131755558;

    public static int copy_no_growth_records_yet = 2131755559;

    public static int copy_no_measurements_to_compare = 2131755560;

    public static int copy_no_members_yet = 2131755561;

    public static int copy_no_nappies_in_this_size = 2131755562;

    public static int copy_no_nappy_item_yet = 2131755563;

    public static int copy_no_nappy_item_yet_you_can_still_log_a_di = 2131755564;

    public static int copy_no_recordings_yet = 2131755565;

    public static int copy_no_routines_yet_nvitamin_d_tummy_time_sm = 2131755566;

    public static int copy_no_stock_available_you_can_still_log_a_b = 2131755567;

    public static int copy_no_stock_to_deduct_for_this_size = 2131755568;

    public static int copy_no_vaccines_in_this_section_yet = 2131755569;

    public static int copy_not_filled_in = 2131755570;

    public static int copy_not_generated_yet = 2131755571;

    public static int copy_not_in_plan = 2131755572;

    public static int copy_not_logged_since_last_time = 2131755573;

    public static int copy_not_now = 2131755574;

    public static int copy_notifications_are_off_so_you_won_t_see_t = 2131755575;

    public static int copy_only_new_bags_expiry_on_bags_already_in_ = 2131755576;

    public static int copy_only_the_avatar_ring_and_a_few_accents_n = 2131755577;

    public static int copy_only_the_owner_can_invite_family = 2131755578;

    public static int copy_only_the_owner_can_save = 2131755579;

    public static int copy_open_app = 2131755580;

    public static int copy_open_settings = 2131755581;

    public static int copy_optional_what_happened = 2131755582;

    public static int copy_password_is_too_short_min_6 = 2131755583;

    public static int copy_password_must_be_at_least_6_characters = 2131755584;

    public static int copy_passwords_don_t_match = 2131755585;

    public static int copy_paused_tap_the_card_to_resume = 2131755586;

    public static int copy_photo = 2131755587;

    public static int copy_pick_a_baby_first = 2131755588;

    public static int copy_pick_a_baby_first_then_open_the_vaccine_ = 2131755589;

    public static int copy_pick_a_birthday = 2131755590;

    public static int copy_pick_date_and_time = 2131755591;

    public static int copy_piece_count_must_be_a_positive_integer = 2131755592;

    public static int copy_pieces_this_time = 2131755593;

    public static int copy_pinch_to_zoom = 2131755594;

    public static int copy_play = 2131755595;

    public static int copy_please_wait = 2131755596;

    public static int copy_preparing = 2131755597;

    public static int copy_preterm_adjusted_age = 2131755598;

    public static int copy_previous_month = 2131755599;

    public static int copy_quantity_can_t_be_negative = 2131755600;

    public static int copy_record_doesn_t_match_this_baby_or_type = 2131755601;

    public static int copy_record_form_closed = 2131755602;

    public static int copy_record_is_missing_or_was_deleted = 2131755603;

    public static int copy_record_missing = 2131755604;

    public static int copy_record_photo = 2131755605;

    public static int copy_record_photo_preview = 2131755606;

    public static int copy_recording_is_too_short = 2131755607;

    public static int copy_records = 2131755608;

    public static int copy_remaining_can_t_be_below_0_or_above_the_ = 2131755609;

    public static int copy_remind_if_this_long_has_passed_since_the = 2131755610;

    public static int copy_remove_member = 2131755611;

    public static int copy_remove_supplement = 2131755612;

    public static int copy_rename = 2131755613;

    public static int copy_reset = 2131755614;

    public static int copy_reset_email_sent_check_your_inbox = 2131755615;

    public static int copy_restoring_a_breast_session_must_be_pause = 2131755616;

    public static int copy_ring_glow = 2131755617;

    public static int copy_ring_pulse = 2131755618;

    public static int copy_rotate = 2131755619;

    public static int copy_save_and_play = 2131755620;

    public static int copy_save_record = 2131755621;

    public static int copy_selected_segment = 2131755622;

    public static int copy_selected_when_the_app_opens = 2131755623;

    public static int copy_set_as_default_baby = 2131755624;

    public static int copy_sex_is_private_so_growth_standards_can_t = 2131755625;

    public static int copy_show_completed = 2131755626;

    public static int copy_show_overlay_timer = 2131755627;

    public static int copy_sign_in_with_email_to_log_the_baby_s_day = 2131755628;

    public static int copy_signed_up_if_you_can_t_enter_check_the_c = 2131755629;

    public static int copy_sleep_is_missing_a_valid_start_or_durati = 2131755630;

    public static int copy_soothe_sounds = 2131755631;

    public static int copy_soothe_waveform = 2131755632;

    public static int copy_stock_is_a_reference_after_overlapping_o = 2131755633;

    public static int copy_stop = 2131755634;

    public static int copy_stop_soothe = 2131755635;

    public static int copy_stored = 2131755636;

    public static int copy_suggested_date = 2131755637;

    public static int copy_sync_failed_try_again_later = 2131755638;

    public static int copy_synced_latest_data = 2131755639;

    public static int copy_tap_the_ball_to_pause = 2131755640;

    public static int copy_tap_the_ball_to_resume = 2131755641;

    public static int copy_tap_the_centre_to_start_sleep_timing = 2131755642;

    public static int copy_tap_the_centre_to_start_the_outing = 2131755643;

    public static int copy_the_downloaded_part_will_be_discarded_yo = 2131755644;

    public static int copy_the_original_breast_record_doesn_t_match = 2131755645;

    public static int copy_the_original_breast_record_is_missing_or = 2131755646;

    public static int copy_the_original_sleep_record_doesn_t_match_ = 2131755647;

    public static int copy_the_original_sleep_record_is_missing_or_ = 2131755648;

    public static int copy_the_original_walk_record_doesn_t_match_t = 2131755649;

    public static int copy_the_original_walk_record_is_missing_or_h = 2131755650;

    public static int copy_this_custom_vaccine_leaves_the_plan_temp = 2131755651;

    public static int copy_this_email_is_already_registered_sign_in = 2131755652;

    public static int copy_timing_tap_the_card_to_switch_or_pause = 2131755653;

    public static int copy_today_s_day_and_night_midnight_at_the_to = 2131755655;

    public static int copy_too_many_attempts_try_again_later = 2131755656;

    public static int copy_total_doses = 2131755657;

    public static int copy_total_doses_can_t_be_less_than_this_dose = 2131755658;

    public static int copy_upcoming = 2131755659;

    public static int copy_updating = 2131755660;

    public static int copy_use_adjusted_age = 2131755661;

    public static int copy_use_adjusted_age_for_growth_display = 2131755662;

    public static int copy_verify_the_current_password_then_set_a_n = 2131755663;

    public static int copy_vs_last = 2131755664;

    public static int copy_walk_is_missing_a_valid_start_or_duratio = 2131755665;

    public static int copy_we_ll_send_a_reset_link_to_this_email = 2131755666;

    public static int copy_weight_kg = 2131755667;

    public static int copy_what_happened_optional = 2131755668;

    public static int copy_what_should_we_call_it = 2131755669;

    public static int copy_when = 2131755670;

    public static int copy_whole_millilitres_0_means_that_side_wasn = 2131755671;

    public static int copy_whole_minutes_e_g_15_is_15_00_0_clears = 2131755672;

    public static int copy_whole_minutes_e_g_40_is_40_00_0_clears = 2131755673;

    public static int copy_whole_minutes_e_g_70_is_1_10_00_0_clears = 2131755674;

    public static int copy_whole_number = 2131755675;

    public static int copy_working = 2131755676;

    public static int copy_wrong_email_or_password = 2131755677;

    public static int copy_you_can_t_deduct_this_bag_afterwards_sta = 2131755678;

    public static int copy_you_re_a_member_you_can_log_but_can_t_de = 2131755679;

    public static int crash_recovery_badge = 2131755680;

    public static int crash_recovery_body = 2131755681;

    public static int crash_recovery_continue = 2131755682;

    public static int crash_recovery_hint = 2131755683;

    public static int crash_recovery_send = 2131755684;

    public static int crash_recovery_send_failed = 2131755685;

    public static int crash_recovery_sending = 2131755686;

    public static int crash_recovery_sent = 2131755687;

    public static int crash_recovery_title = 2131755688;

    public static int custom_delete_type_body = 2131755689;

    public static int custom_delete_type_title = 2131755690;

    public static int custom_edit_minutes = 2131755691;

    public static int custom_end_before_start = 2131755692;

    public static int custom_has_note = 2131755693;

    public static int custom_measure_none = 2131755694;

    public static int custom_measure_number = 2131755695;

    public static int custom_measure_timer = 2131755696;

    public static int custom_note_hint = 2131755697;

    public static int custom_number_title = 2131755698;

    public static int custom_number_unit = 2131755699;

    public static int custom_tag_add = 2131755700;

    public static int custom_tag_hint = 2131755701;

    public static int custom_tag_option_count = 2131755702;

    public static int custom_tag_option_dup = 2131755703;

    public static int custom_tag_option_full = 2131755704;

    public static int custom_tag_option_hint = 2131755705;

    public static int custom_tag_option_more_hint = 2131755706;

    public static int custom_tag_options = 2131755707;

    public static int custom_tag_title = 2131755708;

    public static int custom_tag_title_hint = 2131755709;

    public static int custom_timer_hint = 2131755710;

    public static int custom_type_color = 2131755711;

    public static int custom_type_create = 2131755712;

    public static int custom_type_delete_action = 2131755713;

    public static int custom_type_deleted_banner = 2131755714;

    public static int custom_type_edit = 2131755715;

    public static int custom_type_hue = 2131755716;

    public static int custom_type_icon = 2131755717;

    public static int custom_type_measure = 2131755718;

    public static int custom_type_measure_changed_banner = 2131755719;

    public static int custom_type_name = 2131755720;

    public static int custom_type_name_hint = 2131755721;

    public static int custom_type_new = 2131755722;

    public static int custom_type_row_moment = 2131755723;

    public static int custom_type_row_number = 2131755724;

    public static int custom_types_empty = 2131755725;

    public static int custom_types_empty_full = 2131755726;

    public static int custom_types_empty_sub = 2131755727;

    public static int date_datetime = 2131755728;

    public static int date_day_weekday = 2131755729;

    public static int date_month_day = 2131755730;

    public static int date_today_prefix = 2131755731;

    public static int date_with_weekday = 2131755732;

    public static int date_year_month = 2131755733;

    public static int date_year_month_day = 2131755734;

    public static int date_yesterday_prefix = 2131755735;

    public static int delete_account_busy = 2131755739;

    public static int delete_account_confirm = 2131755740;

    public static int delete_account_confirm_message = 2131755741;

    public static int delete_account_confirm_title = 2131755742;

    public static int delete_account_continue = 2131755743;

    public static int delete_account_email_hint = 2131755744;

    public static int delete_account_gone = 2131755745;

    public static int delete_account_hint = 2131755746;

    public static int delete_account_kept = 2131755747;

    public static int delete_account_login = 2131755748;

    public static int delete_account_login_sub = 2131755749;

    public static int delete_account_media = 2131755750;

    public static int delete_account_membership = 2131755751;

    public static int delete_account_membership_sub = 2131755752;

    public static int delete_account_owned = 2131755753;

    public static int delete_account_owned_sub = 2131755754;

    public static int delete_account_shared = 2131755755;

    public static int delete_account_shared_sub = 2131755756;

    public static int delete_account_title = 2131755757;

    public static int delete_account_unavailable = 2131755758;

    public static int diagnostic_error_cloud = 2131755759;

    public static int diagnostic_error_failed = 2131755760;

    public static int diagnostic_error_login = 2131755761;

    public static int diagnostic_error_network = 2131755762;

    public static int diagnostic_error_no_email = 2131755763;

    public static int diagnostic_error_too_large = 2131755764;

    public static int dialog_delete_supply = 2131755765;

    public static int dialog_delete_supply_body = 2131755766;

    public static int diaper_amount_less = 2131755767;

    public static int diaper_amount_medium = 2131755768;

    public static int diaper_amount_more = 2131755769;

    public static int diaper_mixed = 2131755770;

    public static int diaper_pee = 2131755771;

    public static int diaper_pee_color_clear = 2131755772;

    public static int diaper_pee_color_dark = 2131755773;

    public static int diaper_pee_color_pale = 2131755774;

    public static int diaper_pee_color_pink = 2131755775;

    public static int diaper_poop = 2131755776;

    public static int diaper_poop_color_black = 2131755777;

    public static int diaper_poop_color_brown = 2131755778;

    public static int diaper_poop_color_green = 2131755779;

    public static int diaper_poop_color_mustard = 2131755780;

    public static int diaper_poop_color_yellow = 2131755781;

    public static int diaper_texture_formed = 2131755782;

    public static int diaper_texture_mushy = 2131755783;

    public static int diaper_texture_pellets = 2131755784;

    public static int diaper_texture_soft = 2131755785;

    public static int diaper_texture_watery = 2131755786;

    public static int diary_body_hint = 2131755787;

    public static int diary_day_exists = 2131755788;

    public static int diary_day_label = 2131755789;

    public static int diary_mood_clingy = 2131755790;

    public static int diary_mood_custom_add = 2131755791;

    public static int diary_mood_custom_hint = 2131755792;

    public static int diary_mood_giggle = 2131755793;

    public static int diary_mood_hide_body = 2131755794;

    public static int diary_mood_hide_confirm = 2131755795;

    public static int diary_mood_hide_title = 2131755796;

    public static int diary_mood_label = 2131755797;

    public static int diary_mood_milestone = 2131755798;

    public static int diary_mood_slept_well = 2131755799;

    public static int diary_mood_worth_it = 2131755800;

    public static int diary_today_card = 2131755801;

    public static int diary_weather_cloudy = 2131755802;

    public static int diary_weather_custom_add = 2131755803;

    public static int diary_weather_custom_hint = 2131755804;

    public static int diary_weather_hide_body = 2131755805;

    public static int diary_weather_label = 2131755806;

    public static int diary_weather_note = 2131755807;

    public static int diary_weather_overcast = 2131755808;

    public static int diary_weather_rain = 2131755809;

    public static int diary_weather_snow = 2131755810;

    public static int diary_weather_sunny = 2131755811;

    public static int diary_weather_windy = 2131755812;

    public static int diary_write_action = 2131755813;

    public static int duration_spoken_h = 2131755815;

    public static int duration_spoken_hm = 2131755816;

    public static int duration_spoken_m = 2131755817;

    public static int duration_under_minute = 2131755818;

    public static int export_share_title = 2131755845;

    public static int feed_overlay_pause = 2131755849;

    public static int feed_overlay_resume = 2131755850;

    public static int feed_overlay_start = 2131755851;

    public static int feedback_add_photos = 2131755852;

    public static int feedback_cancel = 2131755853;

    public static int feedback_kind_problem = 2131755854;

    public static int feedback_kind_suggestion = 2131755855;

    public static int feedback_need_login = 2131755856;

    public static int feedback_need_note = 2131755857;

    public static int feedback_note = 2131755858;

    public static int feedback_photo_max = 2131755859;

    public static int feedback_photo_thumb = 2131755860;

    public static int feedback_photo_too_large = 2131755861;

    public static int feedback_photo_type = 2131755862;

    public static int feedback_pics = 2131755863;

    public static int feedback_pics_note = 2131755864;

    public static int feedback_say = 2131755865;

    public static int feedback_send = 2131755866;

    public static int feedback_sending = 2131755867;

    public static int feedback_sent_problem = 2131755868;

    public static int feedback_sent_suggestion = 2131755869;

    public static int feedback_what = 2131755870;

    public static int first_preset_call = 2131755871;

    public static int first_preset_crawl = 2131755872;

    public static int first_preset_roll = 2131755873;

    public static int first_preset_sit = 2131755874;

    public static int first_preset_smile = 2131755875;

    public static int first_preset_tooth = 2131755876;

    public static int first_preset_walk = 2131755877;

    public static int font_action_apply = 2131755878;

    public static int font_action_download = 2131755879;

    public static int font_action_downloading = 2131755880;

    public static int font_action_downloading_sub = 2131755881;

    public static int font_action_in_use = 2131755882;

    public static int font_action_subscribe = 2131755883;

    public static int font_action_subscribe_sub = 2131755884;

    public static int font_badge_downloaded = 2131755885;

    public static int font_badge_in_use = 2131755886;

    public static int font_badge_member = 2131755887;

    public static int font_badge_progress = 2131755888;

    public static int font_badge_size = 2131755889;

    public static int font_clear_confirm = 2131755890;

    public static int font_clear_downloads = 2131755891;

    public static int font_clear_message = 2131755892;

    public static int font_clear_title = 2131755893;

    public static int font_download_failed = 2131755894;

    public static int font_name_system = 2131755895;

    public static int font_name_wenkai = 2131755896;

    public static int font_preview_in_use = 2131755897;

    public static int font_preview_member_trial = 2131755898;

    public static int font_preview_trying = 2131755899;

    public static int font_sample_system = 2131755900;

    public static int font_sample_wenkai = 2131755901;

    public static int font_section_free = 2131755902;

    public static int font_section_free_aside = 2131755903;

    public static int font_section_member = 2131755904;

    public static int font_section_member_aside = 2131755905;

    public static int font_tag_system = 2131755906;

    public static int font_tag_wenkai = 2131755907;

    public static int food_acceptance_all = 2131755908;

    public static int food_acceptance_refused = 2131755909;

    public static int food_acceptance_some = 2131755910;

    public static int food_acceptance_taste = 2131755911;

    public static int food_alert_allergy = 2131755912;

    public static int food_alert_clear = 2131755913;

    public static int food_allergen_stamp = 2131755914;

    public static int food_cat_bean = 2131755915;

    public static int food_cat_custom = 2131755916;

    public static int food_cat_dairy = 2131755917;

    public static int food_cat_egg = 2131755918;

    public static int food_cat_fruit = 2131755919;

    public static int food_cat_grain = 2131755920;

    public static int food_cat_meat = 2131755921;

    public static int food_cat_nut = 2131755922;

    public static int food_cat_seafood = 2131755923;

    public static int food_cat_veg = 2131755924;

    public static int food_clear_mark = 2131755925;

    public static int food_comfort_fine = 2131755926;

    public static int food_comfort_uneasy = 2131755927;

    public static int food_count = 2131755928;

    public static int food_count_unit = 2131755929;

    public static int food_empty = 2131755930;

    public static int food_expand = 2131755931;

    public static int food_first = 2131755932;

    public static int food_first_stamp = 2131755933;

    public static int food_group_count = 2131755934;

    public static int food_last = 2131755935;

    public static int food_level_allergy = 2131755936;

    public static int food_level_clear = 2131755937;

    public static int food_level_mild = 2131755938;

    public static int food_level_none = 2131755939;

    public static int food_level_title = 2131755940;

    public static int food_library_title = 2131755941;

    public static int food_meal_afternoon = 2131755942;

    public static int food_meal_evening = 2131755943;

    public static int food_meal_morning = 2131755944;

    public static int food_meal_none = 2131755945;

    public static int food_meal_noon = 2131755946;

    public static int food_months = 2131755947;

    public static int food_never = 2131755948;

    public static int food_new_hint = 2131755949;

    public static int food_new_hint_named = 2131755950;

    public static int food_note_hint = 2131755951;

    public static int food_pick_library = 2131755952;

    public static int food_pick_title = 2131755953;

    public static int food_pocket_line = 2131755954;

    public static int food_pocket_line_reacted = 2131755955;

    public static int food_post_allergy = 2131755956;

    public static int food_post_reacted = 2131755957;

    public static int food_post_tried = 2131755958;

    public static int food_reaction_constipation = 2131755959;

    public static int food_reaction_diaper_rash = 2131755960;

    public static int food_reaction_diarrhea = 2131755961;

    public static int food_reaction_mouth = 2131755962;

    public static int food_reaction_rash = 2131755963;

    public static int food_reaction_vomit = 2131755964;

    public static int food_reactions_aside = 2131755965;

    public static int food_reactions_title = 2131755966;

    public static int food_search = 2131755967;

    public static int food_tab_all = 2131755968;

    public static int food_tab_eaten = 2131755969;

    public static int food_tab_reacted = 2131755970;

    public static int food_tab_untried = 2131755971;

    public static int food_uneasy_hint = 2131755972;

    public static int food_unit = 2131755973;

    public static int food_untried = 2131755974;

    public static int food_watch_action = 2131755975;

    public static int food_watch_day = 2131755976;

    public static int food_watch_hint = 2131755977;

    public static int form_abandon_caption_sleep = 2131755978;

    public static int form_abandon_caption_timer = 2131755979;

    public static int form_ate_time = 2131755980;

    public static int form_bath_new_tag = 2131755981;

    public static int form_bath_tags = 2131755982;

    public static int form_bath_time = 2131755983;

    public static int form_bottle_custom_name = 2131755984;

    public static int form_bottle_drank = 2131755985;

    public static int form_bottle_duration_more = 2131755986;

    public static int form_bottle_end = 2131755987;

    public static int form_bottle_kind = 2131755988;

    public static int form_bottle_prepared = 2131755989;

    public static int form_bottle_prepared_hint = 2131755990;

    public static int form_bottle_prepared_more = 2131755991;

    public static int form_bottle_reset = 2131755992;

    public static int form_bottle_when = 2131755993;

    public static int form_breast_previous = 2131755994;

    public static int form_breast_split_half = 2131755995;

    public static int form_breast_total = 2131755996;

    public static int form_changed = 2131755997;

    public static int form_custom_amount_note = 2131755998;

    public static int form_custom_time = 2131755999;

    public static int form_day_yesterday = 2131756000;

    public static int form_deduct = 2131756001;

    public static int form_delete = 2131756002;

    public static int form_delete_caption = 2131756003;

    public static int form_diaper_amount = 2131756004;

    public static int form_diaper_amount_less = 2131756005;

    public static int form_diaper_amount_medium = 2131756006;

    public static int form_diaper_amount_more = 2131756007;

    public static int form_diaper_mixed_sub = 2131756008;

    public static int form_diaper_pee_sub = 2131756009;

    public static int form_diaper_pieces = 2131756010;

    public static int form_diaper_poop_sub = 2131756011;

    public static int form_diaper_time = 2131756012;

    public static int form_edit_resume_body = 2131756013;

    public static int form_edit_resume_confirm = 2131756014;

    public static int form_edit_resume_title = 2131756015;

    public static int form_edit_resume_undo = 2131756016;

    public static int form_edit_resume_undo_caption = 2131756017;

    public static int form_end = 2131756018;

    public static int form_end_auto = 2131756019;

    public static int form_first_custom = 2131756020;

    public static int form_first_custom_hint = 2131756021;

    public static int form_first_note_hint = 2131756022;

    public static int form_first_used = 2131756023;

    public static int form_first_when = 2131756024;

    public static int form_first_which = 2131756025;

    public static int form_food_acceptance = 2131756026;

    public static int form_food_add_more = 2131756027;

    public static int form_food_comfort = 2131756028;

    public static int form_food_meal = 2131756029;

    public static int form_food_this_meal = 2131756030;

    public static int form_food_what = 2131756031;

    public static int form_growth_range_note = 2131756032;

    public static int form_jaundice_add_site = 2131756033;

    public static int form_jaundice_blood = 2131756034;

    public static int form_jaundice_filling = 2131756035;

    public static int form_jaundice_filling_tag = 2131756036;

    public static int form_jaundice_method = 2131756037;

    public static int form_jaundice_note_hint = 2131756038;

    public static int form_jaundice_quiet = 2131756039;

    public static int form_jaundice_remove_site = 2131756040;

    public static int form_jaundice_site_name = 2131756041;

    public static int form_jaundice_skin = 2131756042;

    public static int form_jaundice_unit = 2131756043;

    public static int form_keep_screen_on = 2131756044;

    public static int form_keep_screen_on_a11y = 2131756045;

    public static int form_last_side = 2131756046;

    public static int form_leave_body = 2131756047;

    public static int form_leave_discard = 2131756048;

    public static int form_leave_end_body = 2131756049;

    public static int form_leave_end_later = 2131756050;

    public static int form_leave_end_sleep_title = 2131756051;

    public static int form_leave_end_walk_title = 2131756052;

    public static int form_leave_live_body_paused = 2131756053;

    public static int form_leave_live_body_running = 2131756054;

    public static int form_leave_live_confirm = 2131756055;

    public static int form_leave_live_stay = 2131756056;

    public static int form_leave_live_title = 2131756057;

    public static int form_leave_stay = 2131756058;

    public static int form_leave_title = 2131756059;

    public static int form_measured_time = 2131756060;

    public static int form_medicine_amount = 2131756061;

    public static int form_medicine_long_press = 2131756062;

    public static int form_medicine_time = 2131756063;

    public static int form_medicine_which = 2131756064;

    public static int form_note = 2131756065;

    public static int form_optional_note = 2131756066;

    public static int form_pee_color = 2131756067;

    public static int form_photo = 2131756068;

    public static int form_pick_another = 2131756069;

    public static int form_poop_color = 2131756070;

    public static int form_poop_texture = 2131756071;

    public static int form_pump_store = 2131756072;

    public static int form_pump_store_hint = 2131756073;

    public static int form_pump_store_hint_freezer = 2131756074;

    public static int form_pump_store_hint_room = 2131756075;

    public static int form_pump_stored = 2131756076;

    public static int form_pump_stored_location = 2131756077;

    public static int form_pump_time = 2131756078;

    public static int form_recomputed = 2131756079;

    public static int form_ring_continue = 2131756080;

    public static int form_ring_pause = 2131756081;

    public static int form_ring_resume = 2131756082;

    public static int form_ring_start = 2131756083;

    public static int form_saved_on = 2131756084;

    public static int form_side_left = 2131756085;

    public static int form_side_right = 2131756086;

    public static int form_side_unknown = 2131756087;

    public static int form_sleep_duration = 2131756088;

    public static int form_sleep_end = 2131756089;

    public static int form_sleep_position = 2131756090;

    public static int form_sleep_position_note = 2131756091;

    public static int form_sleep_since_paused = 2131756092;

    public static int form_sleep_since_running = 2131756093;

    public static int form_sleep_start = 2131756094;

    public static int form_soothe_change = 2131756095;

    public static int form_stamped = 2131756096;

    public static int form_start = 2131756097;

    public static int form_start_auto = 2131756098;

    public static int form_tap_to_type = 2131756099;

    public static int form_temp_range_note = 2131756100;

    public static int form_time_on_save = 2131756101;

    public static int form_title_bath = 2131756102;

    public static int form_title_bottle = 2131756103;

    public static int form_title_breast = 2131756104;

    public static int form_title_diaper = 2131756105;

    public static int form_title_first = 2131756106;

    public static int form_title_food = 2131756107;

    public static int form_title_growth = 2131756108;

    public static int form_title_jaundice = 2131756109;

    public static int form_title_medicine = 2131756110;

    public static int form_title_pump = 2131756111;

    public static int form_title_sleep = 2131756112;

    public static int form_title_temperature = 2131756113;

    public static int form_title_tonic = 2131756114;

    public static int form_title_walk = 2131756115;

    public static int form_tonic_add_more = 2131756116;

    public static int form_tonic_count = 2131756117;

    public static int form_tonic_empty = 2131756118;

    public static int form_tonic_long_press = 2131756119;

    public static int form_tonic_this_time = 2131756120;

    public static int form_total = 2131756121;

    public static int form_vs_last = 2131756122;

    public static int form_walk_duration = 2131756123;

    public static int form_walk_end = 2131756124;

    public static int form_walk_since_paused = 2131756125;

    public static int form_walk_since_running = 2131756126;

    public static int form_walk_start = 2131756127;

    public static int formula_approx = 2131756128;

    public static int formula_expiry_body = 2131756129;

    public static int formula_expiry_channel = 2131756130;

    public static int formula_expiry_title = 2131756131;

    public static int fridge_ttl_hint = 2131756132;

    public static int growth_above_sd = 2131756136;

    public static int growth_approx_sd = 2131756137;

    public static int growth_axis_day = 2131756138;

    public static int growth_axis_month = 2131756139;

    public static int growth_below_sd = 2131756140;

    public static int growth_count_n = 2131756141;

    public static int growth_empty_metric = 2131756142;

    public static int growth_footnote = 2131756143;

    public static int growth_hcfa = 2131756144;

    public static int growth_last_on = 2131756145;

    public static int growth_lhfa = 2131756146;

    public static int growth_over_age = 2131756147;

    public static int growth_sd = 2131756148;

    public static int growth_vs_last = 2131756149;

    public static int growth_wfa = 2131756150;

    public static int home_abandon_live_action = 2131756151;

    public static int home_abandon_live_body = 2131756152;

    public static int home_abandon_live_title = 2131756153;

    public static int home_activity_end_start = 2131756154;

    public static int home_activity_running_body = 2131756155;

    public static int home_activity_running_title = 2131756156;

    public static int home_activity_view = 2131756157;

    public static int home_add_baby = 2131756158;

    public static int home_add_close = 2131756159;

    public static int home_add_title = 2131756160;

    public static int home_age_day_n = 2131756161;

    public static int home_checklist_add = 2131756162;

    public static int home_checklist_add_hint = 2131756163;

    public static int home_checklist_all_done = 2131756164;

    public static int home_checklist_expand_remaining = 2131756165;

    public static int home_checklist_more = 2131756166;

    public static int home_checklist_open = 2131756167;

    public static int home_checklist_remaining_count = 2131756168;

    public static int home_checklist_title = 2131756169;

    public static int home_clock_bottle = 2131756170;

    public static int home_clock_breast = 2131756171;

    public static int home_clock_sleep = 2131756172;

    public static int home_confirm_delete_body = 2131756173;

    public static int home_confirm_delete_title = 2131756174;

    public static int home_confirm_revoke_body = 2131756175;

    public static int home_day_confirm = 2131756176;

    public static int home_day_summary = 2131756177;

    public static int home_day_title = 2131756178;

    public static int home_delete_record_body = 2131756179;

    public static int home_delete_record_title = 2131756180;

    public static int home_deleted_toast = 2131756181;

    public static int home_deleted_undo = 2131756182;

    public static int home_empty_baby = 2131756183;

    public static int home_empty_day = 2131756184;

    public static int home_empty_filter_day_sub = 2131756185;

    public static int home_empty_filter_type_sub = 2131756186;

    public static int home_empty_login = 2131756187;

    public static int home_empty_no_baby_sub = 2131756188;

    public static int home_empty_records = 2131756189;

    public static int home_empty_records_sub = 2131756190;

    public static int home_empty_type = 2131756191;

    public static int home_entries_count = 2131756192;

    public static int home_fab_add = 2131756193;

    public static int home_filter = 2131756194;

    public static int home_filter_by_date = 2131756195;

    public static int home_filter_clear = 2131756196;

    public static int home_filter_day = 2131756197;

    public static int home_filter_diaper_mixed_hint = 2131756198;

    public static int home_filter_diaper_pee = 2131756199;

    public static int home_filter_diaper_poop = 2131756200;

    public static int home_filter_title = 2131756201;

    public static int home_filter_type = 2131756202;

    public static int home_hush_sleeping = 2131756203;

    public static int home_inventory_tile = 2131756204;

    public static int home_join_baby = 2131756205;

    public static int home_join_requests_action = 2131756206;

    public static int home_join_requests_banner = 2131756207;

    public static int home_last_feed = 2131756208;

    public static int home_live_leave_paused_toast = 2131756209;

    public static int home_live_leave_running_toast = 2131756210;

    public static int home_live_paused = 2131756211;

    public static int home_live_running = 2131756212;

    public static int home_live_sleeping = 2131756213;

    public static int home_live_walk = 2131756214;

    public static int home_no_baby_hint = 2131756215;

    public static int home_no_feed_yet = 2131756216;

    public static int home_note_awake = 2131756217;

    public static int home_note_breast_left_compact = 2131756218;

    public static int home_note_breast_right_compact = 2131756219;

    public static int home_note_breast_sides_compact = 2131756220;

    public static int home_note_feeding_now = 2131756221;

    public static int home_note_next_left = 2131756222;

    public static int home_note_next_right = 2131756223;

    public static int home_note_no_sleep = 2131756224;

    public static int home_note_sleeping = 2131756225;

    public static int home_note_slept_at = 2131756226;

    public static int home_note_today_diaper_count = 2131756227;

    public static int home_note_today_feed_count = 2131756228;

    public static int home_note_woke_at = 2131756229;

    public static int home_phrase_ate = 2131756230;

    public static int home_phrase_bath = 2131756231;

    public static int home_phrase_bottle = 2131756232;

    public static int home_phrase_bottle_breast = 2131756233;

    public static int home_phrase_bottle_left = 2131756234;

    public static int home_phrase_bottle_ml = 2131756235;

    public static int home_phrase_breast = 2131756236;

    public static int home_phrase_breast_left = 2131756237;

    public static int home_phrase_breast_live = 2131756238;

    public static int home_phrase_breast_right = 2131756239;

    public static int home_phrase_breast_sides = 2131756240;

    public static int home_phrase_diaper = 2131756241;

    public static int home_phrase_first = 2131756242;

    public static int home_phrase_food = 2131756243;

    public static int home_phrase_growth = 2131756244;

    public static int home_phrase_jaundice = 2131756245;

    public static int home_phrase_pump = 2131756246;

    public static int home_phrase_pump_desc = 2131756247;

    public static int home_phrase_sleep = 2131756248;

    public static int home_phrase_sleep_live = 2131756249;

    public static int home_phrase_temperature = 2131756250;

    public static int home_phrase_tonic = 2131756251;

    public static int home_phrase_vaccine = 2131756252;

    public static int home_phrase_walk = 2131756253;

    public static int home_phrase_walk_live = 2131756254;

    public static int home_pick_short = 2131756255;

    public static int home_previous_side = 2131756256;

    public static int home_pull_refresh = 2131756257;

    public static int home_refresh_go_membership = 2131756258;

    public static int home_refresh_local_member = 2131756259;

    public static int home_refresh_signed_out = 2131756260;

    public static int home_rhythm_now = 2131756261;

    public static int home_rhythm_slept = 2131756262;

    public static int home_rhythm_today = 2131756263;

    public static int home_rhythm_yesterday = 2131756264;

    public static int home_rhythm_zero = 2131756265;

    public static int home_scroll_top = 2131756266;

    public static int home_shown_all = 2131756267;

    public static int home_since_last_feed = 2131756268;

    public static int home_sticker_asleep = 2131756269;

    public static int home_sync_ok = 2131756270;

    public static int home_tab_home = 2131756271;

    public static int home_tab_stats = 2131756272;

    public static int home_timeline_bottle = 2131756273;

    public static int home_timeline_bottle_leftover = 2131756274;

    public static int home_timeline_bottle_title = 2131756275;

    public static int home_timeline_breast_live = 2131756276;

    public static int home_timeline_breast_sides = 2131756277;

    public static int home_timeline_diaper_amount = 2131756278;

    public static int home_timeline_diaper_pee = 2131756279;

    public static int home_timeline_diaper_poop = 2131756280;

    public static int home_timeline_diaper_title = 2131756281;

    public static int home_timeline_food_title = 2131756282;

    public static int home_timeline_growth_head = 2131756283;

    public static int home_timeline_growth_height = 2131756284;

    public static int home_timeline_growth_weight = 2131756285;

    public static int home_timeline_medicine_title = 2131756286;

    public static int home_timeline_pump = 2131756287;

    public static int home_timeline_vaccine_dose = 2131756288;

    public static int home_tip_overlay = 2131756289;

    public static int home_tip_stickers = 2131756290;

    public static int home_tip_swipe = 2131756291;

    public static int home_until = 2131756292;

    public static int home_washed = 2131756293;

    public static int inventory_add = 2131756296;

    public static int inventory_add_diaper = 2131756297;

    public static int inventory_add_formula = 2131756298;

    public static int inventory_add_lot = 2131756299;

    public static int inventory_add_other = 2131756300;

    public static int inventory_add_supply = 2131756301;

    public static int inventory_after_pieces = 2131756302;

    public static int inventory_bags_in_stock = 2131756303;

    public static int inventory_bought_cans = 2131756304;

    public static int inventory_bought_unit = 2131756305;

    public static int inventory_cover_about = 2131756306;

    public static int inventory_custom_here = 2131756307;

    public static int inventory_day_unit = 2131756308;

    public static int inventory_days_n = 2131756309;

    public static int inventory_days_unit = 2131756310;

    public static int inventory_deduct_hint = 2131756311;

    public static int inventory_deducted_ml = 2131756312;

    public static int inventory_diaper_deduct = 2131756313;

    public static int inventory_diaper_gone = 2131756314;

    public static int inventory_diaper_inbound_hint = 2131756315;

    public static int inventory_diaper_stock = 2131756316;

    public static int inventory_diapers = 2131756317;

    public static int inventory_discard = 2131756318;

    public static int inventory_discard_body = 2131756319;

    public static int inventory_discard_confirm = 2131756320;

    public static int inventory_edit_lot = 2131756321;

    public static int inventory_empty_bags = 2131756322;

    public static int inventory_enter_g_scoop = 2131756323;

    public static int inventory_enter_inbound = 2131756324;

    public static int inventory_enter_ml_scoop = 2131756325;

    public static int inventory_enter_remaining = 2131756326;

    public static int inventory_expires = 2131756327;

    public static int inventory_expires_on = 2131756328;

    public static int inventory_expires_today = 2131756329;

    public static int inventory_expires_year = 2131756330;

    public static int inventory_expiry_deduct = 2131756331;

    public static int inventory_expiry_unset = 2131756332;

    public static int inventory_foot_new_can = 2131756333;

    public static int inventory_foot_shared = 2131756334;

    public static int inventory_foot_sort = 2131756335;

    public static int inventory_formula = 2131756336;

    public static int inventory_formula_hint = 2131756337;

    public static int inventory_fridge_ttl = 2131756338;

    public static int inventory_in_stock = 2131756339;

    public static int inventory_in_stock_pieces = 2131756340;

    public static int inventory_inbound = 2131756341;

    public static int inventory_location = 2131756342;

    public static int inventory_lot = 2131756343;

    public static int inventory_lot_expires = 2131756344;

    public static int inventory_lot_expires_hint = 2131756345;

    public static int inventory_lot_line = 2131756346;

    public static int inventory_lot_min_ml = 2131756347;

    public static int inventory_lot_name = 2131756348;

    public static int inventory_lot_note = 2131756349;

    public static int inventory_lot_note_hint = 2131756350;

    public static int inventory_lot_remaining = 2131756351;

    public static int inventory_lot_stored = 2131756352;

    public static int inventory_lot_today = 2131756353;

    public static int inventory_manual_hint = 2131756354;

    public static int inventory_milk = 2131756355;

    public static int inventory_milk_section = 2131756356;

    public static int inventory_name = 2131756357;

    public static int inventory_new_can_hint = 2131756358;

    public static int inventory_no_diapers = 2131756359;

    public static int inventory_no_diapers_size = 2131756360;

    public static int inventory_no_formula = 2131756361;

    public static int inventory_open_days = 2131756362;

    public static int inventory_open_shelf_days = 2131756363;

    public static int inventory_opened_on = 2131756364;

    public static int inventory_other = 2131756365;

    public static int inventory_other_manual = 2131756366;

    public static int inventory_other_note_hint = 2131756367;

    public static int inventory_page_title = 2131756368;

    public static int inventory_qty = 2131756369;

    public static int inventory_qty_unit = 2131756370;

    public static int inventory_range_ml = 2131756371;

    public static int inventory_reference = 2131756372;

    public static int inventory_remaining = 2131756373;

    public static int inventory_scoop_g = 2131756374;

    public static int inventory_scoop_ml = 2131756375;

    public static int inventory_segment_formula = 2131756376;

    public static int inventory_size = 2131756377;

    public static int inventory_status = 2131756378;

    public static int inventory_stored_at = 2131756379;

    public static int inventory_subtitle_fridge = 2131756380;

    public static int inventory_supply = 2131756381;

    public static int inventory_tape_freezer = 2131756382;

    public static int inventory_tape_fridge = 2131756383;

    public static int inventory_tape_room = 2131756384;

    public static int inventory_title = 2131756385;

    public static int inventory_unit = 2131756386;

    public static int inventory_unit_bag = 2131756387;

    public static int inventory_unit_piece = 2131756388;

    public static int inventory_unopened_expiry = 2131756389;

    public static int inventory_used_in = 2131756390;

    public static int inventory_zero_or_pos = 2131756391;

    public static int jaundice_site_chest = 2131756392;

    public static int jaundice_site_forehead = 2131756393;

    public static int join_code_hint = 2131756394;

    public static int join_code_left = 2131756395;

    public static int join_code_not_found = 2131756396;

    public static int join_family_full = 2131756397;

    public static int join_login_action = 2131756398;

    public static int join_login_message = 2131756399;

    public static int join_login_title = 2131756400;

    public static int join_need_member = 2131756401;

    public static int join_owner_expired = 2131756402;

    public static int join_request_done = 2131756403;

    public static int join_request_sent_body = 2131756404;

    public static int join_request_sent_title = 2131756405;

    public static int join_request_submit = 2131756406;

    public static int join_request_submitting = 2131756407;

    public static int join_scan_album = 2131756408;

    public static int join_scan_album_failed = 2131756409;

    public static int join_scan_camera_denied = 2131756410;

    public static int join_scan_hint = 2131756411;

    public static int join_scan_invalid = 2131756412;

    public static int join_scan_qr = 2131756413;

    public static int join_scan_retry_permission = 2131756414;

    public static int join_title = 2131756415;

    public static int join_upgrade_required = 2131756416;

    public static int legal_no_browser = 2131756417;

    public static int legal_open_in_browser = 2131756418;

    public static int legal_privacy_child_body = 2131756419;

    public static int legal_privacy_child_title = 2131756420;

    public static int legal_privacy_perms_body = 2131756421;

    public static int legal_privacy_perms_title = 2131756422;

    public static int legal_privacy_rights_body = 2131756423;

    public static int legal_privacy_rights_title = 2131756424;

    public static int legal_privacy_title = 2131756425;

    public static int legal_privacy_what_body = 2131756426;

    public static int legal_privacy_what_title = 2131756427;

    public static int legal_privacy_where_body = 2131756428;

    public static int legal_privacy_where_title = 2131756429;

    public static int legal_privacy_who_body = 2131756430;

    public static int legal_privacy_who_title = 2131756431;

    public static int legal_privacy_why_body = 2131756432;

    public static int legal_privacy_why_title = 2131756433;

    public static int legal_terms_account_body = 2131756434;

    public static int legal_terms_account_title = 2131756435;

    public static int legal_terms_delete_body = 2131756436;

    public static int legal_terms_delete_title = 2131756437;

    public static int legal_terms_member_body = 2131756438;

    public static int legal_terms_member_title = 2131756439;

    public static int legal_terms_play_delete_body = 2131756440;

    public static int legal_terms_play_member_body = 2131756441;

    public static int legal_terms_share_body = 2131756442;

    public static int legal_terms_share_title = 2131756443;

    public static int legal_terms_title = 2131756444;

    public static int legal_updated = 2131756445;

    public static int members_full_look = 2131756518;

    public static int members_login_expired = 2131756519;

    public static int members_login_required = 2131756520;

    public static int members_no_other_family = 2131756521;

    public static int members_owner_badge = 2131756522;

    public static int members_pending_badge = 2131756523;

    public static int members_request_approve = 2131756524;

    public static int members_request_reject = 2131756525;

    public static int members_request_reject_body = 2131756526;

    public static int members_request_reject_title = 2131756527;

    public static int members_request_review_failed = 2131756528;

    public static int members_section_family = 2131756529;

    public static int members_section_invite = 2131756530;

    public static int members_section_owner = 2131756531;

    public static int members_section_pending = 2131756532;

    public static int members_title = 2131756533;

    public static int membership_alipay_action = 2131756534;

    public static int membership_alipay_action_price = 2131756535;

    public static int membership_alipay_already = 2131756536;

    public static int membership_alipay_checking = 2131756537;

    public static int membership_alipay_checking_note = 2131756538;

    public static int membership_alipay_confirm_action = 2131756539;

    public static int membership_alipay_confirm_message = 2131756540;

    public static int membership_alipay_confirm_shared = 2131756541;

    public static int membership_alipay_dismiss_pending = 2131756542;

    public static int membership_alipay_failed = 2131756543;

    public static int membership_alipay_granted = 2131756544;

    public static int membership_alipay_once = 2131756545;

    public static int membership_alipay_opening = 2131756546;

    public static int membership_alipay_price_loading = 2131756547;

    public static int membership_alipay_price_retry = 2131756548;

    public static int membership_alipay_price_unavailable = 2131756549;

    public static int membership_alipay_qr_copied = 2131756550;

    public static int membership_alipay_qr_copy = 2131756551;

    public static int membership_alipay_qr_hint = 2131756552;

    public static int membership_alipay_qr_no_browser = 2131756553;

    public static int membership_alipay_qr_open = 2131756554;

    public static int membership_alipay_qr_paid = 2131756555;

    public static int membership_alipay_qr_title = 2131756556;

    public static int membership_alipay_recheck = 2131756557;

    public static int membership_alipay_revoked = 2131756558;

    public static int membership_alipay_still_pending = 2131756559;

    public static int membership_alipay_tape = 2131756560;

    public static int membership_alipay_terms = 2131756561;

    public static int membership_alipay_unavailable = 2131756562;

    public static int membership_badge = 2131756563;

    public static int membership_benefit_babies = 2131756564;

    public static int membership_benefit_members = 2131756565;

    public static int membership_benefit_photo = 2131756566;

    public static int membership_benefit_soothe = 2131756567;

    public static int membership_benefit_widgets = 2131756568;

    public static int membership_body = 2131756569;

    public static int membership_contact_body = 2131756570;

    public static int membership_contact_copied = 2131756571;

    public static int membership_contact_email = 2131756572;

    public static int membership_contact_no_mail = 2131756573;

    public static int membership_contact_title = 2131756574;

    public static int membership_contact_wechat = 2131756575;

    public static int membership_dev_grant = 2131756576;

    public static int membership_feat_free = 2131756577;

    public static int membership_feat_member = 2131756578;

    public static int membership_free_note = 2131756579;

    public static int membership_headline = 2131756580;

    public static int membership_locked_widget = 2131756581;

    public static int membership_login_to_pay = 2131756582;

    public static int membership_pay_action = 2131756583;

    public static int membership_paywall_go = 2131756584;

    public static int membership_paywall_later = 2131756585;

    public static int membership_paywall_message = 2131756586;

    public static int membership_paywall_title = 2131756587;

    public static int membership_play_pay_action = 2131756588;

    public static int membership_redeem_action = 2131756589;

    public static int membership_redeem_already = 2131756590;

    public static int membership_redeem_confirm_action = 2131756591;

    public static int membership_redeem_confirm_message = 2131756592;

    public static int membership_redeem_confirm_title = 2131756593;

    public static int membership_redeem_expired = 2131756594;

    public static int membership_redeem_format = 2131756595;

    public static int membership_redeem_granted = 2131756596;

    public static int membership_redeem_hint = 2131756597;

    public static int membership_redeem_invalid = 2131756598;

    public static int membership_redeem_login = 2131756599;

    public static int membership_redeem_placeholder = 2131756600;

    public static int membership_redeem_rate_limited = 2131756601;

    public static int membership_redeem_title = 2131756602;

    public static int membership_redeem_toggle = 2131756603;

    public static int membership_redeem_used = 2131756604;

    public static int membership_redeem_void = 2131756605;

    public static int membership_revoke_stub = 2131756606;

    public static int membership_row_babies = 2131756607;

    public static int membership_row_babies_free = 2131756608;

    public static int membership_row_babies_member = 2131756609;

    public static int membership_row_family = 2131756610;

    public static int membership_row_family_free = 2131756611;

    public static int membership_row_family_member = 2131756612;

    public static int membership_row_fonts = 2131756613;

    public static int membership_row_fonts_free = 2131756614;

    public static int membership_row_fonts_member = 2131756615;

    public static int membership_row_none = 2131756616;

    public static int membership_row_soothe_free = 2131756617;

    public static int membership_row_soothe_member = 2131756618;

    public static int membership_row_sync = 2131756619;

    public static int membership_row_sync_free = 2131756620;

    public static int membership_row_sync_member = 2131756621;

    public static int membership_row_yes = 2131756622;

    public static int membership_settings_sub = 2131756623;

    public static int membership_settings_sub_signed_in_free = 2131756624;

    public static int membership_status_off = 2131756625;

    public static int membership_status_on = 2131756626;

    public static int membership_title = 2131756627;

    public static int membership_wechat_pay = 2131756628;

    public static int membership_xhs_body = 2131756629;

    public static int membership_xhs_copied = 2131756630;

    public static int membership_xhs_go = 2131756631;

    public static int membership_xhs_stamp = 2131756632;

    public static int membership_xhs_title = 2131756633;

    public static int milk_days_left = 2131756634;

    public static int milk_expired = 2131756635;

    public static int milk_expires_tomorrow = 2131756636;

    public static int milk_freezer_to_fridge = 2131756637;

    public static int milk_freezer_to_room = 2131756638;

    public static int milk_fridge_to_room = 2131756639;

    public static int milk_hours_left = 2131756640;

    public static int milk_loc_freezer = 2131756641;

    public static int milk_loc_fridge = 2131756642;

    public static int milk_loc_room = 2131756643;

    public static int milk_months_left = 2131756644;

    public static int milk_room_to_fridge = 2131756645;

    public static int milk_rule_freezer = 2131756646;

    public static int milk_rule_fridge = 2131756647;

    public static int milk_rule_room = 2131756648;

    public static int milk_status_available = 2131756649;

    public static int milk_status_discarded = 2131756650;

    public static int milk_status_expired = 2131756651;

    public static int milk_status_used = 2131756652;

    public static int milk_thaw_fridge = 2131756653;

    public static int milk_thaw_fridge_to_room = 2131756654;

    public static int milk_thaw_room = 2131756655;

    public static int milk_to_freezer = 2131756656;

    public static int notif_live_channel = 2131756659;

    public static int notif_live_custom = 2131756660;

    public static int notif_live_kicker = 2131756661;

    public static int notif_live_left = 2131756662;

    public static int notif_live_left_running = 2131756663;

    public static int notif_live_nursing = 2131756664;

    public static int notif_live_paused = 2131756665;

    public static int notif_live_right = 2131756666;

    public static int notif_live_right_running = 2131756667;

    public static int notif_live_since = 2131756668;

    public static int notif_live_sleeping = 2131756669;

    public static int notif_live_started = 2131756670;

    public static int notif_live_walking = 2131756671;

    public static int notif_update_cancel = 2131756672;

    public static int notif_update_channel = 2131756673;

    public static int notif_update_downloading = 2131756674;

    public static int notif_update_failed = 2131756675;

    public static int notif_update_progress = 2131756676;

    public static int notif_update_ready = 2131756677;

    public static int number_input_title = 2131756678;

    public static int overlay_custom_badge = 2131756679;

    public static int overlay_custom_sub = 2131756680;

    public static int overlay_edge_caption = 2131756681;

    public static int overlay_left = 2131756682;

    public static int overlay_open_app = 2131756683;

    public static int overlay_right = 2131756684;

    public static int overlay_segment_paused = 2131756685;

    public static int overlay_segment_running = 2131756686;

    public static int overlay_settings_hint = 2131756687;

    public static int pack_clear = 2131756688;

    public static int pack_cleared_toast = 2131756689;

    public static int pack_delete_body = 2131756690;

    public static int pack_delete_selected = 2131756691;

    public static int pack_delete_selected_body = 2131756692;

    public static int pack_delete_selected_title = 2131756693;

    public static int pack_delete_title = 2131756694;

    public static int pack_draft = 2131756695;

    public static int pack_drag = 2131756696;

    public static int pack_empty = 2131756697;

    public static int pack_hospital = 2131756698;

    public static int pack_item_rename = 2131756699;

    public static int pack_missing = 2131756700;

    public static int pack_move_loose = 2131756701;

    public static int pack_move_new = 2131756702;

    public static int pack_move_selected = 2131756703;

    public static int pack_move_title = 2131756704;

    public static int pack_moved_loose_toast = 2131756705;

    public static int pack_moved_toast = 2131756706;

    public static int pack_name_hint = 2131756707;

    public static int pack_organize = 2131756708;

    public static int pack_outing = 2131756709;

    public static int pack_overnight = 2131756710;

    public static int pack_pick = 2131756711;

    public static int pack_rename = 2131756712;

    public static int pack_rename_list = 2131756713;

    public static int pack_section_delete_body = 2131756714;

    public static int pack_section_delete_title = 2131756715;

    public static int pack_section_down = 2131756716;

    public static int pack_section_draft = 2131756717;

    public static int pack_section_folded = 2131756718;

    public static int pack_section_new = 2131756719;

    public static int pack_section_new_title = 2131756720;

    public static int pack_section_rename = 2131756721;

    public static int pack_section_up = 2131756722;

    public static int pack_sub = 2131756723;

    public static int pack_unpick = 2131756724;

    public static int packs_add = 2131756725;

    public static int packs_delete_body = 2131756726;

    public static int packs_delete_title = 2131756727;

    public static int packs_draft = 2131756728;

    public static int packs_icon = 2131756729;

    public static int packs_icon_none = 2131756730;

    public static int packs_sub = 2131756731;

    public static int password_change_failed = 2131756732;

    public static int password_confirm = 2131756733;

    public static int password_current = 2131756734;

    public static int password_mismatch = 2131756735;

    public static int password_need_current = 2131756736;

    public static int password_new = 2131756737;

    public static int password_same = 2131756738;

    public static int password_too_short = 2131756739;

    public static int photo_preview_close = 2131756740;

    public static int phrase_medicine = 2131756741;

    public static int phrase_medicine_n = 2131756742;

    public static int pocket_bring = 2131756743;

    public static int pocket_checklist_due = 2131756744;

    public static int pocket_checklist_later = 2131756745;

    public static int pocket_diaper_days = 2131756746;

    public static int pocket_diary = 2131756747;

    public static int pocket_diary_count = 2131756748;

    public static int pocket_diary_empty = 2131756749;

    public static int pocket_firsts = 2131756750;

    public static int pocket_firsts_empty = 2131756751;

    public static int pocket_home = 2131756752;

    public static int pocket_milk_bags = 2131756753;

    public static int pocket_no_baby = 2131756754;

    public static int pocket_pack_all = 2131756755;

    public static int pocket_pack_more = 2131756756;

    public static int pocket_pack_none = 2131756757;

    public static int pocket_sub = 2131756758;

    public static int pocket_vaccine_next = 2131756759;

    public static int pocket_vaccine_overdue = 2131756760;

    public static int preset_bath_shampoo = 2131756761;

    public static int preset_bath_wash = 2131756762;

    public static int preset_food_cereal = 2131756763;

    public static int preset_food_egg = 2131756764;

    public static int preset_food_fish = 2131756765;

    public static int preset_food_meat = 2131756766;

    public static int preset_food_porridge = 2131756767;

    public static int preset_food_veg = 2131756768;

    public static int preset_formula = 2131756769;

    public static int preset_med_ibuprofen = 2131756770;

    public static int preset_med_paracetamol = 2131756771;

    public static int preset_milk_bag = 2131756772;

    public static int preset_tonic_ad = 2131756773;

    public static int preset_tonic_dha = 2131756774;

    public static int preset_tonic_probiotic = 2131756775;

    public static int preset_tonic_vd = 2131756776;

    public static int preset_water = 2131756777;

    public static int purpose_alarm_message = 2131756778;

    public static int purpose_alarm_title = 2131756779;

    public static int purpose_allow = 2131756780;

    public static int purpose_mic_message = 2131756781;

    public static int purpose_mic_title = 2131756782;

    public static int purpose_notif_message = 2131756783;

    public static int purpose_notif_title = 2131756784;

    public static int purpose_overlay_message = 2131756785;

    public static int purpose_overlay_title = 2131756786;

    public static int record_add_food_type = 2131756789;

    public static int record_add_medicine = 2131756790;

    public static int record_add_name = 2131756791;

    public static int record_add_tag = 2131756792;

    public static int record_add_tonic = 2131756793;

    public static int record_amount = 2131756794;

    public static int record_bag_expired = 2131756795;

    public static int record_bottle_amount = 2131756796;

    public static int record_bottle_amount_slider = 2131756797;

    public static int record_bottle_custom = 2131756798;

    public static int record_bottle_custom_name = 2131756799;

    public static int record_bottle_leftover = 2131756800;

    public static int record_bottle_prepared = 2131756801;

    public static int record_bottle_reset_prepared = 2131756802;

    public static int record_bottle_short = 2131756803;

    public static int record_breast_total = 2131756804;

    public static int record_breast_total_label = 2131756805;

    public static int record_care_save_failed = 2131756806;

    public static int record_custom_tag = 2131756807;

    public static int record_deduct_g = 2131756808;

    public static int record_deduct_inventory = 2131756809;

    public static int record_deduct_ml = 2131756810;

    public static int record_deduct_pieces = 2131756811;

    public static int record_delete_failed = 2131756812;

    public static int record_diaper_senses = 2131756813;

    public static int record_diaper_type = 2131756814;

    public static int record_duration = 2131756815;

    public static int record_edit_medicine = 2131756816;

    public static int record_edit_minutes_title = 2131756817;

    public static int record_edit_side_minutes = 2131756818;

    public static int record_edit_sleep_minutes = 2131756819;

    public static int record_edit_tonic = 2131756820;

    public static int record_edit_walk_minutes = 2131756821;

    public static int record_enter_int_minutes = 2131756822;

    public static int record_enter_minutes = 2131756823;

    public static int record_enter_temp = 2131756824;

    public static int record_error_bottle_custom = 2131756825;

    public static int record_error_bottle_max = 2131756826;

    public static int record_error_bottle_ml = 2131756827;

    public static int record_error_breast_neg = 2131756828;

    public static int record_error_breast_zero = 2131756829;

    public static int record_error_end_not_after_start = 2131756830;

    public static int record_error_first_empty = 2131756831;

    public static int record_error_first_len = 2131756832;

    public static int record_error_food_empty = 2131756833;

    public static int record_error_formula_can_gone = 2131756834;

    public static int record_error_growth_empty = 2131756835;

    public static int record_error_growth_head = 2131756836;

    public static int record_error_growth_height = 2131756837;

    public static int record_error_growth_weight = 2131756838;

    public static int record_error_integer_ml = 2131756839;

    public static int record_error_jaundice_dup = 2131756840;

    public static int record_error_jaundice_empty = 2131756841;

    public static int record_error_jaundice_name = 2131756842;

    public static int record_error_jaundice_range = 2131756843;

    public static int record_error_jaundice_step = 2131756844;

    public static int record_error_medicine_empty = 2131756845;

    public static int record_error_medicine_unit = 2131756846;

    public static int record_error_medicine_unit_len = 2131756847;

    public static int record_error_prepared_less = 2131756848;

    public static int record_error_prepared_ml = 2131756849;

    public static int record_error_pump_max = 2131756850;

    public static int record_error_pump_neg = 2131756851;

    public static int record_error_pump_zero = 2131756852;

    public static int record_error_sleep_zero = 2131756853;

    public static int record_error_temp_range = 2131756854;

    public static int record_error_tonic_amount = 2131756855;

    public static int record_error_tonic_empty = 2131756856;

    public static int record_error_tonic_name = 2131756857;

    public static int record_error_walk_zero = 2131756858;

    public static int record_feed = 2131756859;

    public static int record_field_celsius = 2131756860;

    public static int record_field_head = 2131756861;

    public static int record_field_height = 2131756862;

    public static int record_field_weight = 2131756863;

    public static int record_growth_range_head = 2131756864;

    public static int record_growth_range_height = 2131756865;

    public static int record_growth_range_weight = 2131756866;

    public static int record_head_cm = 2131756867;

    public static int record_height_cm = 2131756868;

    public static int record_input_label = 2131756869;

    public static int record_keep_session = 2131756870;

    public static int record_last_ended = 2131756871;

    public static int record_last_side = 2131756872;

    public static int record_last_side_unknown = 2131756873;

    public static int record_load_failed = 2131756874;

    public static int record_measure_ruler = 2131756875;

    public static int record_measured_at = 2131756876;

    public static int record_medicine_amount = 2131756877;

    public static int record_medicine_amount_hint = 2131756878;

    public static int record_medicine_as_needed_note = 2131756879;

    public static int record_medicine_as_needed_switch = 2131756880;

    public static int record_medicine_as_needed_tap_num = 2131756881;

    public static int record_medicine_unit = 2131756882;

    public static int record_medicine_unit_as_needed = 2131756883;

    public static int record_medicine_unit_custom = 2131756884;

    public static int record_medicine_unit_hint = 2131756885;

    public static int record_medicine_unit_save_failed = 2131756886;

    public static int record_minutes_hint_40 = 2131756887;

    public static int record_minutes_hint_70 = 2131756888;

    public static int record_occupying = 2131756889;

    public static int record_occurred_at = 2131756890;

    public static int record_pee_color = 2131756891;

    public static int record_photo_unreadable = 2131756892;

    public static int record_poop_color = 2131756893;

    public static int record_poop_texture = 2131756894;

    public static int record_pump_add_inventory = 2131756895;

    public static int record_pump_left = 2131756896;

    public static int record_pump_range = 2131756897;

    public static int record_pump_right = 2131756898;

    public static int record_pump_total = 2131756899;

    public static int record_quick_bath = 2131756900;

    public static int record_quick_bottle = 2131756901;

    public static int record_quick_breast = 2131756902;

    public static int record_quick_custom = 2131756903;

    public static int record_quick_diaper = 2131756904;

    public static int record_quick_first = 2131756905;

    public static int record_quick_food = 2131756906;

    public static int record_quick_growth = 2131756907;

    public static int record_quick_jaundice = 2131756908;

    public static int record_quick_medicine = 2131756909;

    public static int record_quick_pump = 2131756910;

    public static int record_quick_sleep = 2131756911;

    public static int record_quick_temperature = 2131756912;

    public static int record_quick_tonic = 2131756913;

    public static int record_quick_vaccine = 2131756914;

    public static int record_quick_walk = 2131756915;

    public static int record_remaining_g = 2131756916;

    public static int record_remaining_ml = 2131756917;

    public static int record_remaining_unit = 2131756918;

    public static int record_save_failed = 2131756919;

    public static int record_short_bath = 2131756920;

    public static int record_short_bottle = 2131756921;

    public static int record_short_breast = 2131756922;

    public static int record_short_custom = 2131756923;

    public static int record_short_diaper = 2131756924;

    public static int record_short_diary = 2131756925;

    public static int record_short_first = 2131756926;

    public static int record_short_food = 2131756927;

    public static int record_short_growth = 2131756928;

    public static int record_short_jaundice = 2131756929;

    public static int record_short_medicine = 2131756930;

    public static int record_short_pump = 2131756931;

    public static int record_short_sleep = 2131756932;

    public static int record_short_temperature = 2131756933;

    public static int record_short_tonic = 2131756934;

    public static int record_short_vaccine = 2131756935;

    public static int record_short_walk = 2131756936;

    public static int record_side_left = 2131756937;

    public static int record_side_right = 2131756938;

    public static int record_sleep_asleep = 2131756939;

    public static int record_sleep_position = 2131756940;

    public static int record_sleep_start = 2131756941;

    public static int record_sleep_wake = 2131756942;

    public static int record_stale = 2131756943;

    public static int record_tags = 2131756944;

    public static int record_temp_range = 2131756945;

    public static int record_timer_pause = 2131756946;

    public static int record_timer_resume = 2131756947;

    public static int record_timer_start = 2131756948;

    public static int record_title_bath = 2131756949;

    public static int record_title_bottle = 2131756950;

    public static int record_title_breast = 2131756951;

    public static int record_title_custom = 2131756952;

    public static int record_title_diaper = 2131756953;

    public static int record_title_diary = 2131756954;

    public static int record_title_first = 2131756955;

    public static int record_title_food = 2131756956;

    public static int record_title_growth = 2131756957;

    public static int record_title_jaundice = 2131756958;

    public static int record_title_medicine = 2131756959;

    public static int record_title_pump = 2131756960;

    public static int record_title_sleep = 2131756961;

    public static int record_title_temperature = 2131756962;

    public static int record_title_tonic = 2131756963;

    public static int record_title_vaccine = 2131756964;

    public static int record_title_walk = 2131756965;

    public static int record_types_custom_sub = 2131756966;

    public static int record_types_cutoff = 2131756967;

    public static int record_types_drag = 2131756968;

    public static int record_types_enabled = 2131756969;

    public static int record_types_page_sub = 2131756970;

    public static int record_types_title = 2131756971;

    public static int record_types_unused = 2131756972;

    public static int record_walk_home = 2131756973;

    public static int record_walk_out = 2131756974;

    public static int record_weight_kg = 2131756975;

    public static int relation_dad = 2131756976;

    public static int relation_hint = 2131756977;

    public static int relation_mom = 2131756978;

    public static int relation_other = 2131756979;

    public static int relation_prompt_title = 2131756980;

    public static int relation_recorded_by = 2131756981;

    public static int relation_required = 2131756982;

    public static int relation_too_long = 2131756983;

    public static int relation_unset = 2131756984;

    public static int reminder_baby_sub = 2131756985;

    public static int reminder_banner_exact = 2131756986;

    public static int reminder_banner_notification = 2131756987;

    public static int reminder_body = 2131756988;

    public static int reminder_catch_up = 2131756989;

    public static int reminder_channel_name = 2131756990;

    public static int reminder_dialog_sub = 2131756991;

    public static int reminder_hours_link = 2131756992;

    public static int reminder_hours_unit = 2131756993;

    public static int reminder_need_first = 2131756994;

    public static int reminder_next = 2131756995;

    public static int reminder_title_bottle = 2131756996;

    public static int reminder_title_breast = 2131756997;

    public static int reminder_title_diaper = 2131756998;

    public static int reminder_title_food = 2131756999;

    public static int reminder_title_medicine = 2131757000;

    public static int reminder_title_sleep = 2131757001;

    public static int reminder_title_walk = 2131757002;

    public static int reminder_unset = 2131757003;

    public static int reminders_banner_open = 2131757004;

    public static int reminders_hours_title = 2131757005;

    public static int reminders_not_covered = 2131757006;

    public static int reminders_title = 2131757007;

    public static int seed_diapers_label = 2131757009;

    public static int seed_formula_label = 2131757010;

    public static int settings_about = 2131757012;

    public static int settings_about_sub = 2131757013;

    public static int settings_appearance = 2131757014;

    public static int settings_appearance_auto = 2131757015;

    public static int settings_appearance_by_time = 2131757016;

    public static int settings_appearance_day_from = 2131757017;

    public static int settings_appearance_light = 2131757018;

    public static int settings_appearance_night = 2131757019;

    public static int settings_appearance_night_from = 2131757020;

    public static int settings_appearance_now_day = 2131757021;

    public static int settings_appearance_now_night = 2131757022;

    public static int settings_appearance_same_time = 2131757023;

    public static int settings_appearance_system = 2131757024;

    public static int settings_change_password = 2131757025;

    public static int settings_check_update = 2131757026;

    public static int settings_check_update_sub = 2131757027;

    public static int settings_checklist = 2131757028;

    public static int settings_checklist_sub = 2131757029;

    public static int settings_checklist_sub_generic = 2131757030;

    public static int settings_custom_records = 2131757031;

    public static int settings_custom_records_sub = 2131757032;

    public static int settings_custom_records_sub_generic = 2131757033;

    public static int settings_day_start = 2131757034;

    public static int settings_delete_account = 2131757035;

    public static int settings_delete_account_sub = 2131757036;

    public static int settings_display_hint = 2131757037;

    public static int settings_email = 2131757038;

    public static int settings_export_all = 2131757039;

    public static int settings_export_all_sub = 2131757040;

    public static int settings_export_current = 2131757041;

    public static int settings_export_current_none = 2131757042;

    public static int settings_export_current_sub = 2131757043;

    public static int settings_export_dirty = 2131757044;

    public static int settings_export_failed = 2131757045;

    public static int settings_export_hint = 2131757046;

    public static int settings_export_named = 2131757047;

    public static int settings_export_packed = 2131757048;

    public static int settings_exporting = 2131757049;

    public static int settings_family_count = 2131757050;

    public static int settings_family_sub = 2131757051;

    public static int settings_feedback = 2131757052;

    public static int settings_feedback_sub = 2131757053;

    public static int settings_font = 2131757054;

    public static int settings_font_large = 2131757055;

    public static int settings_font_larger = 2131757056;

    public static int settings_font_medium = 2131757057;

    public static int settings_font_size = 2131757058;

    public static int settings_font_standard = 2131757059;

    public static int settings_install_telemetry = 2131757060;

    public static int settings_install_telemetry_sub = 2131757061;

    public static int settings_inventory = 2131757062;

    public static int settings_inventory_sub = 2131757063;

    public static int settings_inventory_sub_generic = 2131757064;

    public static int settings_language = 2131757065;

    public static int settings_language_system = 2131757066;

    public static int settings_language_system_current = 2131757067;

    public static int settings_load_failed = 2131757068;

    public static int settings_lock_timer = 2131757069;

    public static int settings_lock_timer_sub = 2131757070;

    public static int settings_logged_out = 2131757071;

    public static int settings_logging_out = 2131757072;

    public static int settings_logout = 2131757073;

    public static int settings_logout_confirm = 2131757074;

    public static int settings_need_baby = 2131757075;

    public static int settings_overlay = 2131757076;

    public static int settings_overlay_hint = 2131757077;

    public static int settings_overlay_on = 2131757078;

    public static int settings_password_changed = 2131757079;

    public static int settings_piyo_action = 2131757080;

    public static int settings_piyo_big = 2131757081;

    public static int settings_piyo_choose = 2131757082;

    public static int settings_piyo_confirm_body = 2131757083;

    public static int settings_piyo_confirm_noname = 2131757084;

    public static int settings_piyo_confirm_title = 2131757085;

    public static int settings_piyo_done = 2131757086;

    public static int settings_piyo_done_dup = 2131757087;

    public static int settings_piyo_empty = 2131757088;

    public static int settings_piyo_failed = 2131757089;

    public static int settings_piyo_import = 2131757090;

    public static int settings_piyo_import_none = 2131757091;

    public static int settings_piyo_import_sub = 2131757092;

    public static int settings_piyo_name_sep = 2131757093;

    public static int settings_piyo_no_picker = 2131757094;

    public static int settings_piyo_not = 2131757095;

    public static int settings_piyo_read_failed = 2131757096;

    public static int settings_piyo_skipped = 2131757097;

    public static int settings_piyo_step1_path = 2131757098;

    public static int settings_piyo_step1_pdf = 2131757099;

    public static int settings_piyo_step1_range = 2131757100;

    public static int settings_piyo_step1_save = 2131757101;

    public static int settings_piyo_step1_title = 2131757102;

    public static int settings_piyo_step2_file = 2131757103;

    public static int settings_piyo_step2_title = 2131757104;

    public static int settings_privacy = 2131757105;

    public static int settings_privacy_sub = 2131757106;

    public static int settings_record_types = 2131757107;

    public static int settings_record_types_sub = 2131757108;

    public static int settings_record_types_sub_generic = 2131757109;

    public static int settings_reduce_motion = 2131757110;

    public static int settings_reduce_motion_sub = 2131757111;

    public static int settings_reminders = 2131757112;

    public static int settings_reminders_on = 2131757113;

    public static int settings_reminders_sub = 2131757114;

    public static int settings_section_account = 2131757115;

    public static int settings_section_baby = 2131757116;

    public static int settings_section_device = 2131757117;

    public static int settings_section_export = 2131757118;

    public static int settings_section_help = 2131757119;

    public static int settings_terms_sub = 2131757120;

    public static int settings_title = 2131757121;

    public static int settings_trash_count = 2131757122;

    public static int settings_trash_sub = 2131757123;

    public static int settings_up_to_date = 2131757124;

    public static int settings_update_current = 2131757125;

    public static int settings_update_downloading = 2131757126;

    public static int settings_update_installing = 2131757127;

    public static int settings_update_latest = 2131757128;

    public static int settings_vaccine = 2131757129;

    public static int settings_vaccine_next = 2131757130;

    public static int settings_vaccine_sub = 2131757131;

    public static int settings_vaccine_sub_generic = 2131757132;

    public static int settings_vaccine_sub_plain = 2131757133;

    public static int share_baby_title = 2131757134;

    public static int share_blocked_message = 2131757135;

    public static int share_blocked_title = 2131757136;

    public static int share_caption_clear = 2131757137;

    public static int share_caption_dialog_hint = 2131757138;

    public static int share_caption_dialog_title = 2131757139;

    public static int share_caption_placeholder = 2131757140;

    public static int share_card_title = 2131757141;

    public static int share_chip_add_photo = 2131757142;

    public static int share_chip_caption = 2131757143;

    public static int share_chip_change_photo = 2131757144;

    public static int share_chip_curve_label = 2131757145;

    public static int share_chip_hide_diaper = 2131757146;

    public static int share_chip_hide_name = 2131757147;

    public static int share_chip_night = 2131757148;

    public static int share_chip_paper = 2131757149;

    public static int share_compact_gap = 2131757150;

    public static int share_days_since_birth = 2131757151;

    public static int share_diaper_daily_pill = 2131757152;

    public static int share_diaper_unit = 2131757153;

    public static int share_empty_hint = 2131757154;

    public static int share_exporting = 2131757155;

    public static int share_growth_birth_tick = 2131757156;

    public static int share_growth_chart_note = 2131757157;

    public static int share_growth_checkups = 2131757158;

    public static int share_growth_disclaimer = 2131757159;

    public static int share_growth_dual_chart_note = 2131757160;

    public static int share_growth_latest_tag = 2131757161;

    public static int share_growth_sd_above = 2131757162;

    public static int share_growth_sd_below = 2131757163;

    public static int share_growth_sd_median = 2131757164;

    public static int share_growth_title = 2131757165;

    public static int share_growth_title_anon = 2131757166;

    public static int share_growth_vs_birth = 2131757167;

    public static int share_legend_day_nap = 2131757168;

    public static int share_legend_day_nap_full = 2131757169;

    public static int share_legend_night_sleep = 2131757170;

    public static int share_legend_night_sleep_full = 2131757171;

    public static int share_month_days_logged = 2131757172;

    public static int share_month_feed_title = 2131757173;

    public static int share_month_foot = 2131757174;

    public static int share_month_peak_kicker = 2131757175;

    public static int share_month_peak_slot = 2131757176;

    public static int share_month_peak_tail = 2131757177;

    public static int share_month_sleep_avg_line = 2131757178;

    public static int share_month_sleep_title = 2131757179;

    public static int share_month_title = 2131757180;

    public static int share_open_card = 2131757181;

    public static int share_open_growth = 2131757182;

    public static int share_per_day_times = 2131757183;

    public static int share_photo_dialog_title = 2131757184;

    public static int share_photo_failed = 2131757185;

    public static int share_photo_remove = 2131757186;

    public static int share_photo_replace = 2131757187;

    public static int share_polaroid_add = 2131757188;

    public static int share_polaroid_growth_label = 2131757189;

    public static int share_polaroid_label = 2131757190;

    public static int share_post_daily_bottle = 2131757191;

    public static int share_post_daily_breast = 2131757192;

    public static int share_post_daily_sleep = 2131757193;

    public static int share_ring_night_stretch = 2131757194;

    public static int share_ring_slept = 2131757195;

    public static int share_ring_slept_day = 2131757196;

    public static int share_save_album = 2131757197;

    public static int share_save_failed = 2131757198;

    public static int share_saved_toast = 2131757199;

    public static int share_send_failed = 2131757200;

    public static int share_send_friends = 2131757201;

    public static int share_tab_empty_growth = 2131757202;

    public static int share_tab_empty_month = 2131757203;

    public static int share_tab_empty_today = 2131757204;

    public static int share_tab_empty_week = 2131757205;

    public static int share_tab_growth = 2131757206;

    public static int share_tab_month = 2131757207;

    public static int share_tab_today = 2131757208;

    public static int share_tab_week = 2131757209;

    public static int share_today_avg_gap = 2131757210;

    public static int share_today_bottle_kicker = 2131757211;

    public static int share_today_breast_kicker = 2131757212;

    public static int share_today_title = 2131757213;

    public static int share_today_title_anon = 2131757214;

    public static int share_today_title_day = 2131757215;

    public static int share_today_title_day_anon = 2131757216;

    public static int share_week_chart_aside = 2131757217;

    public static int share_week_chart_title = 2131757218;

    public static int share_week_foot = 2131757219;

    public static int share_week_title = 2131757220;

    public static int share_week_zero_hour = 2131757221;

    public static int shell_home = 2131757222;

    public static int shell_pocket = 2131757223;

    public static int shell_stats = 2131757224;

    public static int shell_sync_error_dismiss = 2131757225;

    public static int shell_sync_error_login = 2131757226;

    public static int shell_sync_error_tap = 2131757227;

    public static int sleep_pos_held = 2131757228;

    public static int sleep_pos_left = 2131757229;

    public static int sleep_pos_none = 2131757230;

    public static int sleep_pos_prone = 2131757231;

    public static int sleep_pos_right = 2131757232;

    public static int sleep_pos_supine = 2131757233;

    public static int soothe_artist = 2131757235;

    public static int soothe_brown = 2131757236;

    public static int soothe_card_title = 2131757237;

    public static int soothe_change_sound = 2131757238;

    public static int soothe_channel_name = 2131757239;

    public static int soothe_delete_named = 2131757240;

    public static int soothe_delete_recording = 2131757241;

    public static int soothe_delete_recording_body = 2131757242;

    public static int soothe_dryer = 2131757243;

    public static int soothe_full_recordings = 2131757244;

    public static int soothe_home_line_paused = 2131757245;

    public static int soothe_home_line_playing = 2131757246;

    public static int soothe_home_off = 2131757247;

    public static int soothe_layer_add = 2131757248;

    public static int soothe_loop_screen_off = 2131757249;

    public static int soothe_lullaby = 2131757250;

    public static int soothe_max_recordings = 2131757251;

    public static int soothe_mix_full = 2131757252;

    public static int soothe_musicbox = 2131757253;

    public static int soothe_my_recordings = 2131757254;

    public static int soothe_name_empty = 2131757255;

    public static int soothe_name_hint = 2131757256;

    public static int soothe_name_it = 2131757257;

    public static int soothe_name_label = 2131757258;

    public static int soothe_name_too_long = 2131757259;

    public static int soothe_now_playing = 2131757260;

    public static int soothe_paused = 2131757261;

    public static int soothe_pink = 2131757262;

    public static int soothe_playing = 2131757263;

    public static int soothe_playing_stamp = 2131757264;

    public static int soothe_popular_mixes = 2131757265;

    public static int soothe_rain = 2131757266;

    public static int soothe_record_cancel = 2131757267;

    public static int soothe_record_max = 2131757268;

    public static int soothe_record_one = 2131757269;

    public static int soothe_recording = 2131757270;

    public static int soothe_recording_now = 2131757271;

    public static int soothe_remain_clock = 2131757272;

    public static int soothe_section_melody = 2131757273;

    public static int soothe_section_noise = 2131757274;

    public static int soothe_shush = 2131757275;

    public static int soothe_slot_cancel = 2131757276;

    public static int soothe_slot_hint = 2131757277;

    public static int soothe_timer_30 = 2131757278;

    public static int soothe_timer_45 = 2131757279;

    public static int soothe_timer_60 = 2131757280;

    public static int soothe_timer_always = 2131757281;

    public static int soothe_timer_screen_off = 2131757282;

    public static int soothe_track_remove = 2131757283;

    public static int soothe_twinkle = 2131757284;

    public static int soothe_volume_named = 2131757285;

    public static int soothe_waves = 2131757286;

    public static int soothe_white = 2131757287;

    public static int soothe_womb = 2131757288;

    public static int stats_add_baby = 2131757292;

    public static int stats_avg_interval = 2131757293;

    public static int stats_bar_day = 2131757294;

    public static int stats_bath = 2131757295;

    public static int stats_bath_count = 2131757296;

    public static int stats_bottle_avg = 2131757297;

    public static int stats_bottle_daily = 2131757298;

    public static int stats_breast_avg = 2131757299;

    public static int stats_breast_daily = 2131757300;

    public static int stats_circadian_even = 2131757301;

    public static int stats_circadian_peak = 2131757302;

    public static int stats_circadian_peaks = 2131757303;

    public static int stats_circadian_readout = 2131757304;

    public static int stats_circadian_sep = 2131757305;

    public static int stats_circadian_slot = 2131757306;

    public static int stats_count = 2131757307;

    public static int stats_custom_count = 2131757308;

    public static int stats_custom_duration = 2131757309;

    public static int stats_daily_count = 2131757310;

    public static int stats_day_boundary_note = 2131757311;

    public static int stats_day_feeds = 2131757312;

    public static int stats_day_night = 2131757313;

    public static int stats_day_start_clock = 2131757314;

    public static int stats_day_start_clock_at = 2131757315;

    public static int stats_day_start_midnight = 2131757316;

    public static int stats_delta_hour = 2131757317;

    public static int stats_delta_hour_min = 2131757318;

    public static int stats_delta_min = 2131757319;

    public static int stats_delta_ml = 2131757320;

    public static int stats_delta_prev = 2131757321;

    public static int stats_delta_week_less = 2131757322;

    public static int stats_delta_week_more = 2131757323;

    public static int stats_delta_week_same = 2131757324;

    public static int stats_delta_yesterday = 2131757325;

    public static int stats_diaper = 2131757326;

    public static int stats_diaper_mix = 2131757327;

    public static int stats_diaper_total_mix = 2131757328;

    public static int stats_dot_join = 2131757329;

    public static int stats_duration = 2131757330;

    public static int stats_empty_baby = 2131757331;

    public static int stats_empty_day = 2131757332;

    public static int stats_empty_range = 2131757333;

    public static int stats_facts_interval = 2131757334;

    public static int stats_facts_per_day_bottle = 2131757335;

    public static int stats_facts_per_day_breast = 2131757336;

    public static int stats_facts_records = 2131757337;

    public static int stats_feed = 2131757338;

    public static int stats_feed_most = 2131757339;

    public static int stats_growth = 2131757340;

    public static int stats_growth_all = 2131757341;

    public static int stats_growth_dual_legend = 2131757342;

    public static int stats_growth_here = 2131757343;

    public static int stats_growth_legend = 2131757344;

    public static int stats_growth_vs_last = 2131757345;

    public static int stats_head = 2131757346;

    public static int stats_height = 2131757347;

    public static int stats_height_weight = 2131757348;

    public static int stats_hour_chart_title = 2131757349;

    public static int stats_hour_readout = 2131757350;

    public static int stats_hours = 2131757351;

    public static int stats_interval = 2131757352;

    public static int stats_jaundice_age_days = 2131757353;

    public static int stats_jaundice_age_hours = 2131757354;

    public static int stats_jaundice_aside_days = 2131757355;

    public static int stats_jaundice_aside_hours = 2131757356;

    public static int stats_jaundice_latest = 2131757357;

    public static int stats_jaundice_note = 2131757358;

    public static int stats_jaundice_other = 2131757359;

    public static int stats_jaundice_title = 2131757360;

    public static int stats_ledger_count = 2131757361;

    public static int stats_ledger_count_daily = 2131757362;

    public static int stats_ledger_other = 2131757363;

    public static int stats_ledger_time = 2131757364;

    public static int stats_ledger_time_daily = 2131757365;

    public static int stats_legend_bag = 2131757366;

    public static int stats_legend_bottle = 2131757367;

    public static int stats_legend_breast = 2131757368;

    public static int stats_legend_custom = 2131757369;

    public static int stats_legend_formula = 2131757370;

    public static int stats_legend_water = 2131757371;

    public static int stats_loading = 2131757372;

    public static int stats_mix_item = 2131757373;

    public static int stats_new_data = 2131757374;

    public static int stats_night_feeds = 2131757375;

    public static int stats_no_baby = 2131757376;

    public static int stats_page_next = 2131757377;

    public static int stats_page_prev = 2131757378;

    public static int stats_pick_day = 2131757379;

    public static int stats_post_each_day = 2131757380;

    public static int stats_post_total = 2131757381;

    public static int stats_range_30 = 2131757382;

    public static int stats_range_7 = 2131757383;

    public static int stats_range_today = 2131757384;

    public static int stats_ref_add_range = 2131757385;

    public static int stats_ref_age = 2131757386;

    public static int stats_ref_bottle_only = 2131757387;

    public static int stats_ref_corrected = 2131757388;

    public static int stats_ref_custom = 2131757389;

    public static int stats_ref_duration = 2131757390;

    public static int stats_ref_invalid_bound = 2131757391;

    public static int stats_ref_lower = 2131757392;

    public static int stats_ref_milk_label = 2131757393;

    public static int stats_ref_milk_range = 2131757394;

    public static int stats_ref_milk_value = 2131757395;

    public static int stats_ref_mixed = 2131757396;

    public static int stats_ref_no_water = 2131757397;

    public static int stats_ref_reopen = 2131757398;

    public static int stats_ref_reset = 2131757399;

    public static int stats_ref_schedule = 2131757400;

    public static int stats_ref_settings = 2131757401;

    public static int stats_ref_settings_row = 2131757402;

    public static int stats_ref_show = 2131757403;

    public static int stats_ref_sleep_range = 2131757404;

    public static int stats_ref_source = 2131757405;

    public static int stats_ref_upper = 2131757406;

    public static int stats_row_readout = 2131757407;

    public static int stats_sleep = 2131757408;

    public static int stats_sleep_avg = 2131757409;

    public static int stats_sleep_count = 2131757410;

    public static int stats_sleep_duration_legend = 2131757411;

    public static int stats_sleep_hours_sub = 2131757412;

    public static int stats_tab_pick_day = 2131757413;

    public static int stats_title_circadian = 2131757414;

    public static int stats_title_feed_chart = 2131757415;

    public static int stats_title_growth = 2131757416;

    public static int stats_title_sleep = 2131757417;

    public static int stats_today_mark = 2131757418;

    public static int stats_total_count = 2131757419;

    public static int stats_total_hours = 2131757420;

    public static int stats_total_hours_minutes = 2131757421;

    public static int stats_total_minutes = 2131757422;

    public static int stats_unit_hours = 2131757423;

    public static int stats_unit_hours_per_day = 2131757424;

    public static int stats_unit_minute = 2131757425;

    public static int stats_unit_times = 2131757426;

    public static int stats_unit_times_per_day = 2131757427;

    public static int stats_walk = 2131757428;

    public static int stats_walk_count = 2131757429;

    public static int stats_walk_duration = 2131757430;

    public static int stats_weekday_of = 2131757431;

    public static int stats_weight = 2131757432;

    public static int supply_delete = 2131757434;

    public static int supply_diaper_approx_packs = 2131757435;

    public static int supply_diaper_init_preview = 2131757436;

    public static int supply_diaper_mode_pack = 2131757437;

    public static int supply_diaper_mode_piece = 2131757438;

    public static int supply_diaper_packs_label = 2131757439;

    public static int supply_diaper_per_pack_label = 2131757440;

    public static int supply_diaper_restock_preview = 2131757441;

    public static int supply_diaper_restock_preview_packs = 2131757442;

    public static int supply_diaper_restock_title = 2131757443;

    public static int supply_formula_can_count = 2131757444;

    public static int supply_formula_cans_label = 2131757445;

    public static int supply_formula_common_specs = 2131757446;

    public static int supply_formula_delete_batch = 2131757447;

    public static int supply_formula_expires_short = 2131757448;

    public static int supply_formula_foot_merged = 2131757449;

    public static int supply_formula_hero_summary = 2131757450;

    public static int supply_formula_init_preview = 2131757451;

    public static int supply_formula_mode_can = 2131757452;

    public static int supply_formula_mode_gram = 2131757453;

    public static int supply_formula_no_stage_match = 2131757454;

    public static int supply_formula_open_banner_sub = 2131757455;

    public static int supply_formula_open_banner_title = 2131757456;

    public static int supply_formula_open_can = 2131757457;

    public static int supply_formula_open_state = 2131757458;

    public static int supply_formula_opened = 2131757459;

    public static int supply_formula_opened_toast = 2131757460;

    public static int supply_formula_per_can_label = 2131757461;

    public static int supply_formula_per_can_spec = 2131757462;

    public static int supply_formula_ratio_collapse = 2131757463;

    public static int supply_formula_ratio_edit = 2131757464;

    public static int supply_formula_ratio_summary = 2131757465;

    public static int supply_formula_restock_preview = 2131757466;

    public static int supply_formula_restock_title = 2131757467;

    public static int supply_formula_section_opened = 2131757468;

    public static int supply_formula_section_opened_aside = 2131757469;

    public static int supply_formula_section_stock = 2131757470;

    public static int supply_formula_section_stock_aside = 2131757471;

    public static int supply_formula_stage = 2131757472;

    public static int supply_formula_stage_1 = 2131757473;

    public static int supply_formula_stage_2 = 2131757474;

    public static int supply_formula_stage_3 = 2131757475;

    public static int supply_formula_stage_4 = 2131757476;

    public static int supply_formula_stage_custom_hint = 2131757477;

    public static int supply_formula_stage_custom_title = 2131757478;

    public static int supply_formula_stage_hint = 2131757479;

    public static int supply_formula_stage_other = 2131757480;

    public static int supply_formula_stage_unset = 2131757481;

    public static int supply_formula_unopened = 2131757482;

    public static int supply_init_qty = 2131757483;

    public static int supply_size_custom = 2131757484;

    public static int supply_size_custom_hint = 2131757485;

    public static int supply_size_custom_title = 2131757486;

    public static int supply_size_unset = 2131757487;

    public static int supply_unit_can = 2131757488;

    public static int supply_unit_count = 2131757489;

    public static int supply_unit_custom = 2131757490;

    public static int supply_unit_custom_hint = 2131757491;

    public static int supply_unit_garment = 2131757492;

    public static int supply_unit_gram = 2131757493;

    public static int supply_unit_pack = 2131757494;

    public static int supply_unit_piece = 2131757495;

    public static int supply_unit_set = 2131757496;

    public static int supply_unit_strip = 2131757497;

    public static int supply_used_diaper = 2131757498;

    public static int supply_used_formula = 2131757499;

    public static int supply_used_manual = 2131757500;

    public static int swipe_abandon = 2131757501;

    public static int swipe_delete = 2131757502;

    public static int swipe_revoke = 2131757503;

    public static int sync_error_auth = 2131757505;

    public static int sync_error_failed = 2131757506;

    public static int sync_error_network = 2131757507;

    public static int sync_error_rls = 2131757508;

    public static int sync_inventory_conflict = 2131757509;

    public static int tonic_unit_drop = 2131757512;

    public static int tonic_unit_g = 2131757513;

    public static int tonic_unit_mg = 2131757514;

    public static int tonic_unit_ml = 2131757515;

    public static int tonic_unit_pill = 2131757516;

    public static int tonic_unit_sachet = 2131757517;

    public static int tonic_unit_tablet = 2131757518;

    public static int tonic_unit_vial = 2131757519;

    public static int trash_clear = 2131757522;

    public static int trash_clear_body = 2131757523;

    public static int trash_clear_confirm = 2131757524;

    public static int trash_clear_title = 2131757525;

    public static int trash_days_left = 2131757526;

    public static int trash_deleted_line = 2131757527;

    public static int trash_empty = 2131757528;

    public static int trash_expiring = 2131757529;

    public static int trash_group_week = 2131757530;

    public static int trash_hint = 2131757531;

    public static int trash_move_body = 2131757532;

    public static int trash_move_confirm = 2131757533;

    public static int trash_move_title = 2131757534;

    public static int trash_moved_toast = 2131757535;

    public static int trash_purge_body = 2131757536;

    public static int trash_purge_confirm = 2131757537;

    public static int trash_purge_failed_many = 2131757538;

    public static int trash_purge_many_title = 2131757539;

    public static int trash_purge_selected = 2131757540;

    public static int trash_purge_title = 2131757541;

    public static int trash_restore = 2131757542;

    public static int trash_restore_failed_many = 2131757543;

    public static int trash_restore_selected = 2131757544;

    public static int trash_select = 2131757545;

    public static int trash_select_all = 2131757546;

    public static int trash_select_hint = 2131757547;

    public static int trash_select_none = 2131757548;

    public static int trash_selected_count = 2131757549;

    public static int trash_subtitle = 2131757550;

    public static int trash_title = 2131757551;

    public static int unit_h_short = 2131757552;

    public static int unit_hour_long = 2131757553;

    public static int unit_m_short = 2131757554;

    public static int unit_min_long = 2131757555;

    public static int update_action = 2131757556;

    public static int update_banner_available = 2131757557;

    public static int update_banner_downloading = 2131757558;

    public static int update_banner_enable = 2131757559;

    public static int update_banner_installing = 2131757560;

    public static int update_banner_permission = 2131757561;

    public static int update_confirm_title = 2131757562;

    public static int update_downloading = 2131757563;

    public static int update_error_check = 2131757564;

    public static int update_error_checksum = 2131757565;

    public static int update_error_install = 2131757566;

    public static int update_error_interrupted = 2131757567;

    public static int update_error_network = 2131757568;

    public static int update_error_no_release = 2131757569;

    public static int update_install = 2131757570;

    public static int update_later = 2131757571;

    public static int update_notes_more = 2131757572;

    public static int update_notif_allow = 2131757573;

    public static int update_notif_downloading = 2131757574;

    public static int update_notif_failed = 2131757575;

    public static int update_notif_ready = 2131757576;

    public static int update_sideload_hint = 2131757577;

    public static int vaccine_add_title = 2131757578;

    public static int vaccine_age_months = 2131757579;

    public static int vaccine_age_years = 2131757580;

    public static int vaccine_bcg = 2131757581;

    public static int vaccine_bopv = 2131757582;

    public static int vaccine_born = 2131757583;

    public static int vaccine_bundle_adjusted = 2131757584;

    public static int vaccine_bundle_apply = 2131757585;

    public static int vaccine_bundle_budget_free = 2131757586;

    public static int vaccine_bundle_budget_label = 2131757587;

    public static int vaccine_bundle_budget_note = 2131757588;

    public static int vaccine_bundle_budget_range = 2131757589;

    public static int vaccine_bundle_combo_head = 2131757590;

    public static int vaccine_bundle_combo_sub = 2131757591;

    public static int vaccine_bundle_covered = 2131757592;

    public static int vaccine_bundle_entry = 2131757593;

    public static int vaccine_bundle_free_desc = 2131757594;

    public static int vaccine_bundle_free_name = 2131757595;

    public static int vaccine_bundle_free_price = 2131757596;

    public static int vaccine_bundle_mid_banner = 2131757597;

    public static int vaccine_bundle_opt_ev71_desc = 2131757598;

    public static int vaccine_bundle_opt_flu_desc = 2131757599;

    public static int vaccine_bundle_opt_head = 2131757600;

    public static int vaccine_bundle_opt_hib_desc = 2131757601;

    public static int vaccine_bundle_opt_pcv13_desc = 2131757602;

    public static int vaccine_bundle_opt_rota_desc = 2131757603;

    public static int vaccine_bundle_opt_sub = 2131757604;

    public static int vaccine_bundle_opt_varicella_desc = 2131757605;

    public static int vaccine_bundle_penta_desc = 2131757606;

    public static int vaccine_bundle_penta_name = 2131757607;

    public static int vaccine_bundle_penta_price = 2131757608;

    public static int vaccine_bundle_switch_row = 2131757609;

    public static int vaccine_bundle_tetra_desc = 2131757610;

    public static int vaccine_bundle_tetra_name = 2131757611;

    public static int vaccine_bundle_tetra_price = 2131757612;

    public static int vaccine_bundle_title = 2131757613;

    public static int vaccine_cat_high_risk = 2131757614;

    public static int vaccine_cat_shared = 2131757615;

    public static int vaccine_china = 2131757616;

    public static int vaccine_cn_flu_first = 2131757617;

    public static int vaccine_cn_flu_s2 = 2131757618;

    public static int vaccine_cn_flu_s3 = 2131757619;

    public static int vaccine_cn_flu_s4 = 2131757620;

    public static int vaccine_cn_flu_s5 = 2131757621;

    public static int vaccine_cn_flu_s6 = 2131757622;

    public static int vaccine_custom_name = 2131757623;

    public static int vaccine_days_left = 2131757624;

    public static int vaccine_days_overdue = 2131757625;

    public static int vaccine_days_today = 2131757626;

    public static int vaccine_done_on = 2131757627;

    public static int vaccine_dose = 2131757628;

    public static int vaccine_dose_n = 2131757629;

    public static int vaccine_dose_suggest = 2131757630;

    public static int vaccine_dt = 2131757631;

    public static int vaccine_dtap = 2131757632;

    public static int vaccine_ev71 = 2131757633;

    public static int vaccine_exclude = 2131757634;

    public static int vaccine_flu_short = 2131757635;

    public static int vaccine_funding_free = 2131757636;

    public static int vaccine_funding_self_paid = 2131757637;

    public static int vaccine_given = 2131757638;

    public static int vaccine_header_done = 2131757639;

    public static int vaccine_hepa_l = 2131757640;

    public static int vaccine_hepb = 2131757641;

    public static int vaccine_hib = 2131757642;

    public static int vaccine_include = 2131757643;

    public static int vaccine_info_bcg_disease = 2131757644;

    public static int vaccine_info_bcg_tip = 2131757645;

    public static int vaccine_info_detail_close = 2131757646;

    public static int vaccine_info_detail_open = 2131757647;

    public static int vaccine_info_disease_label = 2131757648;

    public static int vaccine_info_dt_tip = 2131757649;

    public static int vaccine_info_dtap_disease = 2131757650;

    public static int vaccine_info_dtap_tip = 2131757651;

    public static int vaccine_info_ev71_disease = 2131757652;

    public static int vaccine_info_ev71_tip = 2131757653;

    public static int vaccine_info_flu_disease = 2131757654;

    public static int vaccine_info_flu_tip = 2131757655;

    public static int vaccine_info_free_summary = 2131757656;

    public static int vaccine_info_hepa_disease = 2131757657;

    public static int vaccine_info_hepa_tip = 2131757658;

    public static int vaccine_info_hepb_disease = 2131757659;

    public static int vaccine_info_hepb_tip = 2131757660;

    public static int vaccine_info_hib_disease = 2131757661;

    public static int vaccine_info_hib_tip = 2131757662;

    public static int vaccine_info_ipv_disease = 2131757663;

    public static int vaccine_info_ipv_tip = 2131757664;

    public static int vaccine_info_je_disease = 2131757665;

    public static int vaccine_info_je_tip = 2131757666;

    public static int vaccine_info_men_disease = 2131757667;

    public static int vaccine_info_mmr_disease = 2131757668;

    public static int vaccine_info_mmr_tip = 2131757669;

    public static int vaccine_info_mpsv_a_tip = 2131757670;

    public static int vaccine_info_mpsv_ac_tip = 2131757671;

    public static int vaccine_info_paid_summary = 2131757672;

    public static int vaccine_info_pcv13_disease = 2131757673;

    public static int vaccine_info_pcv13_tip = 2131757674;

    public static int vaccine_info_penta_disease = 2131757675;

    public static int vaccine_info_penta_tip = 2131757676;

    public static int vaccine_info_price_flu = 2131757677;

    public static int vaccine_info_price_free = 2131757678;

    public static int vaccine_info_price_label = 2131757679;

    public static int vaccine_info_price_paid = 2131757680;

    public static int vaccine_info_rota_disease = 2131757681;

    public static int vaccine_info_rota_tip = 2131757682;

    public static int vaccine_info_tetra_disease = 2131757683;

    public static int vaccine_info_tetra_tip = 2131757684;

    public static int vaccine_info_tip_label = 2131757685;

    public static int vaccine_info_varicella_disease = 2131757686;

    public static int vaccine_info_varicella_tip = 2131757687;

    public static int vaccine_ipv = 2131757688;

    public static int vaccine_ipv_short = 2131757689;

    public static int vaccine_je_l = 2131757690;

    public static int vaccine_link_dialog_all = 2131757691;

    public static int vaccine_link_dialog_body_penta = 2131757692;

    public static int vaccine_link_dialog_body_tetra = 2131757693;

    public static int vaccine_link_dialog_one = 2131757694;

    public static int vaccine_link_dialog_title = 2131757695;

    public static int vaccine_mark_done = 2131757696;

    public static int vaccine_mark_on_date = 2131757697;

    public static int vaccine_mark_single_exclude_combo = 2131757698;

    public static int vaccine_mark_single_exclude_plain = 2131757699;

    public static int vaccine_mark_title = 2131757700;

    public static int vaccine_md = 2131757701;

    public static int vaccine_mmr = 2131757702;

    public static int vaccine_mpsv_a = 2131757703;

    public static int vaccine_mpsv_ac = 2131757704;

    public static int vaccine_next_label = 2131757705;

    public static int vaccine_next_shot = 2131757706;

    public static int vaccine_next_when = 2131757707;

    public static int vaccine_not_yet = 2131757708;

    public static int vaccine_note_label = 2131757709;

    public static int vaccine_note_us_covid = 2131757710;

    public static int vaccine_note_us_flu = 2131757711;

    public static int vaccine_note_us_hepa = 2131757712;

    public static int vaccine_note_us_hib_booster = 2131757713;

    public static int vaccine_note_us_hib_brand = 2131757714;

    public static int vaccine_note_us_menacwy = 2131757715;

    public static int vaccine_note_us_rsv_maternal = 2131757716;

    public static int vaccine_note_us_rv5 = 2131757717;

    public static int vaccine_page_sub = 2131757718;

    public static int vaccine_pcv13 = 2131757719;

    public static int vaccine_penta = 2131757720;

    public static int vaccine_plan_cn = 2131757721;

    public static int vaccine_plan_label = 2131757722;

    public static int vaccine_plan_owner_only = 2131757723;

    public static int vaccine_plan_switch_body = 2131757724;

    public static int vaccine_plan_switch_confirm = 2131757725;

    public static int vaccine_plan_switch_title = 2131757726;

    public static int vaccine_plan_title = 2131757727;

    public static int vaccine_plan_us = 2131757728;

    public static int vaccine_range = 2131757729;

    public static int vaccine_recommended = 2131757730;

    public static int vaccine_revoke = 2131757731;

    public static int vaccine_revoke_action = 2131757732;

    public static int vaccine_rota = 2131757733;

    public static int vaccine_skip = 2131757734;

    public static int vaccine_source_cn = 2131757735;

    public static int vaccine_source_us = 2131757736;

    public static int vaccine_status_done = 2131757737;

    public static int vaccine_status_excluded = 2131757738;

    public static int vaccine_status_pending = 2131757739;

    public static int vaccine_suggest = 2131757740;

    public static int vaccine_suggest_include = 2131757741;

    public static int vaccine_switch_plan = 2131757742;

    public static int vaccine_tetra = 2131757743;

    public static int vaccine_us_covid = 2131757744;

    public static int vaccine_us_dtap = 2131757745;

    public static int vaccine_us_flu_first = 2131757746;

    public static int vaccine_us_flu_s2 = 2131757747;

    public static int vaccine_us_flu_s3 = 2131757748;

    public static int vaccine_us_flu_s4 = 2131757749;

    public static int vaccine_us_flu_s5 = 2131757750;

    public static int vaccine_us_flu_s6 = 2131757751;

    public static int vaccine_us_hepa = 2131757752;

    public static int vaccine_us_hepb = 2131757753;

    public static int vaccine_us_hib = 2131757754;

    public static int vaccine_us_ipv = 2131757755;

    public static int vaccine_us_menacwy = 2131757756;

    public static int vaccine_us_mmr = 2131757757;

    public static int vaccine_us_pcv = 2131757758;

    public static int vaccine_us_rsv_mab = 2131757759;

    public static int vaccine_us_rsv_mab_hr = 2131757760;

    public static int vaccine_us_rv = 2131757761;

    public static int vaccine_us_var = 2131757762;

    public static int vaccine_varicella = 2131757763;

    public static int vaccine_ymd = 2131757764;

    public static int weekday_fri = 2131757765;

    public static int weekday_mon = 2131757766;

    public static int weekday_sat = 2131757767;

    public static int weekday_sun = 2131757768;

    public static int weekday_thu = 2131757769;

    public static int weekday_tue = 2131757770;

    public static int weekday_wed = 2131757771;

    public static int widget_add_bottle = 2131757772;

    public static int widget_baby_missing = 2131757773;

    public static int widget_bottle_description = 2131757774;

    public static int widget_breast_description = 2131757775;

    public static int widget_breast_feeding = 2131757776;

    public static int widget_cancel = 2131757777;

    public static int widget_combo_desc = 2131757778;

    public static int widget_combo_last_diaper = 2131757779;

    public static int widget_combo_last_feed = 2131757780;

    public static int widget_combo_name = 2131757781;

    public static int widget_config_close = 2131757782;

    public static int widget_config_current = 2131757783;

    public static int widget_config_go_create = 2131757784;

    public static int widget_config_go_login = 2131757785;

    public static int widget_config_kind_bottle = 2131757786;

    public static int widget_config_kind_breast = 2131757787;

    public static int widget_config_kind_sleep = 2131757788;

    public static int widget_config_later = 2131757789;

    public static int widget_config_member_body = 2131757790;

    public static int widget_config_need_baby = 2131757791;

    public static int widget_config_title = 2131757792;

    public static int widget_confirm = 2131757793;

    public static int widget_confirm_full = 2131757794;

    public static int widget_diaper_description = 2131757795;

    public static int widget_diaper_empty = 2131757796;

    public static int widget_last_bottle_summary = 2131757797;

    public static int widget_last_diaper_summary = 2131757798;

    public static int widget_loading = 2131757799;

    public static int widget_locked = 2131757800;

    public static int widget_log_bottle_now = 2131757801;

    public static int widget_logged_bottle_detail = 2131757802;

    public static int widget_logged_diaper_detail = 2131757803;

    public static int widget_logged_headline = 2131757804;

    public static int widget_logged_toast = 2131757805;

    public static int widget_need_login = 2131757806;

    public static int widget_open_form_stock_short = 2131757807;

    public static int widget_pending = 2131757808;

    public static int widget_pending_bottle = 2131757809;

    public static int widget_pending_diaper = 2131757810;

    public static int widget_pick_baby = 2131757811;

    public static int widget_preview_asleep = 2131757812;

    public static int widget_preview_asleep_at = 2131757813;

    public static int widget_preview_baby = 2131757814;

    public static int widget_preview_char_bottle = 2131757815;

    public static int widget_preview_char_breast = 2131757816;

    public static int widget_preview_char_diaper = 2131757817;

    public static int widget_preview_char_sleep = 2131757818;

    public static int widget_preview_diaper_last = 2131757819;

    public static int widget_preview_formula_same = 2131757820;

    public static int widget_preview_timing = 2131757821;

    public static int widget_same_as_last = 2131757822;

    public static int widget_sign_in = 2131757823;

    public static int widget_sleep_awake = 2131757824;

    public static int widget_sleep_awake_hint = 2131757825;

    public static int widget_sleep_btn_asleep = 2131757826;

    public static int widget_sleep_btn_wake = 2131757827;

    public static int widget_sleep_description = 2131757828;

    public static int widget_sleep_since = 2131757829;

    public static int widget_stock_short_form_hint = 2131757830;

    public static int widget_stock_short_hint = 2131757831;

    public static int widget_timer_hour_min = 2131757832;

    public static int widget_timer_min = 2131757833;

    public static int widget_today_count = 2131757834;

    public static int widget_total = 2131757835;

    public static int widget_total_preview = 2131757836;

    public static int widget_type_default = 2131757837;

    public static int widget_type_same = 2131757838;

    public static int widget_unbound = 2131757839;

    public static int widget_undo = 2131757840;

    public static int widget_undone = 2131757841;

    public static int widget_will_log = 2131757842;

    public static int diary_change_day = 2131757843;

    public static int diary_story_helper = 2131757844;

    public static int diary_today_story = 2131757845;

    public static int diary_when_and_how = 2131757846;

    public static int soothe_delete_in_use = 2131757847;

    public static int soothe_error_add_failed = 2131757848;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyBabysitter = 2131820852;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    public static int locales_config = 2131951620;

    public static int widget_bottle_info = 2131951621;

    public static int widget_breast_info = 2131951622;

    public static int widget_combo_info = 2131951623;

    public static int widget_diaper_info = 2131951624;

    public static int widget_sleep_info = 2131951625;
  }
}
