/*
 * Republishes seven view ids from the app's generated R class as static fields of the res package,
 * named as in the layouts.
 */
package res;

import com.jalriro.tplayer.R;

/**
 * View ids of the web view's dialogs and fullscreen player.
 */
public final class Ids {
    public static final int et_name = R.id.et_name;
    public static final int et_password = R.id.et_password;
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_ok = R.id.btn_ok;
    public static final int iv_orientation = R.id.iv_orientation;
    public static final int btn_close_prompt = R.id.btn_close_prompt;
    public static final int layout_prompt = R.id.layout_prompt;
}
