package com.drarovio.ups;

/** Application-local Android resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2131165303;

        private drawable() {}
    }

    public static final class layout {
        public static int main = 2131427381;

        private layout() {}
    }

    public static final class raw {
        public static int message = 2131623939;
        public static int ringin = 2131623940;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689503;
        public static int channel_call = 2131689517;
        public static int channel_message = 2131689518;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int project_id = 2131689667;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class id {
        public static int webview = 2131231236;

        private id() {}
    }
}
