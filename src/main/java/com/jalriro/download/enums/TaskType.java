package com.jalriro.download.enums;

/**
 * Live download kinds a DownloadInfo may ask for; null means an ordinary download.
 */
public enum TaskType {
    /**
     * Each constant names the live stream's container: FLV or TS.
     */
    FLV_Live,
    TS_Live
}
