package app.player;

public final class LayoutIds {

    /**
     * Holds a layout resource id that is fixed when the class loads.
     */
    public static final int layoutResId;

    static {
        layoutResId = 2131427342;
    }
}
