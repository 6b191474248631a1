package app.valmeto.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_calendar = 0x7f04001d;
        public static int ic_launcher = 0x7f040024;
        public static int ic_launcher_background = 0x7f040025;
        public static int ic_launcher_foreground = 0x7f040026;
        public static int ic_mic = 0x7f040027;
        public static int ic_monochrome = 0x7f040028;
        public static int ic_notes = 0x7f040029;
        public static int ic_notification = 0x7f04002a;
        public static int ic_scan = 0x7f04002b;
        public static int ic_settings = 0x7f04002c;
        public static int ic_widgets = 0x7f04002d;
        public static int splash_empty = 0x7f04003b;
        public static int widget_preview_background = 0x7f04003c;
        public static int widget_preview_quote = 0x7f04003d;
        public static int widget_preview_small = 0x7f04003e;
        public static int widget_preview_square = 0x7f04003f;
        public static int widget_preview_strip = 0x7f040040;
        public static int widget_preview_tag = 0x7f040041;
        public static int widget_preview_tall = 0x7f040042;
        public static int widget_preview_weather = 0x7f040043;
        public static int widget_preview_wide = 0x7f040044;
        public static int design_arrow_left = 0x7f040006;
        public static int design_arrow_up = 0x7f040007;
        public static int design_audio_lines = 0x7f040008;
        public static int design_book_open = 0x7f040009;
        public static int design_check = 0x7f04000a;
        public static int design_chevron_down = 0x7f04000b;
        public static int design_ellipsis = 0x7f04000c;
        public static int design_file = 0x7f04000d;
        public static int design_folder = 0x7f04000e;
        public static int design_folder_open = 0x7f04000f;
        public static int design_folder_plus = 0x7f040010;
        public static int design_globe = 0x7f040011;
        public static int design_layers = 0x7f040012;
        public static int design_message_circle = 0x7f040013;
        public static int design_mic = 0x7f040014;
        public static int design_pause = 0x7f040015;
        public static int design_plus = 0x7f040016;
        public static int design_search = 0x7f040017;
        public static int design_sparkles = 0x7f040018;
        public static int design_trash_2 = 0x7f040019;
        public static int design_upload = 0x7f04001a;
        public static int design_x = 0x7f04001b;
    }

    public static final class layout {
        private layout() {}
        public static int widget_course = 0x7f070009;
        public static int widget_empty = 0x7f07000a;
        public static int widget_preview_quote = 0x7f07000b;
        public static int widget_preview_small = 0x7f07000c;
        public static int widget_preview_square = 0x7f07000d;
        public static int widget_preview_strip = 0x7f07000e;
        public static int widget_preview_tall = 0x7f07000f;
        public static int widget_preview_weather = 0x7f070010;
        public static int widget_preview_wide = 0x7f070011;
        public static int widget_strip = 0x7f070012;
        public static int widget_wide = 0x7f070013;
    }

    public static final class id {
        private id() {}
        public static int widget_agenda = 0x7f05006d;
        public static int widget_color_tag = 0x7f05006e;
        public static int widget_content = 0x7f05006f;
        public static int widget_empty_content = 0x7f050070;
        public static int widget_empty_divider = 0x7f050071;
        public static int widget_empty_label = 0x7f050072;
        public static int widget_empty_quote = 0x7f050073;
        public static int widget_hint = 0x7f050074;
        public static int widget_label = 0x7f050075;
        public static int widget_place = 0x7f050076;
        public static int widget_root = 0x7f050077;
        public static int widget_time = 0x7f050078;
        public static int widget_title = 0x7f050079;
        public static int widget_background = 0x7f05007a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
        public static int widget_large = 0x7f0d0001;
        public static int widget_quote = 0x7f0d0002;
        public static int widget_small = 0x7f0d0003;
        public static int widget_square = 0x7f0d0004;
        public static int widget_strip = 0x7f0d0005;
        public static int widget_tall = 0x7f0d0006;
        public static int widget_weather = 0x7f0d0007;
        public static int widget_wide = 0x7f0d0008;
    }

    public static final class raw {
        private raw() {}
        public static int skin_dusk = 0x7f090000;
        public static int skin_forest = 0x7f090001;
        public static int skin_ocean = 0x7f090002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
        public static int widget_description = 0x7f0a0063;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f020002;
        public static int widget_preview_bg = 0x7f020009;
        public static int widget_preview_ink = 0x7f02000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Valmeto = 0x7f0b0009;
    }
}
