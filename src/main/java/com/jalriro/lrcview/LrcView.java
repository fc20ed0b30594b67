/*
 * Draws parsed lyric lines stacked top to bottom, scrolled so that content y equal to offset sits
 * at the view's vertical centre. setLyrics parses the text and builds per-line layouts for the
 * current width, setCurrentTime moves the highlight and animates the scroll, and onSizeChanged
 * rebuilds the layouts and re-centres. Touches go through a GestureDetector: a drag moves offset
 * within the first and last line centres and shows the time line, and lifting the finger schedules
 * hideTimeline, which ends the drag and scrolls back to the playing line. Line tops are computed
 * lazily and cached on each LrcLine.
 */
package com.jalriro.lrcview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.util.DensityUtil;

/**
 * Scrolling lyrics: the current line sits in the middle in the highlight colour. While the user
 * drags, a time line marks the centred line and its play control seeks there.
 */
public class LrcView extends View {

    public interface OnLyricClickListener {
        /**
         * Returns true when the seek was taken, so the view jumps to that line.
         */
        boolean onLyricClick(LrcView view, long timeMillis);
    }

    public interface OnTapListener {
        void onTap(LrcView view, float x, float y);
    }

    /**
     * Milliseconds the time line stays visible after the finger lifts.
     */
    private static final long TIMELINE_HIDE_DELAY = 4000;
    private static final int NORMAL_COLOR = 0xB3FFFFFF;
    private static final int CURRENT_COLOR = 0xFFFFA000;
    private static final String EMPTY_TEXT = "No lyrics, tap to download";

    private final TextPaint lrcPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineGap = DensityUtil.dpToPx(getContext(), 16);
    /**
     * Width kept free on each side of the lyrics; the time text sits in the left strip and the
     * play control in the right.
     */
    private final float sideSpace = DensityUtil.dpToPx(getContext(), 48);
    private final GestureDetector gestureDetector;

    List<LrcLine> lines = new ArrayList<>();
    int currentLine;
    boolean dragging;
    /**
     * Content y shown in the middle of the view.
     */
    private float offset;
    private ValueAnimator animator;
    private boolean draggable;
    private OnLyricClickListener lyricClickListener;
    private OnTapListener tapListener;
    /**
     * currentLine keeps following playback during a drag, so this scrolls to the line that is
     * playing now, not the one before the drag.
     */
    private final Runnable hideTimeline = () -> {
        dragging = false;
        scrollToLine(currentLine, true);
    };

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lrcPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        timelinePaint.setColor(Color.WHITE);
        timelinePaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 1));
        timelinePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a pending hide and any running scroll so the drag starts from the offset
                // shown; returning true keeps the detector tracking the gesture.
                if (canDrag()) {
                    removeCallbacks(hideTimeline);
                    cancelAnimator();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!canDrag()) {
                    return false;
                }
                dragging = true;
                // distanceY is positive when the finger moves up, so offset grows and the text
                // moves up; clamp stops it at the first and last line centres.
                offset = clamp(offset + distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the play control only counts while the time line is shown; other taps
                // fall through to the tap listener.
                if (dragging && isOnPlayControl(e.getX(), e.getY())) {
                    int centred = centredLine();
                    if (lyricClickListener != null
                            && lyricClickListener.onLyricClick(LrcView.this, lines.get(centred).getTimeMillis())) {
                        removeCallbacks(hideTimeline);
                        dragging = false;
                        currentLine = centred;
                        scrollToLine(centred, true);
                    }
                    return true;
                }
                if (tapListener != null) {
                    tapListener.onTap(LrcView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setLyrics(String lyrics) {
        // No translation text is passed, so only the lyrics themselves are parsed; a null result
        // becomes an empty list.
        List<LrcLine> parsed = LrcParser.parseLyricsWithTranslation(new String[]{lyrics, null});
        lines = parsed == null ? new ArrayList<>() : new ArrayList<>(parsed);
        removeCallbacks(hideTimeline);
        dragging = false;
        // Layouts are built before scrolling because line centres depend on each layout's height.
        buildLayouts();
        currentLine = 0;
        scrollToLine(0, false);
    }

    public void setCurrentTime(long timeMillis) {
        int line = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getTimeMillis() <= timeMillis) {
                line = i;
            } else {
                break;
            }
        }
        if (line != currentLine) {
            currentLine = line;
            // During a drag only the index changes; the scroll happens when hideTimeline fires.
            if (!dragging) {
                LrcParser.restoreAnimatorDurationScale();
                scrollToLine(line, true);
            }
        }
    }

    public boolean hasLyrics() {
        return !lines.isEmpty();
    }

    public void setDraggable(boolean draggable, OnLyricClickListener listener) {
        this.draggable = draggable;
        this.lyricClickListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes line wrapping and heights, so layouts are rebuilt and the current
        // line is re-centred without animation.
        buildLayouts();
        scrollToLine(currentLine, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Each lift or cancel after a drag restarts the hide delay.
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            removeCallbacks(hideTimeline);
            postDelayed(hideTimeline, TIMELINE_HIDE_DELAY);
        }
        // Always consumes the event so the detector receives the whole gesture, including the up
        // that triggers onSingleTapUp.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centreY = getHeight() / 2f;
        if (!hasLyrics()) {
            lrcPaint.setColor(NORMAL_COLOR);
            float x = (getWidth() - lrcPaint.measureText(EMPTY_TEXT)) / 2f;
            // ascent is negative and descent positive, so subtracting half their sum puts the
            // text's visual middle on centreY.
            canvas.drawText(EMPTY_TEXT, x, centreY - (lrcPaint.ascent() + lrcPaint.descent()) / 2f, lrcPaint);
            return;
        }
        // Layouts are missing while the width is not yet usable, so nothing is drawn until
        // onSizeChanged builds them.
        if (lines.get(0).getLayout() == null) {
            return;
        }
        // -1 matches no index, so outside a drag only the playing line is highlighted.
        int centred = dragging ? centredLine() : -1;
        canvas.save();
        // Shifts content so that content y equal to offset lands at centreY, and x starts after
        // the left padding and side strip.
        canvas.translate(getPaddingLeft() + sideSpace, centreY - offset);
        for (int i = 0; i < lines.size(); i++) {
            LrcLine line = lines.get(i);
            float y = lineTop(i);
            canvas.save();
            canvas.translate(0, y);
            // The colour is set on the shared paint just before each line is drawn; both the
            // playing line and the centred line get the highlight.
            lrcPaint.setColor(i == currentLine || i == centred ? CURRENT_COLOR : NORMAL_COLOR);
            line.getLayout().draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        if (dragging) {
            String time = LrcParser.formatTime(lines.get(centred).getTimeMillis());
            float textY = centreY - (timelinePaint.ascent() + timelinePaint.descent()) / 2f;
            canvas.drawText(time, getPaddingLeft() + DensityUtil.dpToPx(getContext(), 4), textY, timelinePaint);
            canvas.drawLine(getPaddingLeft() + sideSpace, centreY, getWidth() - getPaddingRight() - sideSpace, centreY, timelinePaint);
            // play control: a triangle pointing right, in the right-hand space
            float size = DensityUtil.dpToPx(getContext(), 12);
            float cx = getWidth() - getPaddingRight() - sideSpace / 2f;
            Path play = new Path();
            play.moveTo(cx - size / 2f, centreY - size / 2f);
            play.lineTo(cx + size / 2f, centreY);
            play.lineTo(cx - size / 2f, centreY + size / 2f);
            play.close();
            canvas.drawPath(play, timelinePaint);
        }
    }

    private boolean canDrag() {
        return draggable && hasLyrics();
    }

    /**
     * The hit area is the whole right side strip, from sideSpace/2 above to sideSpace/2 below the
     * centre, so it is larger than the drawn triangle.
     */
    private boolean isOnPlayControl(float x, float y) {
        float centreY = getHeight() / 2f;
        return x >= getWidth() - getPaddingRight() - sideSpace && y >= centreY - sideSpace / 2f && y <= centreY + sideSpace / 2f;
    }

    private void buildLayouts() {
        // Text width excludes the padding and both side strips; it is zero or negative before
        // layout, and then no layouts are built.
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - (int) (2 * sideSpace);
        if (width <= 0) {
            return;
        }
        for (LrcLine line : lines) {
            line.buildLayout(lrcPaint, width, 0);
        }
    }

    /**
     * Each top is the previous top plus the previous height and lineGap, cached on the line;
     * Float.MIN_VALUE marks a top not yet computed. Example: heights 40 and 60 with a gap of 16
     * give tops 0, 56 and 132.
     */
    private float lineTop(int index) {
        LrcLine line = lines.get(index);
        if (line.getYPosition() == Float.MIN_VALUE) {
            float y = index == 0 ? 0 : lineTop(index - 1) + lines.get(index - 1).getLayoutHeight() + lineGap;
            line.setYPosition(y);
        }
        return line.getYPosition();
    }

    private float lineCentre(int index) {
        return lineTop(index) + lines.get(index).getLayoutHeight() / 2f;
    }

    /**
     * Returns the line whose centre is nearest to offset; with the strict comparison a tie keeps
     * the earlier line.
     */
    private int centredLine() {
        int best = 0;
        for (int i = 1; i < lines.size(); i++) {
            if (Math.abs(lineCentre(i) - offset) < Math.abs(lineCentre(best) - offset)) {
                best = i;
            }
        }
        return best;
    }

    private float clamp(float value) {
        return Math.max(lineCentre(0), Math.min(lineCentre(lines.size() - 1), value));
    }

    /**
     * Any running animation is cancelled first so two animators never write offset; without lyrics
     * the target is 0.
     */
    private void scrollToLine(int index, boolean animate) {
        cancelAnimator();
        float target = hasLyrics() ? lineCentre(index) : 0;
        // Jumps directly when asked to or while the view has no width yet; otherwise animates over
        // 300 ms from the current offset.
        if (!animate || getWidth() == 0) {
            offset = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
