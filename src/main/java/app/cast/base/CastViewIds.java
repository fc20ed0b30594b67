package app.cast.base;

public final class CastViewIds {
    /**
     * Fixed view id values, matched against the layouts in CastLayoutIds.
     */
    public static final int closeButton = 2131361930;
    public static final int titleView = 2131361971;
    public static final int progressView = 2131362033;

    public static final int deviceList = 2131362202;
}
