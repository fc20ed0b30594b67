/*
 * Parses SRT text from a URI into a list of timed cues and writes them back out in SRT form,
 * shifted by an adjustable offset. load reads the whole text, strips carriage returns and walks it
 * line by line. A line containing "-->" starts a cue's timing, the following non-empty lines
 * gather its text, and a blank line closes it. The offset is applied only when formatting in
 * toString; the stored cue times stay as parsed.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.util.FileHelper;

public class SubtitleTrack {

    public static class Cue {
        public long startMs;
        public long endMs;
        public String text;
    }

    private List<Cue> cues = new LinkedList<>();
    private long offsetMs = 0;

    public SubtitleTrack() {
    }

    public static SubtitleTrack load(Context context, Uri uri) throws IOException {
        SubtitleTrack track = new SubtitleTrack();

        String text = FileHelper.readText(context, uri);
        text = text.replace("\r", "");

        DateFormat df = new SimpleDateFormat("HH:mm:ss,SSS");
        StringBuilder cueText = new StringBuilder();
        String timelineText = null;
        // A limit of Integer.MAX_VALUE keeps trailing empty strings, so a file ending in blank
        // lines still yields the blank line that closes its last cue.
        for (String line : text.split("\n", Integer.MAX_VALUE)) {
            if (StringUtils.isEmpty(line)) {
                if (StringUtils.isNotEmpty(timelineText)) {
                    // A timing line with no text after it stays pending, and the next "-->" line
                    // replaces it.
                    if (cueText.length() > 0) {
                        try {
                            String[] parts = timelineText.split("-->");
                            Cue cue = new Cue();
                            cue.text = cueText.toString();
                            // Example: "00:01:02,238 --> 00:01:03,230" splits on the arrow into
                            // two parts, and each part is trimmed and parsed with the pattern
                            // HH:mm:ss,SSS.
                            cue.startMs = df.parse(parts[0].trim()).getTime();
                            cue.endMs = df.parse(parts[1].trim()).getTime();
                            track.cues.add(cue);
                            timelineText = null;
                            cueText.setLength(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The cue is dropped, and its text does not run into the next one.
                            timelineText = null;
                            cueText.setLength(0);
                        }
                    }
                }
                continue;
            }

            String trimLine = line.trim();
            // contains timeline: 00:01:02,238 --> 00:01:03,230
            if (trimLine.contains("-->")) {
                timelineText = trimLine;
                continue;
            }
            // Text is gathered only after a timing line. The cue number that follows a closing
            // blank line comes while timelineText is null, so it is skipped.
            if (StringUtils.isNotEmpty(timelineText)) {
                if (cueText.length() > 0) {
                    cueText.append("\n");
                    trimLine = trimLine.trim();
                }
                cueText.append(trimLine);
            }
        }

        // The last cue may have no closing blank line, so it is flushed here after the loop.
        try {
            if (StringUtils.isNotEmpty(timelineText)) {
                if (cueText.length() > 0) {
                    String[] parts = timelineText.split("-->");
                    Cue cue = new Cue();
                    cue.text = cueText.toString();
                    cue.startMs = df.parse(parts[0].trim()).getTime();
                    cue.endMs = df.parse(parts[1].trim()).getTime();
                    track.cues.add(cue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return track;
    }

    public void setOffsetMs(long offsetMs) {
        this.offsetMs = offsetMs;
    }

    public long getOffsetMs() {
        return this.offsetMs;
    }

    @Override
    public String toString() {
        // Cues are numbered from 1 in list order, and each is followed by a blank line.
        DateFormat df = new SimpleDateFormat("HH:mm:ss,SSS");
        StringBuilder builder = new StringBuilder();
        int line = 1;
        for(Cue cue: this.cues) {
            builder.append(line).append("\n");
            builder.append(df.format(new Date(cue.startMs + offsetMs)));
            builder.append(" --> ");
            builder.append(df.format(new Date(cue.endMs + offsetMs)));
            builder.append("\n");
            builder.append(cue.text).append("\n");
            builder.append("\n");
            line++;
        }
        return builder.toString();
    }
}
