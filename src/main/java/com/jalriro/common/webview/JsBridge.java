/*
 * Lets page JavaScript call into the app through a CommonWebView. Back navigation, orientation
 * locks and media reports are posted to the hosting activity's UI thread through UiThreadRunner.
 * getRequestList instead answers on the calling thread, using requests recorded by the view's
 * request monitor. A media report is merged with the monitored video, fuzzy-video and audio
 * requests for the current page, and each list is deduplicated by url. The result goes once to the
 * view's resultConsumer, which is then cleared so later reports are not delivered until a new
 * consumer is set.
 */
package com.jalriro.common.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.util.DialogUtils;
import app.util.UiThreadRunner;

public final class JsBridge
{
    /**
     * The context of this view must be an Activity, because every UI-thread method casts it to
     * one.
     */
    private CommonWebView webView;

    public JsBridge(CommonWebView webView)
    {
        this.webView = webView;
    }

    // One entry per http(s) url, in first-seen order; an entry with headers wins
    private JSONArray dedupeByUrl(JSONArray array)
    {
        // Example: for [{url:a}, {url:b}, {url:a, headers}], the map ends as a to the third item
        // and b to the second. The second pass then emits [a with headers, b]. Items whose url
        // does not start with "http" never enter the map, so they are dropped.
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < array.size(); ++i)
        {
            JSONObject item = array.getJSONObject(i);
            String url = item.getString("url");
            if (!url.startsWith("http"))
                continue;

            if (!map.containsKey(url) || item.containsKey("headers"))
            {
                map.put(url, item);
            }
        }

        JSONArray newArray = new JSONArray();
        // Walking the original order keeps first-seen positions, and remove() makes sure each url
        // is emitted only once.
        for (int i = 0; i < array.size(); ++i)
        {
            String url = array.getJSONObject(i).getString("url");
            JSONObject item = map.remove(url);
            if (item != null)
            {
                newArray.add(item);
            }
        }

        return newArray;
    }

    private void handleBack()
    {
        webView.getCallback().onBack();
    }

    private static void applyOrientation(String orientation, Activity activity)
    {
        // Any mode containing "landscape", in any case, locks to sensor landscape, which allows
        // either landscape direction; any other mode returns to unspecified, which releases the
        // lock.
        int requestedOrientation = orientation.toUpperCase().contains("LANDSCAPE") ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        activity.setRequestedOrientation(requestedOrientation);
    }

    private void extractMedia(String jsonString)
    {
        // A dialog the view is showing is dismissed first and the reference cleared, whether or
        // not parsing succeeds.
        if (webView.dialog != null && webView.dialog.isShowing())
        {
            DialogUtils.dismiss(webView.dialog);
            webView.dialog = null;
        }

        try
        {
            if (StringUtils.isNotEmpty(jsonString))
            {
                JSONObject jsonObject = JSON.parseObject(jsonString);
                JSONArray videoArray = jsonObject.getJSONArray("videoArray");
                JSONArray imgArray = jsonObject.getJSONArray("imageArray");
                JSONArray audioArray = jsonObject.getJSONArray("audioArray");
                JSONArray fuzzyVideoArray = new JSONArray();

                // The page's own videos are sorted highest quality first; monitored videos
                // appended after the sort keep their capture order.
                if (!videoArray.isEmpty())
                {
                    videoArray.sort(new QualityComparator(this));
                }

                // groupByType puts a list under every key, so the get calls below never return
                // null.
                Map<String, List<RequestInfo>> requests = webView.getRequestMonitor().groupByType();
                String pageUrl = webView.getUrl();

                // Only requests made from the page now loaded are merged, and each is
                // round-tripped through JSON to become a JSONObject like the page's entries.
                for (RequestInfo info : requests.get("Video"))
                {
                    if (info.pageUrl.equals(pageUrl))
                    {
                        videoArray.add(JSON.parseObject(JSON.toJSONString(info)));
                    }
                }

                // A fuzzy match is kept only when no entry in videoArray, whether page-reported or
                // monitored, has the same url.
                for (RequestInfo info : requests.get("FuzzyVideo"))
                {
                    if (info.pageUrl.equals(pageUrl))
                    {
                        boolean added = false;
                        for (int i = 0; i < videoArray.size(); ++i)
                        {
                            JSONObject videoObj = videoArray.getJSONObject(i);
                            if (videoObj.getString("url").equals(info.url))
                            {
                                added = true;
                                break;
                            }
                        }
                        if (!added)
                        {
                            fuzzyVideoArray.add(JSON.parseObject(JSON.toJSONString(info)));
                        }
                    }
                }

                for (RequestInfo info : requests.get("Audio"))
                {
                    if (info.pageUrl.equals(pageUrl))
                    {
                        audioArray.add(JSON.parseObject(JSON.toJSONString(info)));
                    }
                }

                JSONObject media = new JSONObject();
                media.put("video", dedupeByUrl(videoArray));
                media.put("fuzzyVideo", dedupeByUrl(fuzzyVideoArray));
                media.put("img", dedupeByUrl(imgArray));
                media.put("audio", dedupeByUrl(audioArray));
                // The consumer gets at most one result per assignment.
                if (webView.resultConsumer != null)
                {
                    webView.resultConsumer.accept(media);
                    webView.resultConsumer = null;
                }
            }
        }
        catch (Exception e)
        {
            // If any step throws, the trace is printed, no result is delivered and resultConsumer
            // stays set.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void back()
    {
        // JavaScript interface calls arrive on a WebView background thread, so the view callback
        // is posted to the UI thread.
        UiThreadRunner.run((Activity) webView.getContext(), this::handleBack);
    }

    @JavascriptInterface
    public String getRequestList(String filter)
    {
        // This is a plain substring test: an empty filter matches every request that has a url.
        // The matches are returned as a JSON array string.
        List<RequestInfo> matchingRequests = new LinkedList<>();
        for (RequestInfo info : webView.getRequestMonitor().getAll())
        {
            if (StringUtils.isEmpty(info.url)) continue;

            if (info.url.contains(filter))
            {
                matchingRequests.add(info);
            }
        }

        return JSON.toJSONString(matchingRequests);
    }

    @JavascriptInterface
    public void lockOrientation(String mode)
    {
        Activity activity = (Activity) webView.getContext();
        // The activity is captured before posting so the lambda applies the orientation to the
        // same activity.
        UiThreadRunner.run(activity, () -> applyOrientation(mode, activity));
    }

    @JavascriptInterface
    public void onMediaExtract(String dataJson)
    {
        UiThreadRunner.run((Activity) webView.getContext(), () -> extractMedia(dataJson));
    }
}
