/*
 * Turns double taps into a three-step zoom cycle and single taps into tap notifications on a
 * ZoomController. A double tap picks the next scale from the current one: below medium goes to
 * medium, from medium up to below maximum goes to maximum, and anything else goes back to minimum,
 * zooming around the tap point with animation. The controller can be swapped or cleared through
 * setPhotoView.
 */
package com.jalriro.common.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {

    private ZoomController photoView;

    public PhotoGestureListener(ZoomController photoView) {
        setPhotoView(photoView);
    }

    public void setPhotoView(ZoomController photoView) {
        this.photoView = photoView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // The field is read once so every call below uses the same controller even if setPhotoView
        // runs meanwhile.
        ZoomController _photoView = photoView;

        if (_photoView == null) {
            return false;
        }
        try {
            float scale = _photoView.getScale();
            float x = event.getX();
            float y = event.getY();
            // With min 1, medium 2 and max 3: scale 1.5 goes to 2, scale 2.5 goes to 3, and scale
            // 3 goes back to 1.
            if (scale < _photoView.getMediumScale()) {
                _photoView.setScale(_photoView.getMediumScale(), x, y, true);
            } else if (scale >= _photoView.getMediumScale() && scale < _photoView.getMaximumScale()) {
                _photoView.setScale(_photoView.getMaximumScale(), x, y, true);
            } else {
                _photoView.setScale(_photoView.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // The double tap counts as handled even when the zoom threw and was skipped.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        ZoomController _photoView = photoView;
        if (_photoView == null) {
            return false;
        }
        _photoView.notifyTap();
        _photoView.notifyViewTap();
        _photoView.notifyPhotoTap();
        // Returning false leaves the event unconsumed after the three notifications.
        return false;
    }
}
