package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header lines of a request or response, in order. Keys match without
 * regard to case. A request line is kept as a key with no value, a status
 * line as a value with no key.
 */
public class HeaderTable {

    private final List<String> keys = new ArrayList<String>();

    private final List<String> values = new ArrayList<String>();

    public synchronized int size() {
        return keys.size();
    }

    public synchronized void prepend(String key, String value) {
        keys.add(0, key);
        values.add(0, value);
    }

    public synchronized void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public synchronized void set(int index, String key, String value) {
        if (index < keys.size()) {
            keys.set(index, key);
            values.set(index, value);
        } else {
            add(key, value);
        }
    }

    /** Replaces the value of the first line with this key, or adds one. */
    public synchronized void set(String key, String value) {
        int i = indexOf(key);
        if (i < 0) {
            add(key, value);
        } else {
            values.set(i, value);
        }
    }

    public synchronized void setIfNotSet(String key, String value) {
        if (indexOf(key) < 0) {
            add(key, value);
        }
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (key == null ? keys.get(i) == null : key.equalsIgnoreCase(keys.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the last line with this key. */
    public synchronized String findValue(String key) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (key == null ? keys.get(i) == null : key.equalsIgnoreCase(keys.get(i))) {
                return values.get(i);
            }
        }
        return null;
    }

    public synchronized void reset() {
        keys.clear();
        values.clear();
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < keys.size() ? keys.get(n) : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < values.size() ? values.get(n) : null;
    }

    public synchronized Map getHeaders() {
        return getHeaders(new String[0]);
    }

    /** The lines by key, without the excluded keys and without a request line. */
    public synchronized Map getHeaders(String[] excludedKeys) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (values.get(i) == null || excluded(key, excludedKeys)) {
                continue;
            }
            List<String> list = map.get(key);
            if (list == null) {
                list = new ArrayList<String>();
                map.put(key, list);
            }
            list.add(values.get(i));
        }
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            e.setValue(Collections.unmodifiableList(e.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    private static boolean excluded(String key, String[] excludedKeys) {
        for (String k : excludedKeys) {
            if (k.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /** Prints the lines, each ended by CR LF, then an empty line. */
    public synchronized void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = values.get(i);
            if (key != null && value != null) {
                out.print(key + ": " + value + "\r\n");
            } else if (key != null || value != null) {
                out.print((key != null ? key : value) + "\r\n");
            }
        }
        out.print("\r\n");
    }

    /** Reads header lines up to an empty line, joining continuation lines. */
    public synchronized void parse(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !keys.isEmpty()) {
                int last = keys.size() - 1;
                values.set(last, values.get(last) + " " + line.trim());
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                add(line, null);
            } else {
                add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    /** A line without its CR LF, or null at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
