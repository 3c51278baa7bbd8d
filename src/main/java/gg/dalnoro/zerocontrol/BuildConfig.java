package gg.dalnoro.zerocontrol;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "gg.dalnoro.zerocontrol";
    public static final String VERSION_NAME = "0.1.2";
    public static final int VERSION_CODE = 3;
    /** Primary update feed URL. */
    public static final String UPDATE_FEED = "https://feed.example/zero-control/latest.json";
    /** Fallback update feed URL. */
    public static final String UPDATE_FEED_FALLBACK =
            "https://mirror.example/zero-control-updates/zero-control/latest.json";
}
