package app.core;

import com.alibaba.fastjson2.JSON;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;

/**
 * Keeps the signed-in user as JSON; a stored "null" means signed out.
 */
public class UserStore {

    public static UserInfo getUserInfo() {
        // A missing key gives the text "null", which parses to a null user.
        return JSON.parseObject(KeyValueUtil.getString("UserInfo", "null"), UserInfo.class);
    }

    public static void saveUserInfo(UserInfo userInfo) {
        // Saving null writes "null", which reads back as signed out.
        KeyValueUtil.put("UserInfo", JSON.toJSONString(userInfo));
    }
}
