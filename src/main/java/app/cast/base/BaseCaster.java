/*
 * Picks the URL to cast from the supplier and serves local sources through a local cast service. A
 * null supplier gives null. Anything that is not http or https is handed over as a Uri.
 */
package app.cast.base;

import android.content.Context;
import android.net.Uri;

import com.jalriro.cast.LocalCastService;

import java.util.function.Supplier;

public abstract class BaseCaster {
    protected Context context;
    private Supplier<String> urlSupplier;

    public BaseCaster(Context context, Supplier<String> urlSupplier) {
        this.context = context;
        this.urlSupplier = urlSupplier;
    }

    /**
     * 获取视频的url，兼容本地URI，以及普通url
     */
    protected String resolveUrl() {
        if (urlSupplier == null) {
            return null;
        }
        String videoUrl = urlSupplier.get();
        // A local path or content URI is replaced by whatever URL LocalCastService.startCasting
        // returns for it.
        if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
            videoUrl = LocalCastService.startCasting(context, Uri.parse(videoUrl));
        }
        return videoUrl;
    }
}
