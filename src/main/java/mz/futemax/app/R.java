package mz.futemax.app;

public final class R {
    private R() {}

    public static final class color {
        public static int fundo = 0x7f04000b;
        public static int lima = 0x7f04000c;

        private color() {}
    }

    public static final class drawable {
        public static int estadio = 0x7f060003;
        public static int ic_notificacao = 0x7f06005b;
        public static int logo = 0x7f06005d;
        public static int splash_icon = 0x7f06006b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Futemax = 0x7f0e0036;
        public static int Theme_Futemax_Splash = 0x7f0e0037;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {}
    }
}
