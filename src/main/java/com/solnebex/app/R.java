package com.solnebex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int abyssal_chalk = 0x7f050019;
        public static int abyssal_chalk_dim = 0x7f05001a;
        public static int abyssal_chalk_muted = 0x7f05001b;
        public static int abyssal_ink = 0x7f05001c;
        public static int abyssal_signal = 0x7f05001d;
        public static int abyssal_signal_deep = 0x7f05001e;
        public static int abyssal_signal_ink = 0x7f05001f;
        public static int abyssal_silver = 0x7f050020;
        public static int abyssal_warn = 0x7f050021;
        public static int abyssal_warn_deep = 0x7f050022;
        public static int abyssal_warn_ink = 0x7f050023;
        public static int ic_launcher_background = 0x7f050043;
        private color() {}
    }

    public static final class drawable {
        public static int abyssal_mark = 0x7f07004f;
        public static int abyssal_mark_monochrome = 0x7f070050;
        public static int abyssal_retry_button = 0x7f070051;
        public static int splash = 0x7f070070;
        private drawable() {}
    }

    public static final class id {
        public static int abyssal_connection_body = 0x7f080006;
        public static int abyssal_connection_diagnostic = 0x7f080007;
        public static int abyssal_connection_footnote = 0x7f080008;
        public static int abyssal_connection_mark = 0x7f080009;
        public static int abyssal_connection_progress = 0x7f08000a;
        public static int abyssal_connection_retry = 0x7f08000b;
        public static int abyssal_connection_title = 0x7f08000c;
        public static int abyssal_connection_view = 0x7f08000d;
        private id() {}
    }

    public static final class layout {
        public static int abyssal_connection_view = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int abyssal_connection_body_generic = 0x7f0d001b;
        public static int abyssal_connection_body_http = 0x7f0d001c;
        public static int abyssal_connection_body_offline = 0x7f0d001d;
        public static int abyssal_connection_body_refused = 0x7f0d001e;
        public static int abyssal_connection_body_timeout = 0x7f0d001f;
        public static int abyssal_connection_body_waking = 0x7f0d0020;
        public static int abyssal_connection_diagnostic = 0x7f0d0021;
        public static int abyssal_connection_footnote = 0x7f0d0022;
        public static int abyssal_connection_retry = 0x7f0d0023;
        public static int abyssal_connection_retry_now = 0x7f0d0024;
        public static int abyssal_connection_title_unreachable = 0x7f0d0025;
        public static int abyssal_connection_title_waking = 0x7f0d0026;
        public static int abyssal_probe_worker_active_no_control = 0x7f0d0027;
        public static int abyssal_probe_worker_installing = 0x7f0d0028;
        public static int abyssal_probe_worker_none = 0x7f0d0029;
        public static int abyssal_probe_worker_running = 0x7f0d002a;
        public static int abyssal_probe_worker_unknown = 0x7f0d002b;
        public static int abyssal_probe_worker_unsupported = 0x7f0d002c;
        public static int app_name = 0x7f0d002e;
        public static int package_name = 0x7f0d0037;
        public static int title_activity_main = 0x7f0d003a;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        private xml() {}
    }
}
