package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.net.ssl.www2.protocol.https.HeaderTable;

/**
 * One HTTP/1.1 connection to a server, direct or through a proxy: it writes
 * requests, reads responses and hands the body out as a stream. A connection
 * that may be kept alive goes back to the idle connections once its body has
 * been read, unless its request keeps it for the next leg (reuse).
 */
class HttpClientConnection {

    private static final Map<String, List<HttpClientConnection>> idle = new HashMap<String, List<HttpClientConnection>>();

    private URL url;

    private final String proxyHost;

    private final int proxyPort;

    private final boolean tunnel;

    private final Socket socket;

    private final PrintStream out;

    private final InputStream in;

    private InputStream body = new EmptyInputStream();

    private boolean keepAlive;

    boolean usingProxy;

    boolean reuse;

    HttpClientConnection(URL url, String proxyHost, int proxyPort) throws IOException {
        this(url, proxyHost, proxyPort, false);
    }

    private HttpClientConnection(URL url, String proxyHost, int proxyPort, boolean tunnel) throws IOException {
        this.url = url;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyHost == null ? -1 : proxyPort;
        this.tunnel = tunnel;
        usingProxy = proxyHost != null;
        socket = usingProxy ? new Socket(proxyHost, proxyPort) : new Socket(url.getHost(), port(url));
        out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, "ISO-8859-1");
        in = new BufferedInputStream(socket.getInputStream());
    }

    private static int port(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    private String idleKey() {
        return idleKey(url, proxyHost, proxyPort);
    }

    private static String idleKey(URL url, String proxyHost, int proxyPort) {
        return proxyHost + ":" + (proxyHost == null ? -1 : proxyPort) + ":" + url.getHost().toLowerCase() + ":"
                + port(url);
    }

    static HttpClientConnection getInstance(URL url, boolean doingTunnel) throws IOException {
        return getInstance(url, null, -1, doingTunnel);
    }

    /** An idle connection to the same place, or a new one; a tunnel is always new. */
    static HttpClientConnection getInstance(URL url, String proxyHost, int proxyPort, boolean doingTunnel)
            throws IOException {
        if (!doingTunnel) {
            synchronized (idle) {
                List<HttpClientConnection> list = idle.get(idleKey(url, proxyHost, proxyPort));
                while (list != null && !list.isEmpty()) {
                    HttpClientConnection c = list.remove(list.size() - 1);
                    if (!c.socket.isClosed() && c.isOpenAtServer()) {
                        c.url = url;
                        return c;
                    }
                    c.closeServer();
                }
            }
        }
        return new HttpClientConnection(url, proxyHost, proxyPort, doingTunnel);
    }

    /** Whether the server still holds the idle connection: one it closed reads its end at once. */
    private boolean isOpenAtServer() {
        try {
            socket.setSoTimeout(1);
            in.read();
            return false;
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The request target: the absolute URL to a proxy, else the path and query. */
    String getRequestURI() {
        if (usingProxy && !tunnel) {
            String s = url.toExternalForm();
            int hash = s.indexOf('#');
            return hash < 0 ? s : s.substring(0, hash);
        }
        String file = url.getFile();
        return file.length() == 0 ? "/" : file;
    }

    boolean isKeepAliveEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("http.keepAlive"));
    }

    OutputStream getOutputStream() {
        return out;
    }

    String getProxyHostUsed() {
        return proxyHost;
    }

    int getProxyPortUsed() {
        return proxyPort;
    }

    /** Writes the header lines and the body; a failure shows in the stream's error flag. */
    void writeRequest(HeaderTable headers, RequestBodyBuffer requestBody) throws IOException {
        headers.print(out);
        if (requestBody != null) {
            requestBody.writeTo(out);
        }
        out.flush();
    }

    /**
     * Reads the status line and the headers of the final response (index 0 of
     * the table holds the status line) and chooses the stream of its body.
     */
    boolean parseResponse(HeaderTable responses, ResourceRequest request, HttpRequest owner) throws IOException {
        socket.setSoTimeout(owner.getReadTimeout());
        int code;
        do {
            responses.reset();
            String status = HeaderTable.readLine(in);
            if (status == null || !status.startsWith("HTTP/")) {
                throw new IOException("no HTTP response from " + url.getHost());
            }
            responses.add(null, status);
            responses.parse(in);
            String[] words = status.split(" ");
            code = words.length > 1 ? Integer.parseInt(words[1]) : -1;
        } while (code >= 100 && code < 200);

        String connection = responses.findValue("Connection");
        if (connection == null) {
            connection = responses.findValue("Proxy-Connection");
        }
        keepAlive = isKeepAliveEnabled() && (responses.getValue(0).startsWith("HTTP/1.1")
                ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection));
        String length = responses.findValue("Content-Length");
        String encoding = responses.findValue("Transfer-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("chunked")) {
            body = new ClosingStream(in, this, true);
        } else if (length != null) {
            body = new FixedLengthStream(in, Long.parseLong(length.trim()), this);
        } else if (code == 204 || code == 304) {
            body = new FixedLengthStream(in, 0, this);
        } else {
            keepAlive = false;
            body = new ClosingStream(in, this, false);
        }
        return true;
    }

    InputStream getInputStream() {
        return body;
    }

    /** The response needs no more reading: keep the connection or close it. */
    void finished() {
        done();
    }

    /** The body was read to its end. */
    void done() {
        if (reuse) {
            return;
        }
        if (keepAlive && !tunnel) {
            synchronized (idle) {
                List<HttpClientConnection> list = idle.get(idleKey());
                if (list == null) {
                    list = new ArrayList<HttpClientConnection>();
                    idle.put(idleKey(), list);
                }
                if (!list.contains(this)) {
                    list.add(this);
                }
            }
        } else {
            closeServer();
        }
    }

    boolean isKeepingAlive() {
        return keepAlive;
    }

    void closeIdleConnection() {
        closeServer();
    }

    void closeServer() {
        synchronized (idle) {
            List<HttpClientConnection> list = idle.get(idleKey());
            if (list != null) {
                list.remove(this);
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
