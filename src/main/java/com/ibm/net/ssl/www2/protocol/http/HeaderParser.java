/*
 * Scans the text once in the constructor and stores keys and values in two parallel lists, so
 * index i of each belongs together. The scheme word at the start has no '=', so it is stored as a
 * key with a null value.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a challenge or of an Authentication-Info header:
 * "scheme k1=v1, k2="v, 2"". Keys match without regard to case; quoted
 * values lose their quotes; a word without a value has a null value.
 */
class HeaderParser {

    private final List<String> keys = new ArrayList<String>();

    private final List<String> values = new ArrayList<String>();

    HeaderParser(String raw) {
        int i = 0;
        int n = raw.length();
        while (i < n) {
            // Commas and whitespace between items are skipped, so empty items such as ",," add
            // nothing.
            while (i < n && (raw.charAt(i) == ',' || Character.isWhitespace(raw.charAt(i)))) {
                i++;
            }
            int start = i;
            while (i < n && raw.charAt(i) != '=' && raw.charAt(i) != ',' && !Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            // Parsing stops when no key characters are found here, as when an '=' comes first, and
            // any later items are not read.
            if (i == start) {
                break;
            }
            String key = raw.substring(start, i);
            while (i < n && Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            String value = null;
            if (i < n && raw.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(raw.charAt(i))) {
                    i++;
                }
                StringBuilder v = new StringBuilder();
                if (i < n && raw.charAt(i) == '"') {
                    for (i++; i < n && raw.charAt(i) != '"'; i++) {
                        // A backslash takes the next character literally, so a\"b inside quotes
                        // yields a"b.
                        if (raw.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        v.append(raw.charAt(i));
                    }
                    // Steps past the closing quote, and any text up to the next comma is then read
                    // as further keys.
                    i++;
                } else {
                    // An unquoted value runs to the next comma and may hold inner spaces, since
                    // the trim below removes only spaces at its ends.
                    for (; i < n && raw.charAt(i) != ','; i++) {
                        v.append(raw.charAt(i));
                    }
                }
                value = v.toString().trim();
            }
            keys.add(key);
            values.add(value);
        }
    }

    /**
     * With a repeated key, the first occurrence wins.
     */
    String findValue(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (key.equalsIgnoreCase(keys.get(i))) {
                return values.get(i);
            }
        }
        return null;
    }
}
