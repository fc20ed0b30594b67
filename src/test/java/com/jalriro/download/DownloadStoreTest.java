/*
 * Robolectric tests cover the stored download plans and the NetworkStream history, both written
 * and read back through static store methods. They also cover the HLS tag parsers, string-to-value
 * conversion and date formatting. Plan rows are checked for their defaults, updates, list order,
 * type changes, typed extras and deletion. One test sets the default time zone to UTC, so the zone
 * is captured per test instance and restored in restoreZone.
 */
package com.jalriro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXKey;
import com.jalriro.download.m3u8.ExtXMap;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.ExtXStreamInf;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.tplayer.entity.NetworkStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import convert.StringValueConverter;
import jsoninfo.DateFormatter;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private static final String PAGE = "https://video.example:8443/watch?v=1";
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test,
     * ready for restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void planRowsRoundTrip() {
        DownloadInfo info = new DownloadInfo(PAGE, "https://cdn.example/a.mp4");
        info.fileName = "a.mp4";
        long first = Plan.addPlan(info);
        DownloadInfo live = new DownloadInfo(null, "https://cdn.example/live.flv");
        live.taskType = TaskType.FLV_Live;
        long second = Plan.addPlan(live);

        Plan plan = Plan.getPlan(first);
        // A new row gets a 32-character uuid, starts as Downloading and shows "0%".
        assertEquals(32, plan.uuid.length());
        assertEquals(Plan.Type_Common, plan.type);
        assertEquals(Plan.Status_Downloading, plan.status);
        assertEquals("0%", plan.progressText);
        assertEquals("https://video.example:8443/", plan.getHeader().get("Referer"));
        assertEquals(Plan.Type_Flv_Live, Plan.getPlan(second).type);
        assertEquals("https://cdn.example/", Plan.getPlan(second).getHeader().get("Referer"));

        // Speed 2048 and progress 40 are stored, and the null progress text reads back as an empty
        // string.
        Plan.updateProgress(first, 2048, 40, null);
        // Quotes and an apostrophe in the name must round-trip unchanged.
        Plan.updateFileName(first, "it's \"quoted\".mp4");
        Plan.updateStatus(first, Plan.Status_Finish);
        // The true flag is stored and read back as 1.
        Plan.updateLiveAutoEnd(first, true);
        plan = Plan.getPlan(first);
        assertEquals(2048, plan.speed);
        assertEquals(40, plan.progress);
        assertEquals("", plan.progressText);
        assertEquals("it's \"quoted\".mp4", plan.fileName);
        assertEquals(1, plan.liveAutoEnd);

        // The full list is newest first (second before first), while the finished list holds only
        // the plan marked Finish.
        assertEquals(Arrays.asList(second, first), ids(Plan.getPlanList()));
        assertEquals(Arrays.asList(first), ids(Plan.getFinishTaskList()));

        // Switching to M3U8 live resets the progress text to "0B".
        Plan.changeType(second, "https://cdn.example/live.m3u8", Plan.Type_M3U8_Live);
        assertEquals("0B", Plan.getPlan(second).progressText);

        // The typed extra is kept as tagged JSON and read back only as its own kind.
        plan.setExtralM3U8ResolutionInfo(new M3U8ResolutionInfo());
        // The extra is written back through updateExtral, because setting it on the in-memory plan
        // alone does not change the stored row.
        Plan.updateExtral(first, plan.extral);
        Plan stored = Plan.getPlan(first);
        assertNotNull(stored.getExtralM3U8ResolutionInfo());
        assertNull(stored.getExtralMPDResolutionInfo());

        Plan.delete(first);
        assertNull(Plan.getPlan(first));
        assertEquals(Arrays.asList(second), ids(Plan.getPlanList()));
    }

    private static List<Long> ids(List<Plan> plans) {
        return plans.stream().map(Plan::getId).collect(Collectors.toList());
    }

    @Test
    public void networkStreamHistory() {
        // The third entry repeats the first URL and is still added as its own entry, so the
        // history lists all three titles, newest first.
        NetworkStream.addStream("first", "https://a.example/1.m3u8");
        NetworkStream.addStream("second", "rtsp://b.example/2");
        NetworkStream.addStream("third", "https://a.example/1.m3u8");
        List<NetworkStream> list = NetworkStream.getStreamList();
        assertEquals(Arrays.asList("third", "second", "first"), list.stream().map(s -> s.title).collect(Collectors.toList()));

        // Deleting the middle entry by id leaves the other two in the same order.
        NetworkStream.deleteStream(list.get(1).getId());
        assertEquals(Arrays.asList("third", "first"), NetworkStream.getStreamList().stream().map(s -> s.title).collect(Collectors.toList()));
        NetworkStream.clear();
        assertTrue(NetworkStream.getStreamList().isEmpty());
    }

    @Test
    public void hlsTagsParse() {
        String base = "https://cdn.example/hls/";
        ExtInf plain = ExtInf.parse(base, Arrays.asList("#EXTINF:9.5,title", "seg1.ts"), null, null);
        assertEquals(9.5, plain.duration, 0);
        assertEquals("https://cdn.example/hls/seg1.ts", plain.url);
        assertEquals("https://cdn.example/seg1.ts", ExtInf.parse("https://cdn.example", Arrays.asList("seg1.ts"), null, null).url);
        assertEquals(0, plain.getByteRangeLength());
        ExtXKey key = ExtXKey.parse(base, "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1F");
        ExtXMap map = ExtXMap.parse(base, "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"");
        // "500@1000" gives length 500 and offset 1000, the key URI is resolved against the base,
        // and the map's "720@0" gives length 720.
        ExtInf ranged = ExtInf.parse(base, Arrays.asList("#EXTINF:4,", "#EXT-X-BYTERANGE:500@1000", "all.ts"), key, map);
        assertEquals(500, ranged.getByteRangeLength());
        assertEquals(1000, ranged.getByteRangeOffset());
        assertEquals("https://cdn.example/hls/key.bin", ranged.extXKey.URI);
        assertEquals(720, ranged.extXMap.getByteRangeLength());
        // A key with METHOD=NONE leaves the segment with no key.
        assertNull(ExtInf.parse(base, Arrays.asList("#EXTINF:4,", "b.ts"), ExtXKey.parse(base, "#EXT-X-KEY:METHOD=NONE"), null).extXKey);

        // The comma inside the quoted NAME stays part of the value, and the summary joins NAME and
        // LANGUAGE with a space.
        ExtXMedia media = ExtXMedia.parse(base, "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English, US\",LANGUAGE=\"en\",URI=\"en/a.m3u8\"");
        assertEquals("English, US en", media.getSummaryInfo());
        assertEquals("https://cdn.example/hls/en/a.m3u8", media.URI);
        // Quoted CODECS keep their inner comma; the summary is RESOLUTION followed by CODECS.
        ExtXStreamInf stream = ExtXStreamInf.parse(base, Arrays.asList(
                "#EXT-X-STREAM-INF:BANDWIDTH=1280000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1280x720,AUDIO=\"aud\"", "720/index.m3u8"));
        assertEquals("avc1.4d401f,mp4a.40.2", stream.CODECS);
        assertEquals("aud", stream.AUDIO);
        assertEquals("1280x720 avc1.4d401f,mp4a.40.2", stream.getSummaryInfo());

        // Derived getters stay out of the JSON, so a bad range can still be stored.
        ranged.byteRange = "bad";
        // Serialising after setting an unparseable range must not fail, and the raw string comes
        // back unchanged.
        String json = JSON.toJSONString(ranged);
        assertFalse(json.contains("byteRangeLength") || json.contains("fileName") || json.contains("summaryInfo"));
        assertEquals("bad", JSON.parseObject(json, ExtInf.class).byteRange);
    }

    @Test
    public void stringValuesConvertAndDatesFormat() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Worked cases: "123" gives 123L and "true" gives true, while for Boolean.class "TRUE"
        // gives false. The text "null" falls back to the default 9.
        assertEquals(123L, new StringValueConverter(Long.class, 0L).apply("123"));
        assertEquals(true, new StringValueConverter(boolean.class, false).apply("true"));
        assertEquals(false, new StringValueConverter(Boolean.class, null).apply("TRUE"));
        assertEquals(9L, new StringValueConverter(long.class, 9L).apply("null"));
        // A date-time string converted to Long gives epoch millis in the default zone, here UTC,
        // so formatting them with the same pattern restores the text.
        long millis = (Long) new StringValueConverter(Long.class, 0L).apply("2023-08-01 10:00:00");
        assertEquals("2023-08-01 10:00:00", new DateFormatter("yyyy-MM-dd HH:mm:ss") { }.getFormatter().format(new java.util.Date(millis)));
        // A target type the converter cannot build fails with fastjson's JSONException.
        assertThrows(JSONException.class, () -> new StringValueConverter(Locale.class, null).apply("en"));

        // Each DateFormatter is created as an empty anonymous subclass; the pattern alone decides
        // the output.
        assertEquals("01.08.2023", new DateFormatter("dd.MM.yyyy") { }.getFormatter().format(new java.util.Date(millis)));
        // The "millis" pattern gives no formatter at all, and an explicit Locale.US renders MMM as
        // "Aug".
        assertNull(new DateFormatter("millis") { }.getFormatter());
        assertEquals("Aug", new DateFormatter("MMM", Locale.US) { }.getFormatter().format(new java.util.Date(millis)));
    }
}
