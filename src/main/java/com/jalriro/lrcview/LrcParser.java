/*
 * Parses LRC-style lyric text into time-sorted LrcLine lists and pairs a translated text with the
 * main one by exact timestamp. The text is split into lines, and each line yields at most one
 * LrcLine from its leading bracket tag. The merged list is then sorted. Also holds a time
 * formatter and a reflection helper that resets the animator duration scale.
 */
package com.jalriro.lrcview;

import android.animation.ValueAnimator;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LrcParser {

    static void restoreAnimatorDurationScale() {
        //按正常播放速度计算动画时长
        try {
            // Runs only on API 28 (Pie) and below; any reflection failure is printed and ignored.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Field sDurationScale = ValueAnimator.class
                        .getDeclaredField("sDurationScale");
                sDurationScale.setAccessible(true);
                sDurationScale.setFloat(null, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final Pattern timeTagPattern = Pattern.compile("\\[(\\d\\d):(\\d\\d)\\.(\\d{2,3})\\]");
    private static final Pattern lyricLinePattern = Pattern.compile("\\[(.*?)\\](.*?)");

    /**
     * Gives whole minutes and seconds, each padded to two digits: 125000 ms gives 2 and 5, so
     * "02:05".
     */
    static String formatTime(long timeMillis) {
        int min = (int) (timeMillis / 60000);
        int sec = (int) (timeMillis / 1000 % 60);
        return String.format(Locale.getDefault(), "%02d", min) + ":" + String.format(Locale.getDefault(), "%02d", sec);
    }

    private static List<LrcLine> parseLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        line = line.trim();

        // With matches() the lazy second group still has to reach the end of the line, so it takes
        // everything after the first closing bracket.
        final Matcher matcher = lyricLinePattern.matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        List<LrcLine> nodes = new LinkedList<>();
        try {
            String[] timeParts = matcher.group(1).split(":");
            String displayText = matcher.group(2).trim();
            // Only minutes and whole seconds count: "[01:05.50]" gives 1*60000 + 5*1000 = 65000
            // ms. A tag that doesn't parse as numbers is printed and leaves the list empty, which
            // the caller skips.
            long time = Long.parseLong(timeParts[0]) * 60 * 1000 + Long.parseLong(timeParts[1].split("\\.")[0]) * 1000;
            LrcLine node = new LrcLine(time, displayText);
            nodes.add(node);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nodes;
    }

    private static List<LrcLine> parseLyrics(String lyrics) {
        if (TextUtils.isEmpty(lyrics)) {
            return null;
        }

        // Drops a leading byte order mark so the first line's tag starts at position 0.
        if (lyrics.startsWith("\ufeff")) {
            lyrics = lyrics.replace("\ufeff", "");
        }

        List<LrcLine> nodes = new LinkedList<>();
        // Splitting only on \n leaves any \r at the line end; the trim in parseLine removes it.
        String[] lines = lyrics.split("\\n");
        for (String line : lines) {
            List<LrcLine> oneLineNodes = parseLine(line);
            if (oneLineNodes == null || oneLineNodes.isEmpty()) {
                continue;
            }
            nodes.addAll(oneLineNodes);
        }

        Collections.sort(nodes);

        return nodes;
    }

    static List<LrcLine> parseLyricsWithTranslation(String[] lyricsArray) {
        // Needs exactly two entries with a non-empty first one; an empty second entry just yields
        // no translations.
        if (lyricsArray == null || lyricsArray.length != 2 || TextUtils.isEmpty(lyricsArray[0])) {
            return null;
        }

        String mainLyrics = lyricsArray[0];
        String translationLyrics = lyricsArray[1];

        List<LrcLine> mainNodes = parseLyrics(mainLyrics);
        List<LrcLine> translationNodes = parseLyrics(translationLyrics);

        // 为主歌词设置翻译
        if (mainNodes != null && translationNodes != null) {
            // Each main line takes the text of any translation line with the same millisecond
            // time; if several match, the last one wins.
            for (LrcLine mainNode : mainNodes) {
                for (LrcLine translationNode : translationNodes) {
                    if (mainNode.getTimeMillis() == translationNode.getTimeMillis()) {
                        mainNode.setTranslation(translationNode.getText());
                    }
                }
            }
        }

        return mainNodes;
    }
}
