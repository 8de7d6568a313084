package studio.valroto.senses;

public final class R {
    private R() {}

    public static final class anim {
        public static int drawer_enter = 2130771968;
        public static int drawer_exit = 2130771969;

        private anim() {}
    }

    public static final class attr {
        public static int foxAccentGlyph = 2130837504;
        public static int foxGlyph = 2130837505;
        public static int foxOnAction = 2130837506;

        private attr() {}
    }

    public static final class drawable {
        public static int catalog_status_dot = 2130903073;
        public static int fox = 2130903074;
        public static int fox_mark = 2130903075;
        public static int ic_account_eye = 2130903076;
        public static int ic_account_eye_off = 2130903077;
        public static int ic_account_lock = 2130903078;
        public static int ic_book = 2130903079;
        public static int ic_catalog_filter = 2130903080;
        public static int ic_catalog_sort = 2130903081;
        public static int ic_lesson = 2130903082;
        public static int ic_lesson_undo = 2130903083;
        public static int ic_level_info = 2130903084;
        public static int ic_media = 2130903085;
        public static int ic_menu = 2130903086;
        public static int ic_plan = 2130903087;
        public static int ic_profile = 2130903088;
        public static int ic_progress = 2130903089;
        public static int ic_pronunciation = 2130903090;
        public static int ic_rules = 2130903091;
        public static int ic_sentence_chevron = 2130903092;
        public static int ic_sentence_edit = 2130903093;
        public static int ic_setup_back = 2130903094;
        public static int ic_speaking_mic = 2130903095;
        public static int ic_speaking_stop = 2130903096;
        public static int ic_spelling_ear = 2130903097;
        public static int ic_theme_moon = 2130903098;
        public static int ic_theme_sun = 2130903099;
        public static int ic_word_close = 2130903100;
        public static int ic_word_history = 2130903101;
        public static int ic_word_jump = 2130903102;
        public static int ic_word_options = 2130903103;
        public static int ic_word_picture = 2130903104;
        public static int ic_word_search = 2130903105;
        public static int launch_chase = 2130903106;
        public static int launch_rest = 2130903107;
        public static int picture_lock = 2130903108;
        public static int picture_none = 2130903109;
        public static int picture_sketch = 2130903110;
        public static int speaking_day = 2130903111;
        public static int word_flag = 2130903112;

        private drawable() {}
    }

    public static final class raw {
        public static int fx_again = 2130968576;
        public static int fx_easy = 2130968577;
        public static int fx_finish = 2130968578;
        public static int fx_good = 2130968579;
        public static int fx_hard = 2130968580;
        public static int fx_mark = 2130968581;
        public static int fx_tap = 2130968582;
        public static int fx_turn = 2130968583;

        private raw() {}
    }

    public static final class style {
        public static int FoxDrawer = 2131034112;
        public static int FoxTheme = 2131034113;
        public static int FoxThemeDark = 2131034114;

        private style() {}
    }

    public static final class xml {
        public static int ai_network = 2131099648;

        private xml() {}
    }
}
