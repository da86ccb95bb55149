package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The http protocol handler: the JDK loads it for http URLs when the system
 * property java.protocol.handler.pkgs names com.ibm.net.ssl.www2.protocol.
 */
public class Handler extends URLStreamHandler {

    String proxy;

    int proxyPort;

    public Handler() {
        this(null, -1);
    }

    public Handler(String proxy, int proxyPort) {
        this.proxy = proxy;
        this.proxyPort = proxyPort;
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpRequest(url, this);
    }

    protected int getDefaultPort() {
        return 80;
    }
}
