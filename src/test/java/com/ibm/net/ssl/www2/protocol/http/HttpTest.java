/*
 * Runs the package's HttpRequest connection class against a loopback com.sun.net.httpserver server
 * and a hand-written socket proxy. The server has handlers for echoing, chunked replies,
 * redirects, Basic and Digest challenges, and a 305 answer. start brings up both servers once and
 * installs PROMPT as the JVM-wide default Authenticator. reset clears the shared log, the prompt
 * counter and the password before each test. Handlers append to log under the list's own lock, so
 * tests can check which client port, or which path and nonce count, reached the server. They also
 * check how many times an Authenticator was asked.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.www2.protocol.https.CredentialCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpTest {

    static {
        // Set in the static initializer so it is in place before start opens the first connection;
        // the digest handler answers each accepted request with an rspauth value.
        System.setProperty("http.auth.digest.validateServer", "true");
    }

    static HttpServer server;

    static String base;

    /**
     * Written by server handler threads and read by tests, so every access synchronizes on the
     * list itself; echo adds "clientPort URI" and digest adds "path nc".
     */
    static final List<String> log = new ArrayList<String>();

    /**
     * Counts calls to getPasswordAuthentication, whether from PROMPT or from the proxy test's
     * Authenticator; reset sets it back to zero.
     */
    static final AtomicInteger prompts = new AtomicInteger();

    /**
     * A null value makes PROMPT return null, so the client gets no credentials from it.
     */
    static volatile String password = "pass";

    /** Gives user and the password; a wrong password only once. */
    static final java.net.Authenticator PROMPT = new java.net.Authenticator() {
        // basicCredentialsAreAskedForOnceThenSentFirst depends on this: after the prompt that
        // hands out "wrong", the next prompt returns null, which ends the client's retries.
        protected PasswordAuthentication getPasswordAuthentication() {
            prompts.incrementAndGet();
            String pw = password;
            if ("wrong".equals(pw)) {
                password = null;
            }
            return pw == null ? null : new PasswordAuthentication("user", pw.toCharArray());
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", HttpTest::echo);
        // A response length of 0 makes HttpServer send a chunked body, so the three writes reach
        // the client as chunks that it must read through to the last one.
        server.createContext("/chunked", ex -> {
            ex.sendResponseHeaders(200, 0);
            for (int i = 0; i < 3; i++) {
                ex.getResponseBody().write(("part" + i + ";").getBytes());
            }
            ex.close();
        });
        server.createContext("/moved", ex -> {
            // For /moved/307?to=/echo the Location is /echo and the status is 307; any other path
            // under /moved gets 302. The -1 length sends no body.
            ex.getResponseHeaders().add("Location", ex.getRequestURI().getQuery().replace("to=", ""));
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("307") ? 307 : 302, -1);
            ex.close();
        });
        // Contexts match by path prefix, so this handler also serves /basic2, /basic3 and /basic4.
        server.createContext("/basic", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String good = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
            if (!good.equals(auth)) {
                // The first path segment becomes the realm: /basic/a and /basic/b share realm
                // basic, while /basic2/a gets basic2. Only basic4 offers Negotiate ahead of Basic.
                String realm = ex.getRequestURI().getPath().split("/")[1];
                ex.getResponseHeaders().add("WWW-Authenticate", (realm.equals("basic4") ? "Negotiate, " : "") + "Basic realm=\"" + realm + "\"");
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            echo(ex);
        });
        server.createContext("/digest/", HttpTest::digest);
        server.createContext("/other/", HttpTest::digest);
        // proxy is read only when a request arrives, which is after startProxy has set it. The
        // client is expected to repeat the request through this proxy.
        server.createContext("/useproxy", ex -> {
            ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + proxy.getLocalPort() + "/");
            ex.sendResponseHeaders(305, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A JVM-wide setting; tests that install another Authenticator put PROMPT back in a
        // finally block.
        java.net.Authenticator.setDefault(PROMPT);
        startProxy();
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop(0);
        // Closing the socket makes the pending accept throw, which ends the proxy's accept loop.
        proxy.close();
    }

    @BeforeEach
    void reset() {
        // Locked because handler threads from an earlier test may still be appending.
        synchronized (log) {
            log.clear();
        }
        prompts.set(0);
        password = "pass";
    }

    /** Answers with the method, the request's headers of interest and its body. */
    static void echo(HttpExchange ex) throws IOException {
        // Builds, for example, "POST Content-Type=application/x-www-form-urlencoded body=data":
        // the method, each listed header that is present, then the body.
        StringBuilder b = new StringBuilder(ex.getRequestMethod());
        for (String h : new String[] { "X-Test", "Cache-Control", "If-Modified-Since", "Content-Type" }) {
            if (ex.getRequestHeaders().getFirst(h) != null) {
                b.append(' ').append(h).append('=').append(ex.getRequestHeaders().getFirst(h));
            }
        }
        b.append(" body=").append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
        synchronized (log) {
            // The remote port identifies the client's socket, so two requests sent on one
            // kept-alive connection log the same port.
            log.add(ex.getRemoteAddress().getPort() + " " + ex.getRequestURI());
        }
        byte[] out = b.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().add("X-Reply", "yes");
        // HEAD gets -1, so the reply carries headers but no body; the empty write keeps the code
        // path the same.
        ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : out.length);
        ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : out);
        ex.close();
    }

    static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    /**
     * getInputStream throws for error statuses; a 404, for example, gives FileNotFoundException.
     */
    static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void requestsThroughTheHandler() throws Exception {
        HttpURLConnection c = open("/echo");
        assertTrue(c instanceof HttpRequest);
        c.setRequestProperty("X-Test", "one");
        c.setRequestProperty("Authorization", "Basic xyz");
        // The echo reply is expected to show Cache-Control=no-cache from this call. The nonzero
        // time on the next line is expected to become an If-Modified-Since header that ends in
        // GMT.
        c.setUseCaches(false);
        c.setIfModifiedSince(0x5000000000L);
        assertEquals("one", c.getRequestProperty("X-Test"));
        // The test expects a caller-set Authorization header to be hidden from getRequestProperty,
        // while X-Test is still reported.
        assertNull(c.getRequestProperty("Authorization"));
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        assertEquals("yes", c.getHeaderField("X-Reply"));
        String reply = body(c);
        assertTrue(reply.startsWith("GET X-Test=one Cache-Control=no-cache If-Modified-Since="), reply);
        assertTrue(reply.endsWith("GMT body="), reply);

        c = open("/echo");
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
        assertEquals("", body(c));

        for (String method : new String[] { "POST", "PUT" }) {
            c = open("/echo");
            c.setDoOutput(true);
            c.setRequestMethod(method);
            c.getOutputStream().write("data".getBytes());
            // Only POST is expected to gain a default form-urlencoded Content-Type; PUT is sent
            // with no Content-Type.
            assertEquals(method.equals("POST") ? "POST Content-Type=application/x-www-form-urlencoded body=data"
                    : "PUT body=data", body(c));
        }

        HttpURLConnection missing = open("/nothing");
        assertEquals(404, missing.getResponseCode());
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        // Even when getInputStream throws, the 404 body must still be readable through the error
        // stream.
        assertNotNull(missing.getErrorStream());

        // A newline in a header value must be rejected when the property is set, before any
        // connection is made.
        assertThrows(IllegalArgumentException.class, () -> open("/echo").setRequestProperty("X-Test", "a\nb"));
    }

    @Test
    void redirectsAreFollowed() throws Exception {
        // The POST that is redirected with 302 is expected to be re-sent as a GET with no body,
        // while the 307 case keeps both the method and the body.
        HttpURLConnection c = open("/moved/302?to=/echo");
        c.setDoOutput(true);
        c.getOutputStream().write("x".getBytes());
        assertEquals("GET body=", body(c));

        c = open("/moved/307?to=/echo");
        c.setDoOutput(true);
        c.getOutputStream().write("y".getBytes());
        assertEquals("POST Content-Type=application/x-www-form-urlencoded body=y", body(c));

        // followRedirects returns the stream of the final target. A redirect to another host and
        // port (localhost:1) must throw SecurityException.
        InputStream in = HttpRequest.followRedirects(new URL(base + "/moved/302?to=/echo").openConnection());
        assertEquals("GET body=", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        assertThrows(SecurityException.class,
                () -> HttpRequest.followRedirects(new URL(base + "/moved/302?to=http://localhost:1/").openConnection()));
    }

    @Test
    void connectionsAreKeptAliveAndChunkedBodiesReadWhole() throws Exception {
        // The chunked handler does not log, so log holds only the two echo requests; matching
        // client ports show that they shared one connection.
        assertEquals("part0;part1;part2;", body(open("/chunked")));
        body(open("/echo"));
        body(open("/echo"));
        synchronized (log) {
            assertEquals(2, log.size());
            assertEquals(log.get(0).split(" ")[0], log.get(1).split(" ")[0]);
        }

        // a server that closes each connection after its answer, as after a keep-alive timeout
        try (ServerSocket closing = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The thread adds each number after its socket closes, so take() waits until the first
            // connection is gone. The client's second request must then notice this and reconnect.
            BlockingQueue<Integer> closed = new ArrayBlockingQueue<Integer>(2);
            Thread t = new Thread(() -> {
                for (int i = 1; i <= 2; i++) {
                    try (Socket s = closing.accept()) {
                        // Reads the request line and the headers before replying, so the client's
                        // request is fully consumed before the socket closes.
                        com.ibm.net.ssl.www2.protocol.https.HeaderTable.readLine(s.getInputStream());
                        new com.ibm.net.ssl.www2.protocol.https.HeaderTable().parse(s.getInputStream());
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n" + i).getBytes());
                    } catch (IOException e) {
                        return;
                    }
                    closed.add(i);
                }
            });
            t.setDaemon(true);
            t.start();
            URL url = new URL("http://127.0.0.1:" + closing.getLocalPort() + "/");
            assertEquals("1", body((HttpURLConnection) url.openConnection()));
            closed.take();
            assertEquals("2", body((HttpURLConnection) url.openConnection()));
        }
    }

    @Test
    void basicCredentialsAreAskedForOnceThenSentFirst() throws Exception {
        // After one prompt for realm basic, the request to /basic/b is expected to carry the
        // credentials up front, so prompts stays at 1.
        assertEquals("GET body=", body(open("/basic/a")));
        assertEquals("GET body=", body(open("/basic/b")));
        assertEquals(1, prompts.get());

        password = "wrong";
        HttpURLConnection c = open("/basic2/a");
        assertEquals(401, c.getResponseCode());
        assertThrows(IOException.class, c::getInputStream);
        // Counting the first prompt, 3 means one prompt returned "wrong" and one returned null,
        // after which the 401 stands.
        assertEquals(3, prompts.get());
    }

    @Test
    void callbackGivesCredentialsWhenNoAuthenticatorDoes() throws Exception {
        // PROMPT is still asked once and declines; the callback then supplies base64 of user:pass
        // for the Basic scheme.
        password = null;
        HttpRequest.setSslCallback(new CredentialCallback() {
            public boolean supportsScheme(String scheme) {
                return scheme.equalsIgnoreCase("Basic");
            }

            public String getCredentials(URL url, String scheme, String realm) {
                return Base64.getEncoder().encodeToString("user:pass".getBytes());
            }
        });
        try {
            assertEquals("GET body=", body(open("/basic3/cb")));
            assertEquals(1, prompts.get());
        } finally {
            // The callback is static, so it is removed to keep it out of later tests.
            HttpRequest.setSslCallback(null);
        }
    }

    @Test
    void negotiateFallsBackToBasicWithoutKerberos() throws Exception {
        // Runs only when Negotiate is disabled. /basic4 offers Negotiate first, and the client
        // must fall back to Basic with one prompt.
        org.junit.jupiter.api.Assumptions.assumeFalse(NegotiateAuthentication.isEnabled());
        assertEquals("GET body=", body(open("/basic4/x")));
        assertEquals(1, prompts.get());
    }

    /**
     * Maps each nonce this handler has issued to the number of requests that have used it; guarded
     * by its own lock.
     */
    static final Map<String, Integer> nonces = new HashMap<String, Integer>();

    /**
     * Returns lowercase hex of the MD5 of the ISO-8859-1 bytes, two digits per byte.
     */
    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /**
     * Digest (RFC 2617): asks with qop under /digest/, without it under
     * /other/; a nonce is good for two requests, then stale.
     */
    static void digest(HttpExchange ex) throws IOException {
        boolean qop = ex.getRequestURI().getPath().startsWith("/digest/");
        Map<String, String> p = new HashMap<String, String>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            // Collects key=value pairs; group 3 is the text inside quotes, and otherwise group 2
            // is the bare token. For example, uri="/digest/a" gives /digest/a and nc=00000001
            // gives 00000001.
            Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^, ]*)").matcher(auth);
            while (m.find()) {
                p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            }
        }
        try {
            String ha1 = md5("user:digest realm:pass");
            String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
            // With qop the expected value is MD5(HA1:nonce:nc:cnonce:auth:HA2); without it,
            // MD5(HA1:nonce:HA2).
            String expected = qop
                    ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                    : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
            Integer uses;
            // Only known nonces are counted; an unknown nonce leaves uses null, which forces a
            // fresh challenge below.
            synchronized (nonces) {
                uses = nonces.get(p.get("nonce"));
                if (uses != null) {
                    nonces.put(p.get("nonce"), uses + 1);
                }
            }
            // Without qop, a request that sends an nc is refused.
            boolean good = auth != null && expected.equals(p.get("response")) && (qop || p.get("nc") == null);
            // uses is read before it is raised, so a nonce passes at 0 and 1 and fails at 2, which
            // means two good requests per nonce. A right response on a worn-out nonce gets
            // stale=TRUE, so the client can retry with the new nonce without asking for the
            // password again.
            if (!good || uses == null || uses >= 2) {
                String nonce = "n" + System.nanoTime();
                synchronized (nonces) {
                    nonces.put(nonce, 0);
                }
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"digest realm\", nonce=\"" + nonce
                        + "\", opaque=\"op\"" + (qop ? ", qop=\"auth,auth-int\", domain=\"/digest/ /other/\"" : "")
                        + (good ? ", stale=TRUE" : ""));
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            // rspauth uses A2 with an empty method, ":" plus the uri, instead of the request
            // method.
            String rspauth = qop
                    ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:"
                            + md5(":" + p.get("uri")))
                    : md5(ha1 + ":" + p.get("nonce") + ":" + md5(":" + p.get("uri")));
            ex.getResponseHeaders().add("Authentication-Info", "rspauth=\"" + rspauth + "\"");
            synchronized (log) {
                // Without qop the logged nc is "null".
                log.add(ex.getRequestURI().getPath() + " " + p.get("nc"));
            }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        } catch (Exception e) {
            // MessageDigest's checked exceptions are wrapped, because the handler may throw only
            // IOException.
            throw new IOException(e);
        }
    }

    @Test
    void digestWithAndWithoutQopStaleNoncesAndDomains() throws Exception {
        // Expected trace: /digest/a gets a challenge and then passes with nc 00000001; /digest/b
        // reuses that nonce; /digest/c finds it worn out, gets a stale challenge and retries. That
        // gives one prompt and three log entries.
        assertEquals("ok", body(open("/digest/a")));
        assertEquals("ok", body(open("/digest/b")));
        assertEquals("ok", body(open("/digest/c")));
        assertEquals(1, prompts.get());
        synchronized (log) {
            assertEquals("/digest/a 00000001", log.get(0));
            assertEquals(3, log.size());
        }
        // /other/ has no qop, but the earlier domain covers it, so no new prompt is expected; its
        // entry is log index 3.
        assertEquals("ok", body(open("/other/x")));
        assertEquals(1, prompts.get());
        synchronized (log) {
            assertTrue(log.get(3).startsWith("/other/x"), log.toString());
        }
    }

    static ServerSocket proxy;

    /**
     * A proxy on the loopback that asks for Basic credentials (proxyuser:pp),
     * answers plain requests itself with the request line, and tunnels CONNECT.
     */
    static void startProxy() throws IOException {
        // Bound to loopback only, with a backlog of 50.
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket s = proxy.accept();
                    // Each client gets its own thread, so a long-lived CONNECT tunnel does not
                    // block other connections.
                    new Thread(() -> serveProxy(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void serveProxy(Socket s) {
        try (Socket client = s) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // Serves several requests on one connection until readLine returns null at end of
            // stream.
            while (true) {
                String line = com.ibm.net.ssl.www2.protocol.https.HeaderTable.readLine(in);
                if (line == null) {
                    return;
                }
                com.ibm.net.ssl.www2.protocol.https.HeaderTable request = new com.ibm.net.ssl.www2.protocol.https.HeaderTable();
                request.parse(in);
                String auth = request.findValue("Proxy-Authorization");
                // Every request must carry proxyuser:pp. A 407 has Content-Length 0 and keeps the
                // socket open, so the client can retry on the same connection.
                if (!("Basic " + Base64.getEncoder().encodeToString("proxyuser:pp".getBytes())).equals(auth)) {
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes());
                    out.flush();
                    continue;
                }
                if (line.startsWith("CONNECT ")) {
                    String[] target = line.split(" ")[1].split(":");
                    Socket up = new Socket(target[0], Integer.parseInt(target[1]));
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    out.flush();
                    // pump copies client bytes upstream on its own thread while this thread copies
                    // upstream bytes back. The handler returns once the upstream side ends.
                    Thread pump = new Thread(() -> {
                        try {
                            in.transferTo(up.getOutputStream());
                        } catch (IOException e) {
                            // closed
                        }
                    });
                    pump.start();
                    up.getInputStream().transferTo(out);
                    up.close();
                    return;
                }
                byte[] body = ("proxied " + line).getBytes();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    @Test
    void requestsThroughAProxyWithItsCredentials() throws Exception {
        java.net.Authenticator.setDefault(new java.net.Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                prompts.incrementAndGet();
                // Gives proxy credentials only when the request comes from the proxy's host and
                // port; any other request gets user:pass.
                return getRequestingHost().equals("127.0.0.1") && getRequestingPort() == proxy.getLocalPort()
                        ? new PasswordAuthentication("proxyuser", "pp".toCharArray())
                        : new PasswordAuthentication("user", "pass".toCharArray());
            }
        });
        try {
            // origin.test is never looked up; the request goes to the proxy with the absolute URI
            // in its request line.
            HttpRequest c = new HttpRequest(new URL("http://origin.test/page"), "127.0.0.1", proxy.getLocalPort());
            assertEquals(200, c.getResponseCode());
            assertTrue(c.usingProxy());
            assertEquals("proxied GET http://origin.test/page HTTP/1.1", body(c));

            // The 305 makes the client repeat the GET through the proxy, which answers it itself.
            assertEquals("proxied GET " + base + "/useproxy HTTP/1.1", body(open("/useproxy")));

            HttpRequest tunnel = new HttpRequest(new URL(base + "/echo"), "127.0.0.1", proxy.getLocalPort());
            tunnel.connect();
            // Sends CONNECT through the proxy after connect(); the echo GET then travels through
            // the tunnel to the real server.
            tunnel.establishTunnel();
            assertEquals("GET body=", body(tunnel));
            // One prompt across all three connections means the proxy credentials from the first
            // 407 were reused.
            assertEquals(1, prompts.get());
        } finally {
            java.net.Authenticator.setDefault(PROMPT);
        }
    }
}
