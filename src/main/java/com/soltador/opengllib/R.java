package com.soltador.opengllib;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755490;

        private string() {
        }
    }
}
