package com.jalriro.player;

import android.widget.SeekBar;
import android.widget.TextView;

class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

    final VideoPlayerView owner;
    final TextView speedView;

    SpeedSeekListener(VideoPlayerView owner, TextView speedView) {
        this.owner = owner;
        this.speedView = speedView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in tenths: 15 gives 1.5x and 10 gives 1.0x. The seek bar starts at 1, as 0.0x
        // is refused by the player.
        var newSpeed = progress / 10.0f;
        speedView.setText(newSpeed + "x");
        // Updates both the dialog label and the speed button text.
        VideoPlayerView.getSpeedText(owner).setText(newSpeed+"x");
        owner.getPlayer().setPlaybackSpeed(newSpeed);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
