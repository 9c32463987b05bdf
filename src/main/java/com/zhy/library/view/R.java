package com.zhy.library.view;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int progress_reached_bar_height = 2130837746;
        public static final int progress_reached_color = 2130837747;
        public static final int progress_text_color = 2130837748;
        public static final int progress_text_offset = 2130837749;
        public static final int progress_text_size = 2130837750;
        public static final int progress_text_visibility = 2130837751;
        public static final int progress_unreached_bar_height = 2130837752;
        public static final int progress_unreached_color = 2130837753;
        public static final int radius = 2130837757;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131034187;
        public static final int activity_vertical_margin = 2131034188;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131099798;
        public static final int style_01 = 2131099907;
        public static final int style_02 = 2131099908;
        public static final int style_03 = 2131099909;
        public static final int style_04 = 2131099910;
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 2131165208;
        public static final int invisible = 2131165370;
        public static final int visible = 2131165701;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 2131361792;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 2131558440;
        public static final int app_name = 2131558441;
        public static final int hello_world = 2131558455;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131623941;
        public static final int AppTheme = 2131623942;
    }

    public static final class styleable {
        private styleable() {}

        public static final int HorizontalProgressBarWithNumber_progress_reached_bar_height = 0;
        public static final int HorizontalProgressBarWithNumber_progress_reached_color = 1;
        public static final int HorizontalProgressBarWithNumber_progress_text_color = 2;
        public static final int HorizontalProgressBarWithNumber_progress_text_offset = 3;
        public static final int HorizontalProgressBarWithNumber_progress_text_size = 4;
        public static final int HorizontalProgressBarWithNumber_progress_text_visibility = 5;
        public static final int HorizontalProgressBarWithNumber_progress_unreached_bar_height = 6;
        public static final int HorizontalProgressBarWithNumber_progress_unreached_color = 7;
        public static final int[] HorizontalProgressBarWithNumber = {
            2130837746, 2130837747, 2130837748, 2130837749, 2130837750, 
            2130837751, 2130837752, 2130837753
        };
        public static final int RoundProgressBarWidthNumber_radius = 0;
        public static final int[] RoundProgressBarWidthNumber = {
            2130837757
        };
    }
}
