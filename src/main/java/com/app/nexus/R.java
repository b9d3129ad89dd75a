package com.app.nexus;

public final class R {
    private R() {
    }

    public static final class id {
        public static int root = 0x7f090086;

        public static int btnGetStarted = 0x7f090045;
        public static int btnLearnMoreIntro = 0x7f090046;
        public static int signedInState = 0x7f09009a;
        public static int signedInText = 0x7f09009b;
        public static int introLogo = 0x7f09006b;
        public static int introLogoText = 0x7f09006c;
        public static int introText = 0x7f09006d;
        public static int storyRoot = 0x7f0900a4;
        public static int slideIntro = 0x7f09009c;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001e;

        private string() {
        }
    }

    public static final class drawable {
        public static int btn_primary_pill = 0x7f080056;
        public static int btn_secondary_pill = 0x7f08005b;
        public static int ic_launcher = 0x7f080079;

        private drawable() {
        }
    }

    public static final class color {
        public static int tribe_black = 0x7f060065;
        public static int tribe_border_faint = 0x7f060066;
        public static int tribe_gold = 0x7f060067;
        public static int tribe_gold_track = 0x7f060069;
        public static int tribe_gold_button = 0x7f060068;
        public static int tribe_white = 0x7f06006a;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Nexus = 0x7f0e010b;

        private style() {
        }
    }
}
