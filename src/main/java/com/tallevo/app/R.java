package com.tallevo.app;

public final class R {

    public static final class drawable {
        public static int ic_nor = 2131099736;
        public static int tv_banner = 2131099750;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_TalleVo = 2131558447;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;

        private xml() {
        }
    }

    private R() {
    }
}
