/*
 * Splits the text after the first colon at commas outside double quotes and maps each trimmed KEY
 * to its trimmed value, with the quote marks removed. Example: #X:A=1,B="x,y" gives A to 1 and B
 * to x,y; a later duplicate key replaces the earlier one.
 */
package parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the attribute list of an HLS tag line: "#TAG:KEY=VALUE,KEY="quoted,value"".
 */
public final class AttributeParser {

    public static Map<String, String> parseAttributes(String tagLine) {
        Map<String, String> map = new HashMap<>();
        // With no colon, indexOf returns -1 and the whole line is parsed.
        String list = tagLine.substring(tagLine.indexOf(':') + 1);
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= list.length(); i++) {
            // One step past the end reads a synthetic comma, which stores the last pair.
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                int eq = part.indexOf("=");
                // Parts without '=' or with an empty key are dropped.
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return map;
    }
}
