package gr.a33.tiguanmfaprobe;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2130903042;
        public static int accessibility_service_label = 2130903041;
        public static int accessibility_service_description = 2130903040;
        public static int probe_notification_title = 2130903044;
        public static int probe_notification_text = 2130903043;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_probe = 2131034112;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {
        }
    }

    public static final class color {
        public static int probe_background = 2130771969;
        public static int probe_panel = 2130771970;
        public static int probe_accent = 2130771968;
        public static int probe_text = 2130771971;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130837504;

        private drawable() {
        }
    }
}
