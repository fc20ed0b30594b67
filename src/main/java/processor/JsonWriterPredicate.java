/*
 * FieldProcessor whose single method returns a boolean for a JSONWriter, an object and a key.
 */
package processor;

import com.alibaba.fastjson2.JSONWriter;

public interface JsonWriterPredicate extends FieldProcessor {
    boolean test(JSONWriter writer, Object object, String key);
}
