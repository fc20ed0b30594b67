/*
 * Holds the layout resource ids the cast UI inflates: chooser, device dialog and device list row.
 */
package app.cast.base;

import com.jalriro.tplayer.R;

public final class CastLayoutIds {
    public static final int chooserLayout = R.layout.cast_chooser;
    public static final int dialogLayout = R.layout.cast_device_dialog;
    public static final int deviceItemLayout = R.layout.cast_device_item;
}
