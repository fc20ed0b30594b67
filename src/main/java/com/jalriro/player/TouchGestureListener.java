/*
 * Tracks touches on the player to classify a gesture as one-finger or two-finger and, for one
 * finger, to fix a scroll direction once it has moved far enough. onTouch records state on down,
 * pointer-down and move events and always returns false, leaving the events to other handlers. The
 * protected fields and helpers keep that state for subclasses to read.
 */
package com.jalriro.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import app.player.GeometryUtil;
import app.player.ViewIds;

import app.util.DensityUtil;

public class TouchGestureListener implements View.OnTouchListener {

    protected Activity activity;

    protected StyledPlayerView playerView;

    protected ExoPlayer player;

    protected View zoomView;

    protected float downX;
    protected float downY;

    protected boolean moved;

    protected String scrollDirection;

    private String gestureType;

    public TouchGestureListener(View playerLayout, StyledPlayerView playerView, ExoPlayer player) {
        // The player view's context must be an Activity, or this cast throws.
        this.activity = (Activity)playerView.getContext();
        this.player = player;
        this.playerView = playerView;
        this.zoomView = playerLayout.findViewById(ViewIds.zoomView);
    }

    protected boolean isDoubleTouch(MotionEvent event) {
        return "double".equals(this.gestureType) && event.getPointerCount() == 2;
    }

    protected boolean isZoomed() {
        return zoomView.getScaleX() >= 1.1f;
    }

    protected boolean isSingleTouch(MotionEvent event) {
        return "single".equals(this.gestureType) && event.getPointerCount() == 1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A new first finger resets everything, including the type of a previous two-finger
            // gesture.
            case MotionEvent.ACTION_DOWN:
                this.scrollDirection = null;
                this.gestureType = "single";

                this.moved = false;

                this.downX = event.getX();
                this.downY = event.getY();
                break;

            // Once a second finger lands, the gesture stays "double" until the next ACTION_DOWN,
            // so later one-finger moves pick no direction.
            case MotionEvent.ACTION_POINTER_DOWN:
                this.gestureType = "double";
                break;

            case MotionEvent.ACTION_MOVE:

                if (isSingleTouch(event)) {

                    // The direction is chosen only once per gesture and then kept.
                    if (this.scrollDirection == null) {

                        float newX = event.getX();
                        float newY = event.getY();

                        float diff = GeometryUtil.distance(downX, downY, newX, newY);

                        // direction is decided once the finger has moved at least 20dp
                        if (DensityUtil.px2dp(view.getContext(), diff) >= 20) {

                            float xDelta = Math.abs(newX - downX);
                            float yDelta = Math.abs(newY - downY);

                            // The larger axis wins: a move from (0,0) to (30,40) gives 30 < 40, so
                            // vertical. A tie also counts as vertical.
                            if (xDelta > yDelta) {
                                this.scrollDirection = "horizontal";
                            }
                            else {
                                this.scrollDirection = "vertical";
                            }
                        }
                    }


                }


                break;
        }

        return false;
    }

}
