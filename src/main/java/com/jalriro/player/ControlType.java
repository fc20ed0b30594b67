/*
 * Maps each player control to the view id it appears under, so code holding a ControlType can find
 * its view through getViewId.
 */
package com.jalriro.player;

import app.player.ViewIds;

/**
 * 视图控制
 */
public enum ControlType {

    Close(ViewIds.close),

    ABRepeat(ViewIds.abRepeat),

    Cast(ViewIds.cast),

    AudioTrack(ViewIds.audioTrack),

    Subtitle(ViewIds.subtitle),

    PlayList(ViewIds.playList),

    PictureInPicture(ViewIds.pictureInPicture),

    RepeatType(ViewIds.repeatType),

    Shuffle(ViewIds.shuffle),

    Speed(ViewIds.speed),

    ScaleType(ViewIds.scaleType),

    Mute(ViewIds.mute),

    Lock(ViewIds.lock),

    Previous(ViewIds.previous),

    Next(ViewIds.next),

    FullScreen(ViewIds.fullScreen),

    ;

    /**
     * Set once from the constant's ViewIds entry and never changed.
     */
    private final int viewId;

    ControlType(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
