package app.cast.base;

public final class CastLayoutIds {
    /**
     * Fixed layout resource id values used to inflate the casting dialogs.
     */
    public static final int chooserLayout = 2131558448;
    public static final int dialogLayout = 2131558449;
    public static final int deviceItemLayout = 2131558450;
}
