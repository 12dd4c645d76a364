package com.valtavo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_excalibur=0x7f020001;
        public static final int ic_launcher=0x7f020002;
    }
    public static final class id {
        public static final int icon=0x7f050000;
        public static final int text=0x7f050003;
        public static final int time=0x7f050002;
        public static final int title=0x7f050001;
    }
    public static final class layout {
        public static final int row=0x7f030000;
    }
    public static final class raw {
        public static final int pop_sound=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
