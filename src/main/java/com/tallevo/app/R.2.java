package com.tallevo.app;

public final class R {
    private R() { }

    public static final class xml {
        public static int network_security_config = 0x7f0e0000;
        private xml() { }
    }
    public static final class drawable {
        public static int tv_banner = 0x7f050065;
        public static int ic_nor = 0x7f050057;
        private drawable() { }
    }
    public static final class style {
        public static int Theme_TalleVo = 0x7f0c002f;
        private style() { }
    }
}
