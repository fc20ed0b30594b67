/*
 * Carries one download request from caller to task creation. The constructor keeps the download
 * URL and derives a Referer header from the page URL, or from the download URL when the page URL
 * is empty. The header holds only the scheme, host and port, followed by "/". The other public
 * fields are filled in afterwards by the caller.
 */
package com.jalriro.download.api;

import android.net.Uri;

import com.jalriro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DownloadInfo implements Serializable {

    public String url;

    public String fileName;

    public String mimeType;

    public long fileLength;

    public Map<String, String> headers = new HashMap<>();

    public boolean parallel;

    public TaskType taskType;

    public String location;

    public String extral;

    public DownloadInfo(String pageUrl, String downloadUrl) {
        this.url = downloadUrl;

        String referer = pageUrl;
        if (StringUtils.isEmpty(pageUrl)) {
            referer = downloadUrl;
        }

        try {
            Uri uri = Uri.parse(referer);
            String port = "";
            // Uri.getPort returns -1 when the URI names no port, so only an explicit port such as
            // 8443 adds ":8443" to the referer.
            if (uri.getPort() > 0) {
                port = ":" + uri.getPort();
            }
            headers.put("Referer", uri.getScheme() + "://" + uri.getHost() + port + "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
