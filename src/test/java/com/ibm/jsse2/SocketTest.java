/*
 * Tests the provider's sockets against openssl and against themselves, and holds the helpers the
 * other test classes import. stores makes the shared CA, server, client and trust stores, plus the
 * PEM copies openssl needs. context turns a key store and a trust store into one of the provider's
 * SSLContexts. openssl runs through start in Keys.DIR, and connect retries until an openssl server
 * listens. echoServer serves one connection on a daemon thread and puts the session or exception
 * on a queue, which result reads with a 20-second limit.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SocketTest {

    @BeforeAll
    static void stores() throws Exception {
        // Registers the provider so lookups by the name IBMJSSEProvider2 find it.
        IBMJSSEProvider2.install();
        Keys.selfSigned("ca.p12", "ca", "RSA", "CN=Test CA", "bc:c");
        Keys.signed("server.p12", "rsa", "RSA", "CN=localhost", "ca.p12", "ca");
        Keys.signed("client.p12", "client", "RSA", "CN=client", "ca.p12", "ca");
        Keys.trust("trust.p12", "ca.p12", "ca");
        // -nodes stores the key unencrypted, so s_server can load server.pem as both certificate
        // and key.
        openssl("pkcs12", "-in", Keys.path("server.p12"), "-passin", "pass:password", "-nodes", "-out",
                Keys.path("server.pem"));
        // -nokeys keeps only the certificates, for s_client's -CAfile.
        openssl("pkcs12", "-in", Keys.path("ca.p12"), "-passin", "pass:password", "-nokeys", "-out",
                Keys.path("ca.pem"));
    }

    static void openssl(String... args) throws Exception {
        Process p = start(args);
        // Output is drained before waitFor so the child cannot block on a full pipe; only the exit
        // code is checked.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    static Process start(String... args) throws IOException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Running in Keys.DIR lets callers pass bare file names such as server.pem; stderr joins
        // the one stream callers read.
        return new ProcessBuilder(cmd).directory(Keys.DIR).redirectErrorStream(true).start();
    }

    /** openssl's reversing echo server on 127.0.0.1, with TLS 1.0 only. */
    static Process opensslServer(int port, String pem, String cipher, int accepts) throws IOException {
        // -rev answers each line with its characters reversed, and -naccept makes the server exit
        // after that many connections.
        return start("s_server", "-accept", "127.0.0.1:" + port, "-cert", pem, "-key", pem, "-tls1", "-cipher",
                cipher, "-rev", "-naccept", String.valueOf(accepts));
    }

    /** A client socket to 127.0.0.1, once a server listens on the port. */
    static SSLSocket connect(SSLContext context, int port) throws Exception {
        return connect(() -> (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port));
    }

    /** What open gives once a server listens: it is tried again while it fails. */
    static <T> T connect(Callable<T> open) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds in all. Only IOException is retried;
        // other failures pass straight through.
        for (int i = 0; i < 50; i++) {
            try {
                return open.call();
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("no server");
    }

    static SSLContext context(String protocol, String keyStore, String trustStore) throws Exception {
        KeyManagerFactory kmf = null;
        // A null keyStore gives no key managers, so the context has no certificate to present.
        if (keyStore != null) {
            kmf = KeyManagerFactory.getInstance("X509", "IBMJSSEProvider2");
            kmf.init(Keys.load(keyStore), Keys.PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "IBMJSSEProvider2");
        tmf.init(Keys.load(trustStore));
        SSLContext context = SSLContext.getInstance(protocol, "IBMJSSEProvider2");
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    static int freePort() throws IOException {
        // Binding port 0 and closing at once yields a port number to hand openssl, which must be
        // told its port up front.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String line(Socket s) throws IOException {
        // Each call wraps the stream in a fresh reader, so it suits exchanges where the peer sends
        // one line and then waits.
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }

    static void send(Socket s, String text) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((text + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Accepts one connection and answers each line with "echo " and the line; results go to the queue. */
    static BlockingQueue<Object> echoServer(SSLServerSocket server) {
        // Room for four results, though each thread adds only one: the session after the echo, or
        // the exception.
        BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(4);
        Thread t = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                String text = line(s);
                send(s, "echo " + text);
                // The session is taken after the echo, so its handshake is complete by then.
                results.add(s.getSession());
            } catch (Exception e) {
                results.add(e);
            }
        });
        // Daemon, so a thread still waiting in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return results;
    }

    static Object result(BlockingQueue<Object> results) throws InterruptedException {
        // Waits at most 20 seconds; a null means the server thread never reported.
        Object r = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(r, "server gave no result");
        return r;
    }

    @Test
    void clientTalksToOpensslServer() throws Exception {
        int port = freePort();
        // ALL@SECLEVEL=0 lets openssl accept old suites, and the client then narrows the choice to
        // one.
        Process server = opensslServer(port, "server.pem", "ALL@SECLEVEL=0", 1);
        try {
            SSLSocket s = connect(context("TLSv1", null, "trust.p12"), port);
            // two listeners that each take themselves off while they are told
            BlockingQueue<Object> done = new ArrayBlockingQueue<Object>(2);
            for (int i = 0; i < 2; i++) {
                s.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    public void handshakeCompleted(HandshakeCompletedEvent e) {
                        // Each listener removes itself while being called; both must still be
                        // told, so two suite names are polled.
                        s.removeHandshakeCompletedListener(this);
                        done.add(e.getCipherSuite());
                    }
                });
            }
            // The suite is requested under its TLS_ name, but the session reports the SSL_ form of
            // the same name.
            s.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
            send(s, "hello");
            assertEquals("olleh", line(s));
            SSLSession session = s.getSession();
            assertEquals("SSL_RSA_WITH_AES_128_CBC_SHA", session.getCipherSuite());
            assertEquals("TLSv1", session.getProtocol());
            assertEquals("CN=localhost", ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName());
            assertEquals("SSL_RSA_WITH_AES_128_CBC_SHA", done.poll(5, TimeUnit.SECONDS));
            assertEquals("SSL_RSA_WITH_AES_128_CBC_SHA", done.poll(5, TimeUnit.SECONDS));
            s.close();
        } finally {
            server.destroy();
        }
    }

    @Test
    void serverTalksToOpensslClient() throws Exception {
        SSLServerSocket server = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        BlockingQueue<Object> results = echoServer(server);
        // -quiet keeps s_client's output to the data, so the echoed line can be found; ca.pem
        // resolves in Keys.DIR.
        Process client = start("s_client", "-connect", "127.0.0.1:" + server.getLocalPort(), "-tls1", "-cipher",
                "AES256-SHA:@SECLEVEL=0", "-CAfile", "ca.pem", "-quiet");
        client.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
        client.getOutputStream().flush();
        SSLSession session = (SSLSession) result(results);
        assertEquals("SSL_RSA_WITH_AES_256_CBC_SHA", session.getCipherSuite());
        // readAllBytes returns once s_client exits, which follows the echo server closing the
        // connection.
        assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("echo ping"));
        server.close();
    }

    @Test
    void ownClientAndServerSpeakSsl3AndTls1() throws Exception {
        String[][] cases = { { "SSLv3", "SSL_RSA_WITH_RC4_128_MD5" }, { "TLSv1", "SSL_RSA_WITH_AES_256_CBC_SHA" } };
        for (String[] c : cases) {
            // The server enables only the case's protocol while the client context "SSL_TLS"
            // leaves it open, so the server's limit decides the protocol.
            SSLServerSocket server = (SSLServerSocket) context("SSL", "server.p12", "trust.p12")
                    .getServerSocketFactory().createServerSocket(0);
            server.setEnabledProtocols(new String[] { c[0] });
            BlockingQueue<Object> results = echoServer(server);
            // The socket is created unconnected and connected afterwards, which exercises that
            // path.
            SSLSocket s = (SSLSocket) context("SSL_TLS", null, "trust.p12").getSocketFactory().createSocket();
            s.connect(server.getLocalSocketAddress());
            s.setEnabledCipherSuites(new String[] { c[1] });
            send(s, c[1]);
            assertEquals("echo " + c[1], line(s));
            SSLSession session = (SSLSession) result(results);
            assertEquals(c[0], session.getProtocol());
            assertEquals(c[1], s.getSession().getCipherSuite());
            // Both sides must report the same session ID, 32 bytes long.
            assertArrayEquals(session.getId(), s.getSession().getId());
            assertEquals(32, session.getId().length);
            s.close();
            server.close();
        }
    }

    @Test
    void serverAsksForClientCertificates() throws Exception {
        // "need" sends a client certificate while "want" and "need without" send none; only "need
        // without" must fail.
        for (String mode : new String[] { "need", "want", "need without" }) {
            SSLServerSocket server = (SSLServerSocket) context("TLS", "server.p12", "trust.p12")
                    .getServerSocketFactory().createServerSocket(0);
            if (mode.startsWith("need")) {
                server.setNeedClientAuth(true);
            } else {
                server.setWantClientAuth(true);
            }
            BlockingQueue<Object> results = echoServer(server);
            // Only the "need" mode gets a key store; the other two modes connect with no
            // certificate.
            String keys = mode.equals("need") ? "client.p12" : null;
            SSLSocket s = (SSLSocket) context("TLS", keys, "trust.p12").getSocketFactory()
                    .createSocket("127.0.0.1", server.getLocalPort());
            try {
                send(s, mode);
                line(s);
            } catch (IOException e) {
                // the server refuses a client without a certificate
            }
            Object r = result(results);
            if (mode.equals("need")) {
                assertEquals("CN=client", ((SSLSession) r).getPeerPrincipal().getName());
            } else if (mode.equals("want")) {
                // Under "want" the handshake succeeds, but asking for the peer identity throws,
                // since none was sent.
                assertThrows(SSLException.class, () -> ((SSLSession) r).getPeerPrincipal());
            } else {
                // Under "need without" the server's own handshake fails, and its exception is the
                // result.
                assertTrue(r instanceof SSLException, String.valueOf(r));
            }
            s.close();
            server.close();
        }
    }

    @Test
    void layeredOverAPlainSocket() throws Exception {
        SSLServerSocket server = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        BlockingQueue<Object> results = echoServer(server);
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        // The final true makes closing the SSL socket also close plain, which is checked below.
        SSLSocket s = (SSLSocket) context("TLS", null, "trust.p12").getSocketFactory()
                .createSocket(plain, "localhost", server.getLocalPort(), true);
        send(s, "layered");
        assertEquals("echo layered", line(s));
        // The reported port is the server's, reached through the plain socket.
        assertEquals(server.getLocalPort(), s.getPort());
        assertTrue(result(results) instanceof SSLSession);
        s.close();
        assertTrue(plain.isClosed());
        server.close();
    }

    @Test
    void unknownSuitesAndProtocolsAreRefused() throws Exception {
        SSLSocket s = (SSLSocket) context("TLS", null, "trust.p12").getSocketFactory().createSocket();
        // The test expects the refusal message to give the name with SSL_ in place of TLS_.
        assertEquals("SSL_NO_SUCH", assertThrows(IllegalArgumentException.class,
                () -> s.setEnabledCipherSuites(new String[] { "TLS_NO_SUCH" })).getMessage());
        // The test expects TLSv1.2 to be refused, unlike SSLv3 below.
        assertThrows(IllegalArgumentException.class, () -> s.setEnabledProtocols(new String[] { "TLSv1.2" }));
        s.setEnabledProtocols(new String[] { "SSLv3" });
        // Enabling SSLv3 reads back as two names, SSLv3 and SSL.
        assertArrayEquals(new String[] { "SSLv3", "SSL" }, s.getEnabledProtocols());
        assertTrue(java.util.Arrays.asList(s.getSupportedProtocols()).contains("TLSv1"));
    }

    @Test
    void untrustedServerIsRefused() throws Exception {
        // A self-signed server identity that trust.p12 does not hold.
        Keys.selfSigned("stranger.p12", "stranger", "RSA", "CN=stranger");
        SSLServerSocket server = (SSLServerSocket) context("TLS", "stranger.p12", "trust.p12")
                .getServerSocketFactory().createServerSocket(0);
        BlockingQueue<Object> results = echoServer(server);
        SSLSocket s = (SSLSocket) context("TLS", null, "trust.p12").getSocketFactory()
                .createSocket("127.0.0.1", server.getLocalPort());
        // The client refuses during its handshake, and the server thread must report an
        // SSLException of its own.
        assertThrows(SSLException.class, s::startHandshake);
        assertTrue(result(results) instanceof SSLException);
        server.close();
    }
}
