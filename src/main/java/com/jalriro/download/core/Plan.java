/*
 * Persists download tasks as rows of the t_plan table through ActiveAndroid, and sends every
 * insert, update, delete and select through DatabaseLock. Each static update helper rewrites a few
 * columns of the one row matched by id, so callers can change progress, status or target without
 * loading the model. addPlan builds a new row from a DownloadInfo and chooses the task type from
 * the URL and flags; changeType later resets type, URL and progress. The extral column holds a
 * JSON envelope with a type tag and a data payload, written and read by matching setter/getter
 * pairs, and headers holds a JSON object decoded by getHeader.
 */
package com.jalriro.download.core;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.yt.YtResolutionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.util.DatabaseLock;

@Table(name = "t_plan")
public final class Plan extends Model {

    /**
     * 普通下载类型
     */
    public static final int Type_Common = 1;

    /**
     * m3u8类型
     */
    public static final int Type_M3U8 = 2;

    /**
     * m3u8 live类型下载
     */
    public static final int Type_M3U8_Live = 3;

    /**
     * 多线程下载
     */
    public static final int Type_Parallel = 4;

    /**
     * MPD
     */
    public static final int Type_Mpd = 5;

    /**
     * MPD live
     */
    public static final int Type_Mpd_Live = 6;

    /**
     * FLv Live
     */
    public static final int Type_Flv_Live = 7;

    /**
     * ts Live
     */
    public static final int Type_Ts_Live = 8;

    /**
     * Yt
     */
    public static final int Type_Yt = 9;

    /**
     * Values stored in the status column; addPlan starts every row at Status_Downloading and
     * getFinishTaskList filters on Status_Finish.
     */
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Finish      = "Finish";
    public static final String Status_Failed      = "Failed";
    public static final String Status_Resolution  = "Resolution";
    public static final String Status_Merging     = "Merging";

    /**
     * Type tags written into the extral envelope; each getter returns null unless the stored tag
     * equals its own.
     */
    public static final String Extral_Type_M3U8_ResolutionInfo = "Extral_Type_M3U8_ResolutionInfo";
    public static final String Extral_Type_MPD_ResolutionInfo = "Extral_Type_MPD_ResolutionInfo";
    public static final String Extral_Type_Yt_ResolutionInfo = "Extral_Type_Yt_ResolutionInfo";

    @Column(name = "uuid")
    public String uuid;     // 任务唯一Id

    @Column(name = "url")
    public String url;      // 资源Url

    @Column(name = "headers")
    public String headers;  // 任务请求头

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "type")
    public int type;        // 任务类型

    @Column(name = "status")
    public String status;   // 任务状态

    @Column(name = "progress")
    public int progress;    // 任务进度百分比

    @Column(name = "progressText")
    public String progressText; // 任务进度文本提示

    @Column(name = "fileSize")
    public long fileSize;   // 任务最终合并文件大小

    /**
     * Written only together with progress and progressText by updateProgress.
     */
    @Column(name = "speed")
    public long speed;

    @Column(name = "extral")
    public String extral;   // 额外信息

    @Column(name = "remark")
    public String remark;   // 备注

    /**
     * Filled from DownloadInfo.location by addPlan, or from Uri.toString by updateLocationUri.
     */
    @Column(name = "locationUri")
    public String locationUri;

    /**
     * Set by updateTarget to the document's URI string, in the same update as fileName and
     * fileSize.
     */
    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    /**
     * Stored as 1 for true and 0 for false by updateLiveAutoEnd.
     */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;

    /**
     * A null progressText is stored as an empty string, so the column never receives null from
     * this helper.
     */
    public static void updateProgress(long id, long speed, int progress, String progressText) {
        if (progressText == null) {
            progressText = "";
        }
        DatabaseLock.update(new Update(Plan.class).set("speed=?,progress=?,progressText=?", speed, progress, progressText)
                .where("id=?", id));
    }

    /**
     * Reads URI, name and length from the document once and writes all three in a single update.
     */
    public static void updateTarget(long id, DocumentFile targetDocFile) {
        DatabaseLock.update(new Update(Plan.class).set("targetUri=?,fileName=?,fileSize=?", targetDocFile.getUri().toString(),
                    targetDocFile.getName(),
                    targetDocFile.length())
                .where("id=?", id));
    }

    public static void updateStatus(long id, String status) {
        DatabaseLock.update(new Update(Plan.class).set("status=?", status)
                .where("id=?", id));
    }

    public static void updateExtral(long id, String extral) {
        DatabaseLock.update(new Update(Plan.class).set("extral=?", extral)
                .where("id=?", id));
    }

    public static void updateRemark(long id, String remark) {
        DatabaseLock.update(new Update(Plan.class).set("remark=?", remark)
                .where("id=?", id));
    }

    public static void updateFileName(long id, String fileName) {
        DatabaseLock.update(new Update(Plan.class).set("fileName=?", fileName).where("id=?", id));
    }

    public static void updateLocationUri(long id, Uri locationUri) {
        DatabaseLock.update(new Update(Plan.class).set("locationUri=?", locationUri.toString())
                .where("id=?", id));
    }

    public static void updateM3U8EncryptMethod(long id, String method) {
        DatabaseLock.update(new Update(Plan.class).set("m3u8EncryptMethod=?", method)
                .where("id=?", id));
    }

    public static void updateLiveAutoEnd(long id, boolean liveEnd) {
        DatabaseLock.update(new Update(Plan.class).set("liveAutoEnd=?", liveEnd ? 1 : 0)
                .where("id=?", id));
    }

    /**
     * Type selection for a URL starting with "http": the row starts as Type_Common and becomes
     * Type_Parallel when parallel is set. FLV_Live or TS_Live are checked afterwards and override
     * it, so parallel true with TS_Live gives Type_Ts_Live. Any other URL becomes Type_M3U8
     * whatever the flags.
     */
    public static long addPlan(DownloadInfo downloadInfo) {
        Plan plan = new Plan();
        // Dashes are stripped from the random UUID, leaving 32 hex characters.
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = downloadInfo.url;
        // A null header map is stored as an empty string, for which getHeader returns an empty
        // map.
        if (downloadInfo.headers != null) {
            plan.headers =  JSON.toJSONString(downloadInfo.headers);
        } else {
            plan.headers = "";
        }
        plan.fileName = downloadInfo.fileName;
        plan.type = Type_Common;
        if (downloadInfo.url.startsWith("http")) {
            if (downloadInfo.parallel) {
                plan.type = Type_Parallel;
            }
            if (TaskType.FLV_Live == downloadInfo.taskType) {
                plan.type = Type_Flv_Live;
            }
            if (TaskType.TS_Live == downloadInfo.taskType) {
                plan.type = Type_Ts_Live;
            }
        } else {
            plan.type = Type_M3U8;
        }
        plan.status = Status_Downloading;
        plan.progress = 0;
        plan.progressText = "0%";
        plan.extral = downloadInfo.extral;
        plan.locationUri = downloadInfo.location;

        return DatabaseLock.insert(plan);
    }

    /**
     * Resets progress to 0 along with the new type and URL. M3U8 live and MPD live types start
     * from the text "0B"; every other type starts from "0 / 0".
     */
    public static void changeType(long planId, String url, int type) {
        String progressText = "0 / 0";
        if (type == Type_M3U8_Live || type == Type_Mpd_Live) {
            progressText = "0B";
        }
        DatabaseLock.update(new Update(Plan.class).set("type=?,url=?,progress=?,progressText=?", type, url, 0, progressText)
                .where("id=?", planId));
    }

    public static void delete(long id) {
        DatabaseLock.delete(new Delete().from(Plan.class).where("id=?", id));
    }

    public static Plan getPlan(long id) {
        return (Plan) DatabaseLock.selectSingle(new Select().from(Plan.class).where("id=?", id));
    }

    /**
     * Returns all rows, highest id first; getFinishTaskList below applies the same order to
     * finished rows only.
     */
    public static List<Plan> getPlanList() {
        return DatabaseLock.select(new Select().from(Plan.class).orderBy("id desc"));
    }

    public static List<Plan> getFinishTaskList() {
        return DatabaseLock.select(new Select().from(Plan.class).where("status=?", Status_Finish).orderBy("id desc"));
    }

    /**
     * ActiveAndroid builds Model instances reflectively, which needs this public no-argument
     * constructor.
     */
    public Plan() {
        super();
    }

    /**
     * The resolution info is serialized to a JSON string and stored under "data", next to its type
     * tag. Because the three setters share the extral column, calling one replaces whatever
     * another stored.
     */
    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo resolutionInfo) {
        JSONObject extraJson = new JSONObject();
        extraJson.put("type", Extral_Type_M3U8_ResolutionInfo);
        extraJson.put("data", JSON.toJSONString(resolutionInfo));
        this.extral = extraJson.toJSONString();
    }

    /**
     * Returns null when extral is empty or carries another type tag. Otherwise "data" is fetched
     * with getJSONObject, serialized again and bound to M3U8ResolutionInfo.
     */
    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }
        JSONObject extraJson = JSON.parseObject(this.extral);
        String type = extraJson.getString("type");
        if (!Extral_Type_M3U8_ResolutionInfo.equals(type)) {
            return null;
        }
        return JSON.parseObject(extraJson.getJSONObject("data").toJSONString(), M3U8ResolutionInfo.class);
    }

    /**
     * Same envelope as the M3U8 pair, tagged with Extral_Type_MPD_ResolutionInfo.
     */
    public void setExtralMPDResolutionInfo(MPDResolutionInfo resolutionInfo) {
        JSONObject extraJson = new JSONObject();
        extraJson.put("type", Extral_Type_MPD_ResolutionInfo);
        extraJson.put("data", JSON.toJSONString(resolutionInfo));
        this.extral = extraJson.toJSONString();
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }
        JSONObject extraJson = JSON.parseObject(this.extral);
        String type = extraJson.getString("type");
        if (!Extral_Type_MPD_ResolutionInfo.equals(type)) {
            return null;
        }
        return JSON.parseObject(extraJson.getJSONObject("data").toJSONString(), MPDResolutionInfo.class);
    }

    /**
     * Same envelope as the M3U8 pair, tagged with Extral_Type_Yt_ResolutionInfo.
     */
    public void setExtralYtResolutionInfo(YtResolutionInfo resolutionInfo) {
        JSONObject extraJson = new JSONObject();
        extraJson.put("type", Extral_Type_Yt_ResolutionInfo);
        extraJson.put("data", JSON.toJSONString(resolutionInfo));
        this.extral = extraJson.toJSONString();
    }

    public YtResolutionInfo getExtralYtResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }
        JSONObject extraJson = JSON.parseObject(this.extral);
        String type = extraJson.getString("type");
        if (!Extral_Type_Yt_ResolutionInfo.equals(type)) {
            return null;
        }
        return JSON.parseObject(extraJson.getJSONObject("data").toJSONString(), YtResolutionInfo.class);
    }

    /**
     * Builds a new map on each call. Empty headers or text that fails to parse yield an empty map,
     * and each value is read through getString.
     */
    public Map<String, String> getHeader() {
        Map<String, String> headerMap = new HashMap<>();
        if (StringUtils.isNotEmpty(this.headers)) {
            try {
                JSONObject headerJson = JSON.parseObject(this.headers);
                for (String key : headerJson.keySet()) {
                    headerMap.put(key, headerJson.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headerMap;
    }
}
