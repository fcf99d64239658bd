package selrovo.busjam.carpuzzle;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f120022;
        public static int game_view_content_description = 0x7f1200c8;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0f0001;
        public static int app_icon_round = 0x7f0f0002;
    }
}
