/*
 * Collects WebView requests into two vectors, one for requests made from a known page and one for
 * others. It groups the page requests by RequestInfo.getGroup for JsBridge. The add methods and
 * groupByType are synchronized on the monitor, while clear and getAll rely only on Vector's
 * per-call locking. When enabled, page requests that look like XHR or fuzzy video also start a
 * response content-type read, so that later grouping can refine them.
 */
package com.jalriro.common.webview;

import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import app.util.FormatUtils;

public final class RequestMonitor
{
    private Vector<RequestInfo> pageRequests = new Vector<>();
    private Vector<RequestInfo> nonPageRequests = new Vector<>();

    private boolean readContentTypes = false;

    public RequestMonitor(boolean readContentTypes)
    {
        this.readContentTypes = readContentTypes;
    }

    public synchronized void addResource(WebResourceRequest request)
    {
        RequestInfo info = new RequestInfo();
        info.url = request.getUrl().toString();
        info.headers = request.getRequestHeaders();
        // getGroup reads the header map without a null check, so an empty map replaces a missing
        // one.
        if (info.headers == null)
        {
            info.headers = new HashMap<>();
        }

        nonPageRequests.add(info);
    }

    public synchronized void addPageResource(String pageUrl, WebResourceRequest request)
    {
        RequestInfo info = new RequestInfo();
        info.pageUrl = pageUrl;
        info.url = request.getUrl().toString();
        info.isRedirect = request.isRedirect();
        info.headers = request.getRequestHeaders();
        if (info.headers == null)
        {
            info.headers = new HashMap<>();
        }

        pageRequests.add(info);

        // The group is computed at add time. A read is started only for XHR or fuzzy video, where
        // the response type could change the result.
        if (readContentTypes)
        {
            String group = info.getGroup();
            if (group.equals("XHR") || info.isFuzzyVideo())
            {
                info.readResponseContentType();
            }
        }
    }

    public void clear()
    {
        pageRequests.clear();
        nonPageRequests.clear();
    }

    /**
     * A fresh list is built with page requests before other ones. Each vector is copied
     * separately, not as one atomic snapshot.
     */
    public List<RequestInfo> getAll()
    {
        List<RequestInfo> requestInfoList = new LinkedList<>();
        requestInfoList.addAll(pageRequests);
        requestInfoList.addAll(nonPageRequests);
        return requestInfoList;
    }

    public synchronized Map<String, List<RequestInfo>> groupByType()
    {
        // Every key is present even when its list is empty, so callers can get any key without a
        // null check.
        Map<String, List<RequestInfo>> map = new HashMap<>();

        List<RequestInfo> xhrList = new LinkedList<>();
        List<RequestInfo> jsList = new LinkedList<>();
        List<RequestInfo> docList = new LinkedList<>();
        List<RequestInfo> cssList = new LinkedList<>();
        List<RequestInfo> videoList = new LinkedList<>();
        List<RequestInfo> audioList = new LinkedList<>();
        List<RequestInfo> imageList = new LinkedList<>();
        List<RequestInfo> fontList = new LinkedList<>();
        List<RequestInfo> redirectList = new LinkedList<>();
        List<RequestInfo> blockList = new LinkedList<>();
        List<RequestInfo> fuzzyVideoList = new LinkedList<>();

        map.put("XHR", xhrList);
        map.put("JS", jsList);
        map.put("Doc", docList);
        map.put("CSS", cssList);
        map.put("Video", videoList);
        map.put("Audio", audioList);
        map.put("Image", imageList);
        map.put("Font", fontList);
        map.put("Redirect", redirectList);
        map.put("Block", blockList);
        map.put("FuzzyVideo", fuzzyVideoList);

        for (RequestInfo info : pageRequests)
        {
            // Empty urls and urls rejected by FormatUtils.isHttpUrl are skipped.
            if (StringUtils.isEmpty(info.url) || !FormatUtils.isHttpUrl(info.url))
            {
                continue;
            }

            // getGroup returns only keys put above. contains uses url equality, so repeated
            // requests for one url appear once per group.
            List<RequestInfo> list = map.get(info.getGroup());
            if (!list.contains(info))
            {
                list.add(info);
            }

            if (info.isFuzzyVideo())
            {
                // A fuzzy video is listed here in addition to its own group.
                fuzzyVideoList.add(info);
            }
        }

        // Fuzzy matches that are already known videos are dropped
        {
            List<RequestInfo> list = new LinkedList<>();
            for (RequestInfo info : fuzzyVideoList)
            {
                if (!videoList.contains(info))
                {
                    list.add(info);
                }
            }
            fuzzyVideoList.clear();
            fuzzyVideoList.addAll(list);
        }

        // Block receives every non-page request as is, neither classified nor deduplicated.
        blockList.addAll(nonPageRequests);

        return map;
    }
}
