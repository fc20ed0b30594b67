/*
 * Touch listener that maps a vertical single-finger drag on the right half of the player view to
 * the music stream volume. At construction the bar's maximum is set from the stream maximum, and
 * the current volume becomes the starting level. On each move the drag in dp, divided by 20, is
 * added to the level held at touch-down and clamped between 0 and that maximum. The result is
 * shown on the bar, written to AudioManager, and the volume panel stays visible until the finger
 * lifts. downX, downY and scrollDirection come from TouchGestureListener.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.TouchGestureListener;

import app.util.DensityUtil;

public class VolumeTouchListener extends TouchGestureListener {

    private ProgressBar volumeBar;
    private View volumeView;

    private int startVolume;
    private int volume;
    private AudioManager audioManager;

    public VolumeTouchListener(View v, StyledPlayerView playerView, ExoPlayer player) {
        super(v, playerView, player);

        //音量进度条
        volumeView = v.findViewById(ViewIds.volumeLayout);
        volumeBar = v.findViewById(ViewIds.volumeProgress);
        volumeView.setVisibility(View.GONE);

        //音量管理器
        audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The bar's max is also the upper clamp bound used in onTouch.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Read only here. Each gesture starts from the last value this listener set, so volume
        // changes made elsewhere are not picked up.
        volume = startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);

        // Masking with ACTION_MASK drops the pointer index bits, leaving the plain action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startVolume = volume;
                volumeBar.setProgress(startVolume);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleTouch(event) && "vertical".equals(scrollDirection)) {
                    //不是在缩放中才进行滑动
                    if (!isZoomed()) {
                        //宽度分割线
                        int line = playerView.getWidth() / 2;
                        float y = event.getY();

                        //只有右边才调整声音
                        if (downX > line) {
                            //滑动距离换算为音量变化
                            int px = (int) (y - downY) * -1;
                            int dp = DensityUtil.px2dp(playerView.getContext(), px);
                            // Example: an upward drag of 300 px at density 2 is 150 dp, and 150 /
                            // 20 = 7 steps up. Integer division drops drags under 20 dp, so short
                            // moves change nothing.
                            this.volume = startVolume + dp / 20;
                            if (this.volume < 0) {
                                this.volume = 0;
                            }
                            if (this.volume > volumeBar.getMax()) {
                                this.volume = volumeBar.getMax();
                            }

                            //调整声音
                            volumeBar.setProgress(volume);
                            // Flag 0 sets the level without the system volume UI or a sound; the
                            // panel shown here stands in for it.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    volume, 0);
                            volumeView.setVisibility(View.VISIBLE);
                            moved = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                volumeView.setVisibility(View.GONE);
                break;
        }
        // Returns false so the event is not consumed.
        return false;
    }

}
