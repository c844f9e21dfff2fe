package kr.co.melnolin.koti;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class color {
        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099770;
        public static int splashscreen_background = 2131100613;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_stories_cafe = 2131230839;
        public static int assets_stories_greet = 2131230840;
        public static int assets_stories_hotel = 2131230841;
        public static int assets_stories_panels_cafe1 = 2131230842;
        public static int assets_stories_panels_cafe2 = 2131230843;
        public static int assets_stories_panels_cafe3 = 2131230844;
        public static int assets_stories_panels_cafe4 = 2131230845;
        public static int assets_stories_panels_cafe5 = 2131230846;
        public static int assets_stories_panels_greet1 = 2131230847;
        public static int assets_stories_panels_greet2 = 2131230848;
        public static int assets_stories_panels_greet3 = 2131230849;
        public static int assets_stories_panels_greet4 = 2131230850;
        public static int assets_stories_panels_greet5 = 2131230851;
        public static int assets_stories_panels_hotel1 = 2131230852;
        public static int assets_stories_panels_hotel2 = 2131230853;
        public static int assets_stories_panels_hotel3 = 2131230854;
        public static int assets_stories_panels_hotel4 = 2131230855;
        public static int assets_stories_panels_hotel5 = 2131230856;
        public static int assets_stories_panels_restaurant1 = 2131230857;
        public static int assets_stories_panels_restaurant2 = 2131230858;
        public static int assets_stories_panels_restaurant3 = 2131230859;
        public static int assets_stories_panels_restaurant4 = 2131230860;
        public static int assets_stories_panels_restaurant5 = 2131230861;
        public static int assets_stories_panels_shop1 = 2131230862;
        public static int assets_stories_panels_shop2 = 2131230863;
        public static int assets_stories_panels_shop3 = 2131230864;
        public static int assets_stories_panels_shop4 = 2131230865;
        public static int assets_stories_panels_shop5 = 2131230866;
        public static int assets_stories_panels_taxi1 = 2131230867;
        public static int assets_stories_panels_taxi2 = 2131230868;
        public static int assets_stories_panels_taxi3 = 2131230869;
        public static int assets_stories_panels_taxi4 = 2131230870;
        public static int assets_stories_panels_taxi5 = 2131230871;
        public static int assets_stories_restaurant = 2131230872;
        public static int assets_stories_shop = 2131230873;
        public static int assets_stories_taxi = 2131230874;
        public static int ic_launcher_background = 2131231009;
        public static int rn_edit_text_material = 2131231175;
        public static int splashscreen_logo = 2131231176;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427400;

        private integer() {
        }
    }

    public static final class raw {
        public static int keep = 2131886081;

        private raw() {
        }
    }

    public static final class string {
        public static int app_copyright = 2131951645;
        public static int app_developer = 2131951646;
        public static int app_developer_email = 2131951647;
        public static int app_name = 2131951648;
        public static int react_native_dev_server_ip = 2131951944;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017791;

        private style() {
        }
    }

    public static final class xml {
        public static int koti_backup_rules = 2132148227;
        public static int koti_data_extraction_rules = 2132148228;

        private xml() {
        }
    }

    private R() {
    }
}
