/*
 * Holds a task's latest speed, percentage and progress text behind the object's monitor, so one
 * thread can write while another reads. setProgress changes the percentage and the text in one
 * locked step.
 */
package com.jalriro.download.core;

import java.io.Serializable;

public final class ProgressInfo implements Serializable {

    private long speed;
    private int progress;
    private String progressText;

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized String getProgressText() {
        return progressText;
    }

    public synchronized void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public synchronized long getSpeed() {
        return speed;
    }

    public synchronized void setSpeed(long speed) {
        this.speed = speed;
    }
}
