/*
 * Records one live segment: its local file path, source URL and duration.
 */
package com.jalriro.download.core;

import java.io.Serializable;

class LiveTsInfo implements Serializable {

    public String filePath;
    public String url;
    public double duration;
}
