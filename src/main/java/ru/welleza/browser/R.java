package ru.welleza.browser;

public final class R {
    private R() {}

    /** Картинки. */
    public static final class drawable {
        private drawable() {}

        public static int screen_bg_glow = 0x7f05001d;
        public static int screen_bg_dragon = 0x7f05001c;
        public static int screen_bg_kids = 0x7f05001e;
        public static int screen_bg_steel = 0x7f050020;
        public static int screen_bg_soft = 0x7f05001f;
        public static int screen_bg_strict = 0x7f050021;
        public static int bar_bg_glow = 0x7f050002;
        public static int bar_bg_dragon = 0x7f050001;
        public static int bar_bg_kids = 0x7f050003;
        public static int bar_bg_steel = 0x7f050005;
        public static int bar_bg_soft = 0x7f050004;
        public static int bar_bg_strict = 0x7f050006;
        public static int card_bg_glow = 0x7f050008;
        public static int card_bg_dragon = 0x7f050007;
        public static int card_bg_kids = 0x7f050009;
        public static int card_bg_steel = 0x7f05000b;
        public static int card_bg_soft = 0x7f05000a;
        public static int card_bg_strict = 0x7f05000c;
        public static int focus_frame_glow = 0x7f05000f;
        public static int focus_frame_dragon = 0x7f05000e;
        public static int focus_frame_kids = 0x7f050010;
        public static int focus_frame_steel = 0x7f050012;
        public static int focus_frame_soft = 0x7f050011;
        public static int focus_frame_strict = 0x7f050013;

        public static int tile_welleza_ru = 0x7f050022;
        public static int tile_vk_com = 0x7f050024;
        public static int tile_www_kinopoisk_ru = 0x7f050026;
        public static int tile_rutube_ru = 0x7f050023;
        public static int tile_ya_ru = 0x7f050028;
        public static int tile_yandex_ru = 0x7f050029;
        public static int tile_www_youtube_com = 0x7f050027;
        public static int tile_www_google_com = 0x7f050025;
        public static int banner = 0x7f050000;

        public static int dragon_wallpaper = 0x7f05000d;
        public static int ic_gear = 0x7f05001a;

        public static int ic_palette = 0x7f05001b;

        public static int glow_kids_0 = 0x7f050016;
        public static int glow_kids_1 = 0x7f050017;
        public static int glow_soft_0 = 0x7f050018;
        public static int glow_soft_1 = 0x7f050019;
        public static int glow_glow_0 = 0x7f050014;
        public static int glow_glow_1 = 0x7f050015;
    }

    /** ID элементов разметки. */
    public static final class id {
        private id() {}

        public static int sections = 0x7f06001e;
        public static int brand = 0x7f060005;
        public static int cursor = 0x7f060014;
        public static int settingsList = 0x7f060020;
        public static int themeButton = 0x7f060022;

        public static int root = 0x7f06001c;
        public static int settingsButton = 0x7f06001f;

        public static int title = 0x7f060024;
        public static int address = 0x7f060000;
        public static int hint = 0x7f060017;
        public static int tag_url = 0x7f060021;
        public static int bottomRow = 0x7f060004;
        public static int btn_offline_home = 0x7f06000b;
        public static int themeList = 0x7f060023;
        public static int version = 0x7f060025;
        public static int brandSite = 0x7f060006;
        public static int bm_url = 0x7f060003;
        public static int column = 0x7f060013;
        public static int list = 0x7f060018;
        public static int scroll = 0x7f06001d;
        public static int btn_back = 0x7f060007;
        public static int btn_forward = 0x7f060008;
        public static int btn_reload = 0x7f06000c;
        public static int btn_home = 0x7f060009;
        public static int btn_star = 0x7f06000e;
        public static int btn_mode = 0x7f06000a;
        public static int btn_theme = 0x7f06000f;
        public static int btn_zoom_out = 0x7f060011;
        public static int btn_zoom_in = 0x7f060010;
        public static int progress = 0x7f06001b;
        public static int web = 0x7f060026;
        public static int bm_name = 0x7f060002;
        public static int date = 0x7f060015;
        public static int clock = 0x7f060012;
        public static int bar = 0x7f060001;
        public static int offline = 0x7f06001a;
        public static int loading = 0x7f060019;
        public static int btn_retry = 0x7f06000d;
        public static int fullscreen = 0x7f060016;
    }

    /** Макеты activity. */
    public static final class layout {
        private layout() {}

        public static int activity_browser = 0x7f070000;
        public static int activity_home = 0x7f070001;
        public static int activity_theme = 0x7f070004;
        public static int activity_settings = 0x7f070003;

        public static int dialog_bookmark = 0x7f070005;

        public static int activity_list = 0x7f070002;
    }

    /** Иконки приложения. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    /** Размеры. */
    public static final class dimen {
        private dimen() {}

        public static int screen_padding = 0x7f040000;
    }

    /** Цвета по темам. */
    public static final class color {
        private color() {}

        public static int glow_bg_from = 0x7f030011;
        public static int dragon_bg_from = 0x7f030003;
        public static int kids_bg_from = 0x7f03001f;
        public static int steel_bg_from = 0x7f03003d;
        public static int soft_bg_from = 0x7f03002f;
        public static int strict_bg_from = 0x7f03004b;
        public static int glow_bg_mid = 0x7f030012;
        public static int dragon_bg_mid = 0x7f030004;
        public static int kids_bg_mid = 0x7f030020;
        public static int steel_bg_mid = 0x7f03003e;
        public static int soft_bg_mid = 0x7f030030;
        public static int strict_bg_mid = 0x7f03004c;
        public static int glow_bg_to = 0x7f030013;
        public static int dragon_bg_to = 0x7f030005;
        public static int kids_bg_to = 0x7f030021;
        public static int steel_bg_to = 0x7f03003f;
        public static int soft_bg_to = 0x7f030031;
        public static int strict_bg_to = 0x7f03004d;
        public static int glow_accent = 0x7f03000e;
        public static int dragon_accent = 0x7f030000;
        public static int kids_accent = 0x7f03001c;
        public static int steel_accent = 0x7f03003a;
        public static int soft_accent = 0x7f03002c;
        public static int strict_accent = 0x7f030048;
        public static int glow_accent_warm = 0x7f03000f;
        public static int dragon_accent_warm = 0x7f030001;
        public static int kids_accent_warm = 0x7f03001d;
        public static int steel_accent_warm = 0x7f03003b;
        public static int soft_accent_warm = 0x7f03002d;
        public static int strict_accent_warm = 0x7f030049;
        public static int glow_text = 0x7f03001a;
        public static int dragon_text = 0x7f03000c;
        public static int kids_text = 0x7f030028;
        public static int steel_text = 0x7f030046;
        public static int soft_text = 0x7f030038;
        public static int strict_text = 0x7f030054;
        public static int glow_text_dim = 0x7f03001b;
        public static int dragon_text_dim = 0x7f03000d;
        public static int kids_text_dim = 0x7f030029;
        public static int steel_text_dim = 0x7f030047;
        public static int soft_text_dim = 0x7f030039;
        public static int strict_text_dim = 0x7f030055;
        public static int glow_card = 0x7f030014;
        public static int dragon_card = 0x7f030006;
        public static int kids_card = 0x7f030022;
        public static int steel_card = 0x7f030040;
        public static int soft_card = 0x7f030032;
        public static int strict_card = 0x7f03004e;
        public static int glow_card_to = 0x7f030018;
        public static int dragon_card_to = 0x7f03000a;
        public static int kids_card_to = 0x7f030026;
        public static int steel_card_to = 0x7f030044;
        public static int soft_card_to = 0x7f030036;
        public static int strict_card_to = 0x7f030052;
        public static int glow_card_focus = 0x7f030015;
        public static int dragon_card_focus = 0x7f030007;
        public static int kids_card_focus = 0x7f030023;
        public static int steel_card_focus = 0x7f030041;
        public static int soft_card_focus = 0x7f030033;
        public static int strict_card_focus = 0x7f03004f;
        public static int glow_card_focus_to = 0x7f030016;
        public static int dragon_card_focus_to = 0x7f030008;
        public static int kids_card_focus_to = 0x7f030024;
        public static int steel_card_focus_to = 0x7f030042;
        public static int soft_card_focus_to = 0x7f030034;
        public static int strict_card_focus_to = 0x7f030050;
        public static int glow_card_text = 0x7f030017;
        public static int dragon_card_text = 0x7f030009;
        public static int kids_card_text = 0x7f030025;
        public static int steel_card_text = 0x7f030043;
        public static int soft_card_text = 0x7f030035;
        public static int strict_card_text = 0x7f030051;
        public static int glow_bar = 0x7f030010;
        public static int dragon_bar = 0x7f030002;
        public static int kids_bar = 0x7f03001e;
        public static int steel_bar = 0x7f03003c;
        public static int soft_bar = 0x7f03002e;
        public static int strict_bar = 0x7f03004a;
        public static int glow_stroke = 0x7f030019;
        public static int dragon_stroke = 0x7f03000b;
        public static int kids_stroke = 0x7f030027;
        public static int steel_stroke = 0x7f030045;
        public static int soft_stroke = 0x7f030037;
        public static int strict_stroke = 0x7f030053;

        public static int mark_palette = 0x7f03002b;
        public static int mark_mic = 0x7f03002a;
    }

    /** Атрибуты. */
    public static final class attr {
        private attr() {}

        public static int dragonBgColor = 0x7f020003;
        public static int dragonAccent = 0x7f020000;
        public static int dragonAccentWarm = 0x7f020001;
        public static int dragonText = 0x7f020008;
        public static int dragonTextDim = 0x7f020009;
        public static int dragonCardBg = 0x7f020004;
        public static int dragonCardText = 0x7f020005;
        public static int dragonBarBg = 0x7f020002;
        public static int dragonScreenBg = 0x7f020007;
        public static int dragonFocusFrame = 0x7f020006;
    }

    /** Массивы. */
    public static final class array {
        private array() {}

        public static int tile_sizes = 0x7f010000;
    }

    /** Тексты. */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
        public static int address_hint = 0x7f090002;
        public static int set_tiles = 0x7f09005a;
        public static int theme_button = 0x7f090069;
        public static int settings_button = 0x7f09005d;
        public static int set_tiles_about = 0x7f09005b;
        public static int keyboard_system = 0x7f090032;
        public static int keyboard_own = 0x7f090031;
        public static int set_keyboard = 0x7f090055;
        public static int set_keyboard_about = 0x7f090056;
        public static int set_render = 0x7f090057;
        public static int set_render_about = 0x7f090058;
        public static int settings_hint = 0x7f09005e;
        public static int theme_as_shell_named = 0x7f090067;
        public static int theme_as_shell_now = 0x7f090068;

        public static int first_standard = 0x7f09002b;
        public static int first_mine = 0x7f090027;
        public static int first_now = 0x7f090028;
        public static int home_hint = 0x7f09002f;
        public static int home_hint_header = 0x7f090030;

        public static int cancel = 0x7f09001c;
        public static int renamed = 0x7f090046;
        public static int added = 0x7f090001;

        public static int mine = 0x7f090036;
        public static int standard = 0x7f090064;

        public static int first_row_about = 0x7f09002a;
        public static int list_hint = 0x7f090033;
        public static int brand_site = 0x7f090010;
        public static int add_tile = 0x7f090000;
        public static int btn_back = 0x7f090012;
        public static int btn_forward = 0x7f090013;
        public static int btn_reload = 0x7f090016;
        public static int btn_home = 0x7f090014;
        public static int btn_star_on = 0x7f090018;
        public static int btn_zoom_out = 0x7f09001b;
        public static int btn_zoom_in = 0x7f09001a;
        public static int render_auto = 0x7f090047;
        public static int render_compat = 0x7f090048;
        public static int render_fast = 0x7f090049;
        public static int bm_right = 0x7f09000c;
        public static int bm_left = 0x7f090006;
        public static int bm_rename_title = 0x7f09000b;
        public static int bm_add_title = 0x7f090005;
        public static int bm_name_hint = 0x7f090007;
        public static int bm_url_hint = 0x7f09000e;
        public static int engine_old = 0x7f090025;
        public static int renderer_gone = 0x7f09004a;
        public static int popup_blank = 0x7f090043;
        public static int engine_ok = 0x7f090024;
        public static int theme_hint = 0x7f09006a;

        public static int engine_unknown = 0x7f090026;
        public static int load_error = 0x7f090034;
        public static int no_history = 0x7f09003a;
        public static int no_mine = 0x7f09003b;

        public static int bookmarks_about = 0x7f09000f;
        public static int history_about = 0x7f09002d;

        public static int bm_open = 0x7f090008;

        public static int browser_hint = 0x7f090011;

        public static int no_net_title = 0x7f09003d;

        public static int to_home = 0x7f09006c;

        public static int no_download = 0x7f090039;
        public static int history = 0x7f09002c;

        public static int section_history = 0x7f09004e;
        public static int section_recent = 0x7f09004f;
        public static int section_bookmarks = 0x7f09004d;
        public static int section_settings = 0x7f090050;

        public static int removed = 0x7f090045;
        public static int empty_recent = 0x7f090022;
        public static int empty_history = 0x7f09001e;
        public static int empty_mine = 0x7f090020;
        public static int recent_about = 0x7f090044;
        public static int source_standard = 0x7f090063;
        public static int source_mine = 0x7f090061;
        public static int source_history = 0x7f090060;
        public static int source_recent = 0x7f090062;
        public static int clear_history = 0x7f09001d;
        public static int history_cleared = 0x7f09002e;

        public static int no_net_text = 0x7f09003c;

        public static int old_engine_title = 0x7f090040;
        public static int old_engine_text = 0x7f09003f;

        public static int bm_to_mine = 0x7f09000d;
        public static int bm_rename = 0x7f09000a;
        public static int bm_remove = 0x7f090009;

        public static int theme_as_shell = 0x7f090065;
        public static int theme_as_shell_about = 0x7f090066;

        public static int bm_actions_title = 0x7f090004;
        public static int btn_pc = 0x7f090015;
        public static int btn_star = 0x7f090017;
        public static int btn_tv = 0x7f090019;
        public static int empty_history_how = 0x7f09001f;
        public static int empty_mine_how = 0x7f090021;
        public static int empty_recent_how = 0x7f090023;
        public static int first_row = 0x7f090029;
        public static int loading = 0x7f090035;
        public static int mode_pc = 0x7f090037;
        public static int mode_tv = 0x7f090038;
        public static int old_engine_ok = 0x7f09003e;
        public static int old_engine_version = 0x7f090041;
        public static int old_engine_way = 0x7f090042;
        public static int retry = 0x7f09004b;
        public static int save = 0x7f09004c;
        public static int set_engine = 0x7f090051;
        public static int set_engine_about = 0x7f090052;
        public static int set_first = 0x7f090053;
        public static int set_first_about = 0x7f090054;
        public static int set_theme = 0x7f090059;
        public static int settings_about = 0x7f09005c;
        public static int settings_title = 0x7f09005f;
        public static int theme_title = 0x7f09006b;
        public static int version_line = 0x7f09006d;
    }

    /** Стили. */
    public static final class style {
        private style() {}

        public static int BigButton = 0x7f0a0001;
        public static int Theme_Glow = 0x7f0a0005;
        public static int Theme_Dragon = 0x7f0a0002;
        public static int Theme_Kids = 0x7f0a0006;
        public static int Theme_Steel = 0x7f0a0008;
        public static int Theme_Soft = 0x7f0a0007;
        public static int Theme_Strict = 0x7f0a0009;
        public static int Theme_Dragon_Base = 0x7f0a0003;

        public static int BarButton = 0x7f0a0000;
        public static int Theme_Dragon_Overlay = 0x7f0a0004;
    }
}
