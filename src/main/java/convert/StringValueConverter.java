/*
 * Turns a string into a value of the configured target type, and returns the default for null,
 * "null" or empty input. The type checks run in a fixed order: byte, short, int, long, float,
 * double, char, boolean, BigDecimal, BigInteger, then the list types. A type that none of them
 * match throws JSONException.
 */
package convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.time.ZoneId;
import com.alibaba.fastjson2.util.DateUtils;
import com.alibaba.fastjson2.util.IOUtils;

import app.functional.ValueFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

public final class StringValueConverter implements ValueFunction {
    final Class targetType;
    final Object defaultValue;

    public StringValueConverter(Class targetType, Object defaultValue) {
        this.targetType = targetType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Object apply(Object object) {
        // The cast assumes a String; any other input type throws ClassCastException.
        String value = (String) object;
        if (value == null || "null".equals(value) || "".equals(value)) {
            return this.defaultValue;
        } else if (this.targetType == Byte.TYPE || this.targetType == Byte.class) {
            // Number parsing failures, such as "12a" here, surface as NumberFormatException from
            // the parse call.
            return Byte.parseByte(value);
        } else if (this.targetType != Short.TYPE && this.targetType != Short.class) {
            if (this.targetType != Integer.TYPE && this.targetType != Integer.class) {
                if (this.targetType == Long.TYPE || this.targetType == Long.class) {
                    // For long targets, a 19-character value for which IOUtils.isNumber is false is read as a
                    // date with DateUtils; any other value is parsed as a plain long.
                    return !IOUtils.isNumber(value) && value.length() == 19 ? DateUtils.parseMillis(value, ZoneId.DEFAULT_ZONE_ID) : Long.parseLong(value);
                } else if (this.targetType != Float.TYPE && this.targetType != Float.class) {
                    if (this.targetType != Double.TYPE && this.targetType != Double.class) {
                        if (this.targetType != Character.TYPE && this.targetType != Character.class) {
                            if (this.targetType == Boolean.TYPE || this.targetType == Boolean.class) {
                                // Only the exact lowercase "true" gives true; "TRUE" or "1" gives
                                // false.
                                return "true".equals(value);
                            } else if (this.targetType == BigDecimal.class) {
                                return new BigDecimal(value);
                            } else if (this.targetType == BigInteger.class) {
                                return new BigInteger(value);
                            } else if ((this.targetType == Collections.class || this.targetType == List.class || this.targetType == JSONArray.class) && "[]".equals(value)) {
                                return new JSONArray();
                            } else {
                                throw new JSONException("can not convert to " + this.targetType + ", value : " + value);
                            }
                        } else {
                            // Only the first character is kept, so "abc" gives 'a'.
                            return value.charAt(0);
                        }
                    } else {
                        return Double.parseDouble(value);
                    }
                } else {
                    return Float.parseFloat(value);
                }
            } else {
                return Integer.parseInt(value);
            }
        } else {
            return Short.parseShort(value);
        }
    }
}
