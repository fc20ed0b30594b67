/*
 * Keeps the favorite items of one media type in memory and writes the whole collection back to
 * KeyValueUtil as JSON after every add or remove. Videos are held both as an ordered list, which
 * is what gets stored and returned, and as a map by URI for lookups. Audio favorites are a set of
 * strings. The constructor loads the stored JSON once; a parse failure is logged and leaves the
 * collections empty.
 */
package storage;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FavoriteList {
    private Map<String, VideoDTO> videoMap = new HashMap<>();
    private List<VideoDTO> videoList = new LinkedList<>();
    private Set<String> audioSet = new HashSet<>();

    private MediaType mediaType;

    public FavoriteList(MediaType mediaType) {
        this.mediaType = mediaType;

        try {
            if (mediaType == MediaType.Video) {
                videoList = JSON.parseArray(KeyValueUtil.getString("FavoriteVideoList", "[]"), VideoDTO.class);
                videoList.forEach(this::indexVideo);
            } else {
                List<Object> audioItems = JSON.parseArray(KeyValueUtil.getString("FavoriteAudioList", "[]"));
                audioItems.forEach(this::indexAudio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void indexVideo(VideoDTO video) {
        videoMap.put(video.uri, video);
    }

    private void indexAudio(Object audio) {
        audioSet.add(audio.toString());
    }

    public void addAudio(String audio) {
        if (contains(audio)) {
            return;
        }

        audioSet.add(audio);
        KeyValueUtil.put("FavoriteAudioList", JSON.toJSONString(audioSet));
    }

    public void addVideo(VideoDTO video) {
        // Duplicates are found by URI, so a second video with the same uri is ignored and nothing
        // is rewritten.
        if (contains(video.uri)) {
            return;
        }

        videoList.add(video);
        videoMap.put(video.uri, video);
        KeyValueUtil.put("FavoriteVideoList", JSON.toJSONString(videoList));
    }

    public void removeItem(String uri) {
        String value;
        String key;

        if (mediaType == MediaType.Video) {
            // Every list entry with that uri is removed, not just the first.
            videoList.removeAll(videoList.stream().filter(video -> video.uri.equals(uri)).collect(Collectors.toList()));
            videoMap.remove(uri);
            value = JSON.toJSONString(videoList);
            key = "FavoriteVideoList";
        } else {
            audioSet.remove(uri);
            // The set is written in HashSet iteration order, so the stored order need not match
            // the order in which items were added.
            value = JSON.toJSONString(audioSet);
            key = "FavoriteAudioList";
        }
        KeyValueUtil.put(key, value);
    }

    public List<VideoDTO> getVideos() {
        return videoList;
    }

    public boolean contains(String uri) {
        return mediaType == MediaType.Video ? videoMap.containsKey(uri) : audioSet.contains(uri);
    }
}
