package com.jalriro.common.photoview;

/**
 * The zoomable view PhotoGestureListener drives: its scale levels and tap callbacks.
 */
public interface ZoomController {

    float getScale();

    float getMinimumScale();

    float getMediumScale();

    float getMaximumScale();

    /**
     * Scales about the point (focalX, focalY). animate picks a smooth or instant change.
     */
    void setScale(float scale, float focalX, float focalY, boolean animate);

    void notifyTap();

    void notifyViewTap();

    void notifyPhotoTap();
}
