/*
 * A frame-layout button that sends the current media URL to a Chromecast or DLNA receiver. The
 * owner supplies the URL through setMediaProvider, and both casters read it lazily through method
 * references, so they always get the supplier's value at the moment they ask. A click opens a
 * chooser dialog, unless Chromecast is already connected, in which case the route button is
 * pressed directly. disconnect releases both casters and setMediaProvider resumes them, so the two
 * calls bracket a casting session.
 */
package com.jalriro.cast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.util.function.Supplier;

import app.cast.base.CastLayoutIds;
import app.cast.base.CastViewIds;

import app.cast.chromecast.ChromecastCaster;

import app.cast.dlna.DlnaCaster;

import app.util.DialogUtils;

public class CastButton extends FrameLayout {

    @Nullable
    private Supplier<String> mediaUrlSupplier;

    private ChromecastCaster chromecastCaster;
    private DlnaCaster dlnaCaster;

    public CastButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no casters are created, so both caster fields stay null there.
        if (isInEditMode()) {
            return;
        }

        setOnClickListener(this::onButtonClick);

        chromecastCaster = new ChromecastCaster(context, this, this::getPlaybackUrl);
        dlnaCaster = new DlnaCaster(context, this::getCastUrl);
    }

    private void onButtonClick(View view) {
        showCastDialog();
    }

    @Nullable
    private String getPlaybackUrl() {
        return mediaUrlSupplier.get();
    }

    @Nullable
    private String getCastUrl() {
        return mediaUrlSupplier.get();
    }

    /**
     * The view argument only fits the click-listener lambda shape; the dialog is simply dismissed.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        DialogUtils.dismiss(dialog);
    }

    private void onChromecastClicked(Dialog dialog, View view) {
        chromecastCaster.clickRouteButton();
        DialogUtils.dismiss(dialog);
    }

    private void onDlnaClicked(Dialog dialog, View view) {
        dlnaCaster.showDeviceList();
        DialogUtils.dismiss(dialog);
    }

    public void disconnect() {
        chromecastCaster.release();
        dlnaCaster.destroy();
    }

    /**
     * Does nothing until a supplier is set and it yields a non-null URL.
     */
    public void showCastDialog() {
        if (mediaUrlSupplier == null || mediaUrlSupplier.get() == null) {
            return;
        }
        if (chromecastCaster.isConnected()) {
            chromecastCaster.clickRouteButton();
        } else {
            // The view context must be an Activity for this cast to succeed. The dialog is not
            // cancelable, so it closes only through its close button or one of the two choices.
            Dialog dialog = DialogUtils.createDialog((Activity) getContext(), CastLayoutIds.chooserLayout);
            dialog.setCancelable(false);
            DialogUtils.show(dialog);
            View view = dialog.getWindow().getDecorView().getRootView();
            view.findViewById(CastViewIds.closeButton).setOnClickListener(v -> dismissDialog(dialog, v));
            // The view with id titleView starts Chromecast and progressView opens the DLNA device
            // list; each choice also dismisses the chooser.
            view.findViewById(CastViewIds.titleView).setOnClickListener(v -> onChromecastClicked(dialog, v));
            view.findViewById(CastViewIds.progressView).setOnClickListener(v -> onDlnaClicked(dialog, v));
        }
    }

    public void setMediaProvider(@Nullable Supplier<String> mediaProvider) {
        this.mediaUrlSupplier = mediaProvider;
        // A replayed playlist comes here after disconnect (VideoPlayerView.release), so both
        // controllers register and search again.
        chromecastCaster.resume();
        dlnaCaster.resume();
    }
}
