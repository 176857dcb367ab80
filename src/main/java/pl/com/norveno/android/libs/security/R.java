package pl.com.norveno.android.libs.security;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher=0x7f05003d;

        private drawable() {}
    }
    public static final class string {
        public static int app_name=0x7f0a0023;

        private string() {}
    }
}
