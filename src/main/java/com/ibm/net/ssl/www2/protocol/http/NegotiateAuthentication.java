package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;

/** Negotiate (SPNEGO) authentication; not available yet. */
class NegotiateAuthentication extends AuthenticationInfo {

    static final char TYPE = 'N';

    NegotiateAuthentication(boolean proxy, String host, int port, PasswordAuthentication pw) {
        super(proxy ? 'p' : 's', TYPE, host, port, "");
    }

    NegotiateAuthentication(boolean proxy, URL url, PasswordAuthentication pw) {
        super(proxy ? 'p' : 's', TYPE, url, "");
    }

    static boolean isSupported() {
        return false;
    }

    static boolean isEnabled() {
        return false;
    }

    boolean supportsCredentials() {
        return false;
    }

    String getSchemeName() {
        return type == 's' ? "Authorization" : "Proxy-Authorization";
    }

    String getAuthorization(URL url, String method) {
        return null;
    }

    boolean addAuthorization(HttpRequest request, HeaderParser challenge, String raw) {
        return false;
    }

    boolean acceptsChallenge(String challenge) {
        return false;
    }

    void verifyResponse(String authenticationInfo, String method, URL url) {
    }
}
