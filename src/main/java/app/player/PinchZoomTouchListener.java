/*
 * Handles touches on the player so one finger pans a zoomed view and two fingers pinch to scale
 * it. Each event is compared with values kept from the previous one: lastX and lastY for panning,
 * lastSpan for pinching. The zoomView, playerView, moved flag and touch-count helpers come from
 * TouchGestureListener, whose onTouch runs first on every event. A pinch recomputes scaledWidth
 * and scaledHeight, which then limit how far a later pan may translate the view.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.TouchGestureListener;

public class PinchZoomTouchListener extends TouchGestureListener {

    private float lastX, lastY;
    private float lastSpan;
    /**
     * Size of zoomView after the last pinch, in pixels. These stay 0 until a pinch happens, so
     * panning is skipped until then.
     */
    private float scaledWidth, scaledHeight;

    public PinchZoomTouchListener(View touchView, StyledPlayerView playerView, ExoPlayer player) {
        super(touchView, playerView, player);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);

        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN matches whichever finger is
        // added.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                lastY = event.getY();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The span is measured from the first finger's current point to the new pointer,
                // giving the base for the next scale ratio.
                lastSpan = GeometryUtil.distance(event.getX(0), event.getY(0),
                        event.getX(1), event.getY(1));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(event) && isZoomed()) {
                    float x = event.getX();
                    float y = event.getY();
                    // Panning along an axis is allowed only when the scaled view is larger than
                    // the player along it. Example: a 1000 px wide view at scale 1.5 gives
                    // scaledWidth 1500, so on a 1000 px player the limit is 250 px either way.
                    if (scaledWidth > playerView.getWidth()) {
                        float posX = zoomView.getTranslationX() + x - lastX;
                        float diff = (scaledWidth - playerView.getWidth()) / 2;
                        // stay within the scaled region
                        if (Math.abs(posX) < diff) {
                            zoomView.setTranslationX(posX);
                        }
                    }
                    if (scaledHeight > playerView.getHeight()) {
                        float posY = zoomView.getTranslationY() + y - lastY;
                        float diff = (scaledHeight - playerView.getHeight()) / 2;
                        // stay within the scaled region
                        if (Math.abs(posY) < diff) {
                            zoomView.setTranslationY(posY);
                        }
                    }

                    lastX = x;
                    lastY = y;
                    moved = true;
                }
                if (isDoubleTouch(event)) {
                    float span = GeometryUtil.distance(event.getX(0), event.getY(0),
                            event.getX(1), event.getY(1));
                    // The new scale is the current one times how far the fingers spread since the
                    // last event. At scale 2 with spans of 200 then 220 px, it becomes 2.2.
                    float scale = zoomView.getScaleX() * span / lastSpan;
                    // Pinching below 1 snaps back to the unscaled, centred view, so the view never
                    // shrinks below normal size.
                    if (scale <= 1.0f) {
                        zoomView.setTranslationX(0);
                        zoomView.setTranslationY(0);
                        scale = 1.0f;
                    }
                    zoomView.setScaleX(scale);
                    zoomView.setScaleY(scale);
                    // These come from the view's own size times the new scale, and they bound
                    // panning in later single-finger moves.
                    scaledWidth = zoomView.getWidth() * zoomView.getScaleX();
                    scaledHeight = zoomView.getHeight() * zoomView.getScaleY();

                    // reset translation after scaling
                    zoomView.setTranslationX(0);
                    zoomView.setTranslationY(0);
                    // Keeping this span makes the next move scale relative to this event, not to
                    // the first two-finger touch.
                    lastSpan = span;
                    moved = true;
                }
                break;
            }
        }
        return false;
    }
}
