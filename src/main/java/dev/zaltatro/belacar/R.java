package dev.zaltatro.belacar;

public final class R {

    public static final class string {
        public static int app_name = 2131230721;

        private string() {}
    }

    private R() {}
}
