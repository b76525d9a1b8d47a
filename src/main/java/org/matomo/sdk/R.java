package org.matomo.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 2131296439;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131623937;
        public static int clear_log = 2131623945;
        public static int live = 2131624000;
        public static int log_send_no_app = 2131624001;
        public static int placeholder = 2131624005;
        public static int share = 2131624040;

        private string() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131820546;

        private xml() {
        }
    }
}
