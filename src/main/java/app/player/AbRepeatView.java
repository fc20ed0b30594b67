/*
 * Overlay panel that loops playback between two marked positions of a Player. The two point
 * buttons copy the player's current position into startPosition and endPosition and show it as
 * HH:mm:ss. The start button checks that the end is after the start, hides the panel and starts a
 * low-priority thread. Every 500 ms that thread posts checkRange to the UI thread, which seeks
 * back to the start once the position leaves the range. The volatile monitoring flag and
 * monitorThread are shared by the UI and that thread: stopMonitoring clears the flag and
 * interrupts the thread, and the stop button also runs completeAction.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.util.UiThreadRunner;

public class AbRepeatView extends FrameLayout {

    private static final String TAG = "h";

    private Player player;

    /**
     * Written on the UI thread and read by the monitor thread, hence volatile; it also stops
     * onStartClick from launching a second thread while one is running.
     */
    private volatile boolean monitoring = false; //监控进度
    /**
     * Milliseconds from Player.getCurrentPosition; both start at 0, so pressing start before
     * setting an end point is rejected.
     */
    private long startPosition, endPosition;
    private Runnable completeAction;
    private Thread monitorThread;

    public AbRepeatView(Context context, Player player) {
        super(context);

        // Layout editor previews have no real player, so inflation and listeners are skipped
        // there.
        if (isInEditMode()) return;

        this.player = player;

        View view = LayoutInflater.from(context).inflate(LayoutIds.abRepeat, null);
        addView(view);

        //关闭
        view.findViewById(ViewIds.close).setOnClickListener(v -> onHideClick(v));

        //停止监控
        view.findViewById(ViewIds.stop).setOnClickListener(v -> onStopClick(v));

        //开始监控
        view.findViewById(ViewIds.start).setOnClickListener(v -> onStartClick(player, v));

        //设置开始进度
        view.findViewById(ViewIds.startPoint).setOnClickListener(v -> onSetStartClick(player, v));

        //设置结束进度
        view.findViewById(ViewIds.endPoint).setOnClickListener(v -> onSetEndClick(player, v));
    }

    //格式化时间
    private String formatTime(long time) {
        Date date = new Date();
        date.setTime(time);
        // Example: 3723000 ms formats as 01:02:03; HH wraps after 24 hours.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        //播放进度不是时刻，按UTC格式化以免时区偏移
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    //关闭
    private void onHideClick(View v) {
        setVisibility(GONE);
    }

    //停止监控
    private void onStopClick(View v) {
        // The public stopMonitoring on its own neither hides the panel nor runs completeAction;
        // only this button does all three.
        stopMonitoring();
        setVisibility(GONE);
        if (completeAction != null) {
            completeAction.run();
        }
    }

    private void checkRange(Player player) {
        long current = player.getCurrentPosition();
        // With start 10000 and end 20000, a position of 20400 jumps back to 10000. Because checks
        // come every 500 ms, playback can run up to about that long past the end.
        if (current < startPosition || current > endPosition) {
            player.seekTo(startPosition);
        }
    }

    //监控进度
    private void monitorPlayback(Player player) {
        // Loops until the flag is cleared or the thread is interrupted. The player is only touched
        // inside checkRange on the UI thread; this thread just paces the checks.
        while (true) {
            if (!monitoring) break;

            //run on ui thread
            UiThreadRunner.run((Activity) getContext(), () -> checkRange(player));

            //check sleep
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt from stopMonitoring arrives here during the sleep and ends the loop
                // at once.
                break;
            }
        }

        Log.d(TAG, "结束监控播放进度");
    }

    //开始监控
    private void onStartClick(Player player, View v) {
        // Equal points also count as invalid, which covers the case where neither point has been
        // set and both are 0.
        if (endPosition <= startPosition) {
            Toast.makeText(getContext(), "end point cannot be less than start point",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        setVisibility(GONE);

        //开始监控
        if (!monitoring) {
            // Set before the thread starts so that its first flag check already sees true.
            monitoring = true;
            Thread thread = new Thread(() -> monitorPlayback(player));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            monitorThread = thread;
            Log.d(TAG, "开始监控播放进度");
        }
    }

    //设置开始进度
    private void onSetStartClick(Player player, View v) {
        // v is the clicked TextView, and it then shows the captured time.
        startPosition = player.getCurrentPosition();
        ((TextView) v).setText(formatTime(startPosition));
    }

    //设置结束进度
    private void onSetEndClick(Player player, View v) {
        endPosition = player.getCurrentPosition();
        ((TextView) v).setText(formatTime(endPosition));
    }

    //结束时间
    public long getEndPosition() {
        return endPosition;
    }

    //开始时间
    public long getStartPosition() {
        return startPosition;
    }

    //完成动作
    public void setCompleteAction(Runnable completeAction) {
        this.completeAction = completeAction;
    }

    //停止监控
    public void stopMonitoring() {
        monitoring = false;
        // Ends the thread in its sleep, so a start right after a stop does not leave two running.
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }
}
