/*
 * Orders video JSON objects by their "quality" string, highest first, as used to sort extracted
 * video lists.
 */
package com.jalriro.common.webview;

import com.alibaba.fastjson2.JSONObject;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

class QualityComparator implements Comparator<Object>
{
    final JsBridge jsBridge;

    QualityComparator(JsBridge jsBridge)
    {
        this.jsBridge = jsBridge;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        JSONObject video1 = (JSONObject) o1;
        JSONObject video2 = (JSONObject) o2;
        String quality1 = video1.getString("quality");
        String quality2 = video2.getString("quality");
        if (StringUtils.isEmpty(quality1) && StringUtils.isEmpty(quality2))
        {
            return 0;
        }

        int value1, value2;
        try
        {
            // "1080p" gives 1080 and "720P" gives 720. A null, empty or non-numeric quality
            // throws, and the catch maps it to MIN_VALUE so it sorts last.
            value1 = Integer.parseInt(quality1.toLowerCase().replace("p", ""));
        }
        catch (Exception e)
        {
            value1 = Integer.MIN_VALUE;
        }

        try
        {
            value2 = Integer.parseInt(quality2.toLowerCase().replace("p", ""));
        }
        catch (Exception e)
        {
            value2 = Integer.MIN_VALUE;
        }

        // The arguments are swapped to make the order descending: 1080 compares before 720.
        return Integer.compare(value2, value1);
    }
}
