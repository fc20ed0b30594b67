/*
 * Plain holder for media to be cast: display text, URL, MIME content type, and a feature list that
 * starts empty.
 */
package app.cast.model;

import com.jalriro.base.core.dto.FeatureItem;

import java.util.LinkedList;
import java.util.List;

public class CastMediaInfo {
    public String title;

    public String subtitle;
    public String author;

    public String mediaUrl;

    public String contentType;

    public List<FeatureItem> features = new LinkedList<>();
}
