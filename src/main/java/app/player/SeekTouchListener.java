/*
 * Turns a horizontal one-finger drag on the player into a seek, showing a hint with an arrow and a
 * signed count of seconds. The start position is taken on finger down, and the offset is
 * recomputed from the drag distance on each move. For file or content sources, a playing player is
 * paused and seeked as the drag goes, then resumed on release. Other sources seek once on release.
 * scrollDirection, downX and moved come from TouchGestureListener, whose onTouch runs first.
 */
package app.player;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.TouchGestureListener;

import app.util.DensityUtil;

public class SeekTouchListener extends TouchGestureListener {

    private long startPositionMs = 0;
    /**
     * Signed seek offset in whole seconds, relative to startPositionMs. A value of 0 means no
     * seek.
     */
    private long pendingSeekSeconds;
    /**
     * Set only when this drag paused a playing local source, so release resumes playback only in
     * that case.
     */
    private boolean pausedForDrag;
    private View hintView;
    private ImageView arrowView;
    private TextView hintText;

    public SeekTouchListener(View touchView, StyledPlayerView playerView, ExoPlayer player) {
        super(touchView, playerView, player);

        hintView = touchView.findViewById(ViewIds.seekHint);
        arrowView = touchView.findViewById(ViewIds.seekArrow);
        hintText = touchView.findViewById(ViewIds.seekText);

        hintView.setVisibility(View.GONE);
    }

    /**
     * A source counts as local when its URI has the file or content scheme. When there is no
     * current media item, it is not local.
     */
    private boolean isLocalSource() {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) {
            return false;
        }
        Uri uri = mediaItem.localConfiguration.uri;
        String uriString = uri.toString();
        if (uriString.startsWith("file://") || uriString.startsWith("content://")) {
            return true;
        }
        return false;
    }

    /**
     * Seeks from startPositionMs, not from the current position, so repeated calls during one drag
     * do not add up. Example: a start of 60000 ms with pending 10 seeks to 70000 ms.
     */
    private void seekByPending() {
        if (pendingSeekSeconds == 0) {
            return;
        }
        // Seeks over a stream are dropped unless the player is READY, so a drag over a buffering
        // stream gives no seek; a local file takes each seek, even while the last one buffers.
        if (player.getPlaybackState() != Player.STATE_READY && !isLocalSource()) {
            return;
        }
        player.seekTo(startPositionMs + pendingSeekSeconds * 1000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                startPositionMs = player.getCurrentPosition();
                pendingSeekSeconds = 0;
                pausedForDrag = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(event) && "horizontal".equals(scrollDirection)) {
                    // no seeking while zoomed
                    if (isZoomed()) {
                        return false;
                    }
                    // pause playing when local file
                    if (isLocalSource() && player.isPlaying()) {
                        player.pause();
                        pausedForDrag = true;
                    }
                    float posX = event.getX();
                    // Each 3 dp of travel is one second, using integer division. So 30 dp right
                    // gives +10, 5 dp gives 0, and 30 dp left gives -10.
                    pendingSeekSeconds = DensityUtil.px2dp(v.getContext(), (int) (posX - downX)) / 3;
                    if (posX > downX) {
                        arrowView.setRotation(0f);
                        // Within 5 ms of the content end, the hint shows +0 and no seek is made.
                        if (player.getCurrentPosition() >= player.getContentDuration() - 5) {
                            hintText.setText("+0");
                        } else {
                            hintText.setText("+" + pendingSeekSeconds);
                            // view dragging
                            if (isLocalSource()) {
                                seekByPending();
                            }
                        }
                    } else {
                        arrowView.setRotation(180f);
                        if (player.getCurrentPosition() <= 0) {
                            hintText.setText("-0");
                        } else {
                            // The count is already negative here, so its own sign supplies the
                            // minus.
                            hintText.setText("" + pendingSeekSeconds);
                            // view dragging
                            if (isLocalSource()) {
                                seekByPending();
                            }
                        }
                    }
                    hintView.setVisibility(View.VISIBLE);
                    moved = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                hintView.setVisibility(View.GONE);
                // A local drag was already seeked while moving, so release only restarts playback.
                // Otherwise, including a plain tap, the pending seek is applied now, and a tap's
                // offset of 0 makes that a no-op.
                if (isLocalSource() && moved) {
                    // dragging finished, continue playing if the drag paused it
                    if (pausedForDrag) {
                        player.play();
                    }
                } else {
                    seekByPending();
                }
                break;
            }
        }
        return false;
    }
}
