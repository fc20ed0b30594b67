/*
 * Holds one timed lyric line and turns it, with an optional translation, into a wrapped text
 * layout. Lines sort by timestamp. buildLayout must run with the paint and width in use before the
 * layout or its height is read, and it must run again after setTranslation for the translation to
 * appear.
 */
package com.jalriro.lrcview;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

class LrcLine implements Comparable<LrcLine> {
    private long timeMillis;
    private String text;
    private StaticLayout layout;
    private float yPosition = Float.MIN_VALUE;
    private String translation;

    LrcLine(long timeMillis, String text) {
        this.timeMillis = timeMillis;
        this.text = text;
    }

    /**
     * Returns 0 until buildLayout has run.
     */
    int getLayoutHeight() {
        return layout == null ? 0 : layout.getHeight();
    }

    @Override
    public int compareTo(LrcLine o) {
        if (o == null) {
            return -1;
        }
        // Sorts ascending by time, so the earlier line comes first; a null argument ranks after
        // this line.
        return (int) (timeMillis - o.getTimeMillis());
    }

    public float getYPosition() {
        return yPosition;
    }

    public void setYPosition(float yPosition) {
        this.yPosition = yPosition;
    }

    StaticLayout getLayout() {
        return layout;
    }

    String getText() {
        return text;
    }

    long getTimeMillis() {
        return timeMillis;
    }

    private String getDisplayText() {
        // 如果有翻译，需要构建新的文本
        if (!TextUtils.isEmpty(translation)) {
            // The translation goes on its own line below the lyric, so both share one layout and
            // its height covers both.
            return text + "\n" + translation;
        }
        return this.text;
    }

    // 1 = left, 2 = right, anything else = center
    void buildLayout(TextPaint textPaint, int width, int textGravity) {
        Layout.Alignment align;
        switch (textGravity) {
            case 1:
                align = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 2:
                align = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                align = Layout.Alignment.ALIGN_CENTER;
                break;
        }
        // A spacing multiplier of 1 and extra spacing of 0 keep plain single spacing; includePad
        // false leaves out extra font padding.
        layout = new StaticLayout(getDisplayText(), textPaint, width, align, 1f, 0f, false);
        // A new layout can have a different height, so the position goes back to its initial
        // value.
        yPosition = Float.MIN_VALUE;
    }

    void setTranslation(String translation) {
        this.translation = translation;
    }
}
