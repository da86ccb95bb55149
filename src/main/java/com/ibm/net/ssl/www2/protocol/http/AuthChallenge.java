/*
 * Collects every challenge from the named response header, which may occur several times and hold
 * several challenges per value, and keeps one of them. split breaks each value into single
 * challenges, using startsChallenge to tell a new scheme from a further parameter. The
 * constructor's preference loop then picks the result, whose text and scheme stay fixed and are
 * read through the getters or handed to HeaderParser.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.List;

import com.ibm.net.ssl.www2.protocol.https.HeaderTable;

/**
 * The challenge to answer among those in the response's WWW-Authenticate or
 * Proxy-Authenticate headers: Negotiate when it can be used, else Digest,
 * else Basic, else the first one.
 */
class AuthChallenge {

    private String raw;

    private String scheme;

    AuthChallenge(String headerName, HeaderTable headers) {
        List<String> challenges = new ArrayList<String>();
        for (int i = 0; i < headers.size(); i++) {
            if (headerName.equalsIgnoreCase(headers.getKey(i)) && headers.getValue(i) != null) {
                split(headers.getValue(i), challenges);
            }
        }
        String[] preferred = { "Negotiate", "Digest", "Basic" };
        for (int p = 0; p < preferred.length && raw == null; p++) {
            // Negotiate is skipped unless it is both supported and enabled, so the search then
            // starts at Digest.
            if (p == 0 && !(NegotiateAuthentication.isSupported() && NegotiateAuthentication.isEnabled())) {
                continue;
            }
            for (String c : challenges) {
                if (schemeOf(c).equalsIgnoreCase(preferred[p])) {
                    raw = c;
                    break;
                }
            }
        }
        // When no preferred scheme is offered, the first challenge in header order is kept, for
        // example an unknown scheme named Bearer.
        if (raw == null && !challenges.isEmpty()) {
            raw = challenges.get(0);
        }
        scheme = raw == null ? null : schemeOf(raw);
    }

    private static String schemeOf(String challenge) {
        int space = challenge.indexOf(' ');
        return space < 0 ? challenge : challenge.substring(0, space);
    }

    /**
     * Splits a header value into challenges at the commas, outside quotes,
     * that are followed by a new scheme rather than by a parameter.
     */
    private static void split(String value, List<String> out) {
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            // A comma splits only if the text after it starts with a token not followed by '='. In
            // "Digest realm=a, nonce=b, Basic realm=c" the comma before nonce stays inside the
            // challenge, and the one before Basic splits.
            if (c == ',' && !quoted && startsChallenge(value.substring(i + 1))) {
                add(current, out);
                continue;
            }
            current.append(c);
        }
        add(current, out);
    }

    private static boolean startsChallenge(String rest) {
        String s = rest.trim();
        int end = 0;
        while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '=' && s.charAt(end) != ',') {
            end++;
        }
        // An empty rest, such as after a trailing comma, gives end 0 and does not split. A lone
        // token such as "Basic" or "Basic," does split.
        return end > 0 && (end == s.length() || s.charAt(end) != '=');
    }

    private static void add(StringBuilder challenge, List<String> out) {
        String c = challenge.toString().trim();
        if (c.length() > 0) {
            out.add(c);
        }
        challenge.setLength(0);
    }

    boolean isPresent() {
        return raw != null;
    }

    String getScheme() {
        return scheme;
    }

    String getRaw() {
        return raw;
    }

    HeaderParser getHeaderParser() {
        return new HeaderParser(raw);
    }
}
