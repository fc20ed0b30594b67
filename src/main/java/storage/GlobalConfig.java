/*
 * Saves the global config string under one key, one caller at a time.
 */
package storage;

import com.jalriro.common.util.KeyValueUtil;

public final class GlobalConfig {

    public static synchronized void save(String config) {
        KeyValueUtil.put("Global_Config", config);
    }
}
