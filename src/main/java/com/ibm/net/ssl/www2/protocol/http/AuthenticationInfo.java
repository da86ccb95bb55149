/*
 * Base for the credentials of one authentication scheme. Accepted credentials are kept in a shared
 * static map keyed by target type, scheme code, protocol, host, port and realm. Subclasses supply
 * the abstract scheme operations, and the non-abstract methods at the end only forward to them.
 * For servers, lookup is by exact key or by the entry whose directory is the longest prefix of the
 * request path. For proxies, lookup is by exact key or by the first entry with the same host and
 * port. Every access to the map is made under the map's own lock.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The credentials for one protection space of a server ('s') or a proxy
 * ('p'), and the cache of those that were accepted.
 */
abstract class AuthenticationInfo implements Cloneable {

    /**
     * One entry per key, so adding credentials whose key is already present replaces the older
     * ones.
     */
    private static final Map<String, AuthenticationInfo> cache = new HashMap<String, AuthenticationInfo>();

    final char type;

    /**
     * The scheme code; entries that differ only in it are kept apart in the cache.
     */
    final char authType;

    final String protocol;

    final String host;

    final int port;

    final String realm;

    /**
     * Not part of the key: it only limits getServerAuth(URL) to URLs under this directory.
     */
    String path;

    /**
     * The protocol stays empty and the path null, so getServerAuth(URL) never matches an entry
     * built this way, and proxy lookups use the empty protocol in their key.
     */
    AuthenticationInfo(char type, char authType, String host, int port, String realm) {
        this.type = type;
        this.authType = authType;
        this.protocol = "";
        this.host = host.toLowerCase();
        this.port = port;
        this.realm = realm;
        this.path = null;
    }

    AuthenticationInfo(char type, char authType, URL url, String realm) {
        this.type = type;
        this.authType = authType;
        this.protocol = url.getProtocol().toLowerCase();
        this.host = url.getHost().toLowerCase();
        this.port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        this.realm = realm;
        this.path = reducePath(url.getPath());
    }

    /** The directory of a path, with its trailing '/'. */
    static String reducePath(String urlPath) {
        int slash = urlPath.lastIndexOf('/');
        // For /a/b/c.html this gives /a/b/, and a path with no slash, such as the empty path,
        // gives "/".
        return slash < 0 ? "/" : urlPath.substring(0, slash + 1);
    }

    private String key() {
        return key(type, authType, protocol, host, port, realm);
    }

    private static String key(char type, char authType, String protocol, String host, int port, String realm) {
        // The host is lower-cased again so that lookups with a mixed-case host find stored
        // entries. The realm is used as given, so realms that differ in case stay distinct.
        return type + ":" + authType + ":" + protocol + ":" + host.toLowerCase() + ":" + port + ":" + realm;
    }

    /** The cached server credentials whose path is a prefix of the URL's path. */
    static AuthenticationInfo getServerAuth(URL url) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        AuthenticationInfo best = null;
        synchronized (cache) {
            for (AuthenticationInfo a : cache.values()) {
                // The longest matching directory wins: for the path /a/b/c with /a/ and /a/b/
                // cached, the /a/b/ entry is returned.
                if (a.type == 's' && a.protocol.equalsIgnoreCase(url.getProtocol())
                        && a.host.equalsIgnoreCase(url.getHost()) && a.port == port && a.path != null
                        && url.getPath().startsWith(a.path) && (best == null || a.path.length() > best.path.length())) {
                    best = a;
                }
            }
        }
        return best;
    }

    static AuthenticationInfo getServerAuth(URL url, String realm, char authType) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        synchronized (cache) {
            // The protocol is lower-cased here and the host inside key, matching what the URL
            // constructor stores.
            return cache.get(key('s', authType, url.getProtocol().toLowerCase(), url.getHost(), port, realm));
        }
    }

    /**
     * A null host means there is no proxy, so nothing is looked up.
     */
    static AuthenticationInfo getProxyAuth(String host, int port) {
        if (host == null) {
            return null;
        }
        synchronized (cache) {
            for (AuthenticationInfo a : cache.values()) {
                // Any realm and scheme qualify here. When several entries fit, the map's iteration
                // order decides which is returned.
                if (a.type == 'p' && a.host.equalsIgnoreCase(host) && a.port == port) {
                    return a;
                }
            }
        }
        return null;
    }

    static AuthenticationInfo getProxyAuth(String host, int port, String realm, char authType) {
        synchronized (cache) {
            // The empty protocol matches the proxy constructor, which stores none.
            return cache.get(key('p', authType, "", host, port, realm));
        }
    }

    void addToCache() {
        synchronized (cache) {
            // The path is not part of the key, so a later entry for another directory with the
            // same realm replaces this one.
            cache.put(key(), this);
        }
    }

    void removeFromCache() {
        synchronized (cache) {
            cache.remove(key());
        }
    }

    /** Ends an authentication that failed; nothing is held for it. */
    void endAuthRequest() {
    }

    protected Object clone() {
        try {
            // The class implements Cloneable, so the exception cannot arise, and Object.clone
            // gives a shallow copy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Whether the credentials may be sent before a challenge asks for them. */
    abstract boolean supportsCredentials();

    /** The name of the header that carries the credentials. */
    abstract String getSchemeName();

    abstract String getAuthorization(URL url, String method);

    abstract boolean addAuthorization(HttpRequest request, HeaderParser challenge, String raw);

    /** Whether a new challenge only says that the nonce is stale. */
    abstract boolean acceptsChallenge(String challenge);

    abstract void verifyResponse(String authenticationInfo, String method, URL url) throws IOException;

    boolean supportsPreemptiveAuthorization() {
        return supportsCredentials();
    }

    String getHeaderName() {
        return getSchemeName();
    }

    String getHeaderValue(URL url, String method) {
        return getAuthorization(url, method);
    }

    boolean setHeaders(HttpRequest request, HeaderParser challenge, String raw) {
        return addAuthorization(request, challenge, raw);
    }

    boolean isAuthorizationStale(String challenge) {
        return acceptsChallenge(challenge);
    }

    void checkResponse(String authenticationInfo, String method, URL url) throws IOException {
        verifyResponse(authenticationInfo, method, url);
    }
}
