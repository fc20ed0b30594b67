/*
 * Touch listener that turns a vertical single-finger drag on the left half of the player view into
 * screen brightness. On touch-down it remembers the current level. On each move it converts the
 * drag from px to dp, adds half of it to that level, clamps the result to 1..255, and applies it
 * through SystemUtils to the hosting Activity while showing the brightness panel. On touch-up the
 * panel is hidden. Gesture fields such as downX, downY, scrollDirection and moved come from
 * TouchGestureListener.
 */
package app.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.TouchGestureListener;

import app.util.SystemUtils;
import app.util.DensityUtil;

public class BrightnessTouchListener extends TouchGestureListener {

    private ProgressBar brightnessBar;
    private View brightnessView;

    private int startBrightness;
    private int brightness;

    public BrightnessTouchListener(View v, StyledPlayerView playerView, ExoPlayer player) {
        super(v, playerView, player);

        //亮度进度条
        brightnessView = v.findViewById(ViewIds.brightnessLayout);
        brightnessBar = v.findViewById(ViewIds.brightnessProgress);
        brightnessView.setVisibility(View.GONE);
        // Seeded from the system brightness once, at construction. Later gestures continue from
        // the last value this listener set, not from the system setting.
        brightness = startBrightness = SystemUtils.getScreenBrightness(playerView.getContext());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Base gesture handling runs before the shared gesture fields are read below.
        super.onTouch(v, event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startBrightness = brightness;
                brightnessBar.setProgress(startBrightness);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleTouch(event) && "vertical".equals(scrollDirection)) {
                    //不是在缩放中才进行滑动
                    if (!isZoomed()) {
                        //宽度分割线
                        int line = playerView.getWidth() / 2;
                        float y = event.getY();

                        //只有左边才调整亮度
                        if (downX < line) {
                            //滑动距离换算为亮度变化
                            int px = (int) (y - downY) * -1;
                            int dp = DensityUtil.px2dp(v.getContext(), px);
                            // Example: an upward drag of 200 px at density 2 is 100 dp, so
                            // brightness rises by 50 over the level held at touch-down; a downward
                            // drag lowers it.
                            this.brightness = startBrightness + dp / 2;
                            // Clamped to 1..255, the range given to the bar and to SystemUtils;
                            // the floor keeps the value from reaching 0.
                            if (this.brightness < 1) {
                                this.brightness = 1;
                            }
                            if (this.brightness > 255) {
                                this.brightness = 255;
                            }

                            //调整亮度
                            brightnessBar.setProgress(brightness);
                            SystemUtils.setScreenBrightness((Activity) playerView.getContext(), brightness);
                            brightnessView.setVisibility(View.VISIBLE);
                            moved = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                brightnessView.setVisibility(View.GONE);
                break;
        }

        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }
}
