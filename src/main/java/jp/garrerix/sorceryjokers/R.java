package jp.garrerix.sorceryjokers;

public final class R {
    public static final class color {
        public static final int current_background = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
        public static final int translucent_color = 0x7f010002;
    }
    public static final class drawable {
        public static final int close_back = 0x7f020000;
        public static final int close_button0 = 0x7f020001;
        public static final int close_button1 = 0x7f020002;
        public static final int config_back = 0x7f020003;
        public static final int config_caption_other = 0x7f020004;
        public static final int config_caption_sound = 0x7f020005;
        public static final int config_caption_system = 0x7f020006;
        public static final int config_caption_text = 0x7f020007;
        public static final int ic_warning = 0x7f020008;
        public static final int icon = 0x7f020009;
        public static final int menu_help_close = 0x7f02000a;
        public static final int menu_help_image1 = 0x7f02000b;
        public static final int menu_help_image2 = 0x7f02000c;
        public static final int translucent_background = 0x7f02000d;
        public static final int xml_close_button = 0x7f02000e;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_foreground = 0x7f040001;
        public static final int ic_launcher_round = 0x7f040002;
    }
    public static final class raw {
        public static final int bci = 0x7f050000;
        public static final int bci2 = 0x7f050001;
        public static final int globalflags = 0x7f050002;
        public static final int gpdata = 0x7f050003;
        public static final int initial = 0x7f050004;
        public static final int listbgm = 0x7f050005;
        public static final int listcg = 0x7f050006;
        public static final int listtitle = 0x7f050007;
        public static final int meswin = 0x7f050008;
        public static final int staff = 0x7f050009;
        public static final int za_sen0001etc = 0x7f05000a;
        public static final int za_sen0002etc = 0x7f05000b;
        public static final int zb_noa0001etc = 0x7f05000c;
        public static final int zb_noa0002etc = 0x7f05000d;
        public static final int zc_fio0001etc = 0x7f05000e;
        public static final int zc_fio0002etc = 0x7f05000f;
        public static final int zd_har0001etc = 0x7f050010;
        public static final int zd_har0002etc = 0x7f050011;
        public static final int ze_asa0001etc = 0x7f050012;
        public static final int ze_asa0002etc = 0x7f050013;
        public static final int zf_rik0001etc = 0x7f050014;
        public static final int zf_rik0002etc = 0x7f050015;
        public static final int zg_ruu0001etc = 0x7f050016;
        public static final int zg_ruu0002etc = 0x7f050017;
        public static final int zh_ake0001etc = 0x7f050018;
        public static final int zh_ake0002etc = 0x7f050019;
        public static final int zi_age0001etc = 0x7f05001a;
        public static final int zi_age0002etc = 0x7f05001b;
        public static final int zj_yum0001etc = 0x7f05001c;
        public static final int zj_yum0002etc = 0x7f05001d;
        public static final int zk_shi0001etc = 0x7f05001e;
        public static final int zk_shi0002etc = 0x7f05001f;
        public static final int zl_hin0001etc = 0x7f050020;
        public static final int zl_hin0002etc = 0x7f050021;
        public static final int zm_tou0001etc = 0x7f050022;
        public static final int zm_tou0002etc = 0x7f050023;
        public static final int zn_inu0001etc = 0x7f050024;
        public static final int zn_inu0002etc = 0x7f050025;
        public static final int zo_mik0001etc = 0x7f050026;
        public static final int zo_mik0002etc = 0x7f050027;
        public static final int zp_aka0001etc = 0x7f050028;
        public static final int zp_aka0002etc = 0x7f050029;
        public static final int zr_yuj0001etc = 0x7f05002a;
        public static final int zr_yuj0002etc = 0x7f05002b;
        public static final int zt_sat0001etc = 0x7f05002c;
        public static final int zt_sat0002etc = 0x7f05002d;
    }
    public static final class string {
        public static final int app_link = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int common_google_play_services_unknown_issue = 0x7f060002;
        public static final int config_anim_skip_nostop = 0x7f060003;
        public static final int config_anim_skip_stop = 0x7f060004;
        public static final int config_caption_animstop_skipping = 0x7f060005;
        public static final int config_caption_auto_speed = 0x7f060006;
        public static final int config_caption_bgm_volume = 0x7f060007;
        public static final int config_caption_data_download = 0x7f060008;
        public static final int config_caption_message_speed = 0x7f060009;
        public static final int config_caption_navibar = 0x7f06000a;
        public static final int config_caption_other = 0x7f06000b;
        public static final int config_caption_reset = 0x7f06000c;
        public static final int config_caption_screen_effect = 0x7f06000d;
        public static final int config_caption_se_volume = 0x7f06000e;
        public static final int config_caption_skip_mode = 0x7f06000f;
        public static final int config_caption_skipscene = 0x7f060010;
        public static final int config_caption_store = 0x7f060011;
        public static final int config_caption_vibration = 0x7f060012;
        public static final int config_caption_voice_cut = 0x7f060013;
        public static final int config_caption_voice_mode = 0x7f060014;
        public static final int config_caption_voice_volume = 0x7f060015;
        public static final int config_disabled = 0x7f060016;
        public static final int config_enabled = 0x7f060017;
        public static final int config_help_animstop_skipping = 0x7f060018;
        public static final int config_help_auto_speed = 0x7f060019;
        public static final int config_help_bgm_volume = 0x7f06001a;
        public static final int config_help_data_download = 0x7f06001b;
        public static final int config_help_data_download_disabled = 0x7f06001c;
        public static final int config_help_message_speed = 0x7f06001d;
        public static final int config_help_navibar = 0x7f06001e;
        public static final int config_help_other = 0x7f06001f;
        public static final int config_help_reset = 0x7f060020;
        public static final int config_help_screen_effect = 0x7f060021;
        public static final int config_help_se_volume = 0x7f060022;
        public static final int config_help_skip_mode = 0x7f060023;
        public static final int config_help_skipscene = 0x7f060024;
        public static final int config_help_store = 0x7f060025;
        public static final int config_help_vibration = 0x7f060026;
        public static final int config_help_voice_cut = 0x7f060027;
        public static final int config_help_voice_mode = 0x7f060028;
        public static final int config_help_voice_volume = 0x7f060029;
        public static final int config_navigationbar_hide = 0x7f06002a;
        public static final int config_navigationbar_show = 0x7f06002b;
        public static final int config_no = 0x7f06002c;
        public static final int config_other_switch1 = 0x7f06002d;
        public static final int config_other_switch2 = 0x7f06002e;
        public static final int config_reset_dialog_message = 0x7f06002f;
        public static final int config_reset_dialog_no = 0x7f060030;
        public static final int config_reset_dialog_yes = 0x7f060031;
        public static final int config_seekbar_fast = 0x7f060032;
        public static final int config_seekbar_max = 0x7f060033;
        public static final int config_seekbar_min = 0x7f060034;
        public static final int config_seekbar_slow = 0x7f060035;
        public static final int config_skip_kidoku = 0x7f060036;
        public static final int config_skip_midoku = 0x7f060037;
        public static final int config_speed_fast = 0x7f060038;
        public static final int config_speed_fast2 = 0x7f060039;
        public static final int config_speed_normal = 0x7f06003a;
        public static final int config_speed_normal2 = 0x7f06003b;
        public static final int config_speed_slow = 0x7f06003c;
        public static final int config_speed_slow2 = 0x7f06003d;
        public static final int config_yes = 0x7f06003e;
        public static final int default_web_client_id = 0x7f06003f;
        public static final int firebase_database_url = 0x7f060040;
        public static final int gcm_defaultSenderId = 0x7f060041;
        public static final int google_api_key = 0x7f060042;
        public static final int google_app_id = 0x7f060043;
        public static final int google_crash_reporting_api_key = 0x7f060044;
        public static final int google_storage_bucket = 0x7f060045;
        public static final int gp_name = 0x7f060046;
        public static final int hash_tag = 0x7f060047;
        public static final int hash_tag_apl = 0x7f060048;
        public static final int infomation_dialog_close = 0x7f060049;
        public static final int infomation_dialog_message = 0x7f06004a;
        public static final int project_id = 0x7f06004b;
        public static final int purchase_dialog_close = 0x7f06004c;
        public static final int purchase_dialog_title = 0x7f06004d;
        public static final int store_execute_error_dialog_close = 0x7f06004e;
    }
    public static final class style {
        public static final int MyCustomTheme = 0x7f070000;
        public static final int MyTranslucentTheme = 0x7f070001;
    }
    public static final class xml {
        public static final int flowchart = 0x7f080000;
        public static final int xml_bgmlist = 0x7f080001;
        public static final int xml_cglist = 0x7f080002;
        public static final int xml_downloadfiles2 = 0x7f080003;
        public static final int xml_filepath = 0x7f080004;
        public static final int xml_memorylist = 0x7f080005;
        public static final int xml_memorylist2 = 0x7f080006;
        public static final int xml_meswin = 0x7f080007;
        public static final int xml_setting = 0x7f080008;
        public static final int xml_titlemenu = 0x7f080009;
    }
}
