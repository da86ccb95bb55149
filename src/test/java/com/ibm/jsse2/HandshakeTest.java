/*
 * Runs handshakes between the provider's own sockets, and between them and the openssl command,
 * across key exchange types, client certificates, session resumption, renegotiation and an
 * old-format hello. stores builds on SocketTest.stores, so the shared CA, server and trust stores
 * exist before the DSA and client stores here are added. Most tests go through talk or
 * SocketTest.echoServer. There a server thread accepts one connection, echoes one line and hands
 * its session or exception to a queue, which the test reads with result once its own side is done.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.SocketTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandshakeTest {

    @BeforeAll
    static void stores() throws Exception {
        // Must run first: ca.p12, trust.p12 and server.pem come from it, and the signed client
        // store below needs ca.p12.
        SocketTest.stores();
        Keys.selfSigned("dsa.p12", "dsa", "DSA", "CN=dsa");
        // SocketTest.stores has already made this store, so Keys.has turns the call into a no-op.
        Keys.signed("client.p12", "client", "RSA", "CN=client", "ca.p12", "ca");
        Keys.selfSigned("dsaclient.p12", "dsaclient", "DSA", "CN=dsaclient");
        Keys.selfSigned("stranger.p12", "stranger", "RSA", "CN=stranger");
        // The three calls add separate aliases to one store: keytool creates dsatrust.p12 on the
        // first import, and each later call only adds its alias. The store ends up trusting the
        // DSA server, the shared CA and the DSA client.
        Keys.trust("dsatrust.p12", "dsa.p12", "dsa");
        Keys.trust("dsatrust.p12", "ca.p12", "ca");
        Keys.trust("dsatrust.p12", "dsaclient.p12", "dsaclient");
        // -nodes writes the private key unencrypted beside the certificate, so s_server can read
        // dsa.pem as both -cert and -key without a pass phrase.
        openssl("pkcs12", "-in", Keys.path("dsa.p12"), "-passin", "pass:password", "-nodes", "-out", Keys.path("dsa.pem"));
    }

    /** Our client against our server: the suite and protocol they agree on. */
    static SSLSession talk(SSLContext server, SSLContext client, String protocol, String suite, String clientAuth)
            throws Exception {
        // Only the server limits the protocol and only the client limits the suite, so the
        // handshake can settle on just this pair.
        SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
        ss.setEnabledProtocols(new String[] { protocol });
        // Any other clientAuth value, null included, leaves client authentication off.
        if ("need".equals(clientAuth)) {
            ss.setNeedClientAuth(true);
        }
        BlockingQueue<Object> results = echoServer(ss);
        IOException failed = null;
        try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
            s.setEnabledCipherSuites(new String[] { suite });
            // The suite name doubles as the line sent, so the expected echo is "echo " plus the
            // suite.
            send(s, suite);
            assertEquals("echo " + suite, line(s));
        } catch (IOException e) {
            // A client failure is held rather than thrown, so the server's outcome is still
            // collected. When both sides fail, the server's exception is the one thrown.
            failed = e;
        } finally {
            // Closing here, not only on success, frees the port even when the client fails.
            ss.close();
        }
        Object r = result(results);
        if (r instanceof Exception) {
            throw (Exception) r;
        }
        if (failed != null) {
            throw failed;
        }
        // The returned session is the server's view, so callers check what the server agreed to.
        return (SSLSession) r;
    }

    @Test
    void everyKeyExchangeBetweenOwnClientAndServer() throws Exception {
        // Server contexts carry a key store; the client contexts pass null and so present no
        // certificate. The DSA client trusts dsatrust.p12, which holds the self-signed DSA server
        // certificate.
        SSLContext rsa = context("SSL", "server.p12", "trust.p12");
        SSLContext dsa = context("SSL", "dsa.p12", "trust.p12");
        SSLContext rsaClient = context("SSL", null, "trust.p12");
        SSLContext dsaClient = context("SSL", null, "dsatrust.p12");
        for (String protocol : new String[] { "SSLv3", "TLSv1" }) {
            for (String suite : new String[] { "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                    "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" }) {
                SSLSession session = talk(rsa, rsaClient, protocol, suite, null);
                assertEquals(suite, session.getCipherSuite());
                assertEquals(protocol, session.getProtocol());
            }
            // DSS suites need a DSA server key, so they pair the DSA server with the client that
            // trusts it.
            for (String suite : new String[] { "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" }) {
                assertEquals(suite, talk(dsa, dsaClient, protocol, suite, null).getCipherSuite());
            }
        }
    }

    @Test
    void diffieHellmanSuitesWithOpenssl() throws Exception {
        // Each row holds the openssl PEM file, openssl's suite name, the name the provider reports
        // for that suite, and the trust store that accepts that server.
        String[][] cases = { { "server.pem", "DHE-RSA-AES128-SHA", "SSL_DHE_RSA_WITH_AES_128_CBC_SHA", "trust.p12" },
                { "dsa.pem", "DHE-DSS-AES128-SHA", "SSL_DHE_DSS_WITH_AES_128_CBC_SHA", "dsatrust.p12" } };
        for (String[] c : cases) {
            int port = freePort();
            // @SECLEVEL=0 lets openssl offer these older suites; the last argument makes it exit
            // after one connection.
            Process server = opensslServer(port, c[0], c[1] + ":@SECLEVEL=0", 1);
            try {
                SSLSocket s = connect(context("TLS", null, c[3]), port);
                send(s, "abc");
                // s_server's -rev answers each line reversed, so "abc" comes back as "cba".
                assertEquals("cba", line(s));
                assertEquals(c[2], s.getSession().getCipherSuite());
                s.close();
            } finally {
                server.destroy();
            }
        }

        // Second half: openssl acts as an anonymous client against the provider's server. The
        // server still holds an RSA key, but the client's cipher list drives it to an anonymous
        // suite.
        SSLServerSocket anon = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        BlockingQueue<Object> results = echoServer(anon);
        Process client = start("s_client", "-connect", "127.0.0.1:" + anon.getLocalPort(), "-tls1", "-cipher",
                "ADH-AES128-SHA:@SECLEVEL=0", "-quiet");
        // The line is written before the result is awaited, because the echo thread blocks until
        // it has read one line.
        client.getOutputStream().write("anon\n".getBytes(StandardCharsets.US_ASCII));
        client.getOutputStream().flush();
        // The server-side session shows the agreed suite; openssl's output is read afterwards,
        // once the server has closed and s_client has exited.
        assertEquals("SSL_DH_anon_WITH_AES_128_CBC_SHA", ((SSLSession) result(results)).getCipherSuite());
        assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("echo anon"));
        anon.close();
    }

    @Test
    void clientRefusesAnonymousServersUnderItsTrustManager() throws Exception {
        // The echo thread only gives the handshake a peer; its result is never read.
        SSLServerSocket ss = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        echoServer(ss);
        try (SSLSocket s = (SSLSocket) context("TLS", null, "trust.p12").getSocketFactory().createSocket("127.0.0.1",
                ss.getLocalPort())) {
            // With only an anonymous suite enabled, the client cannot authenticate the server
            // through trust.p12.
            s.setEnabledCipherSuites(new String[] { "SSL_DH_anon_WITH_AES_128_CBC_SHA" });
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, s::startHandshake);
            // The test expects the exception message to be exactly the refused suite's name.
            assertEquals("SSL_DH_anon_WITH_AES_128_CBC_SHA", e.getMessage());
        } finally {
            ss.close();
        }
    }

    @Test
    void clientCertificatesOfBothKeyTypes() throws Exception {
        // dsatrust.p12 holds the shared CA, which issued the RSA client certificate, and the
        // self-signed DSA client certificate, so both clients should pass.
        SSLContext server = context("SSL", "server.p12", "dsatrust.p12");
        for (String protocol : new String[] { "SSLv3", "TLSv1" }) {
            for (String keys : new String[] { "client.p12", "dsaclient.p12" }) {
                SSLSession session = talk(server, context("SSL", keys, "trust.p12"), protocol,
                        "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "need");
                // Both subjects, CN=client and CN=dsaclient, contain "client".
                assertTrue(session.getPeerPrincipal().getName().contains("client"));
            }
        }
        // stranger.p12 is self-signed and in no trust store here. talk throws either the server's
        // exception or the client's I/O failure, and either one must be an SSLException.
        assertThrows(SSLException.class, () -> talk(server, context("SSL", "stranger.p12", "trust.p12"), "TLSv1",
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "need"));
    }

    @Test
    void sessionsAreResumed() throws Exception {
        SSLContext client = context("TLS", null, "trust.p12");
        int port = freePort();
        Process server = opensslServer(port, "server.pem", "AES128-SHA:@SECLEVEL=0", 2);
        byte[][] ids = new byte[2][];
        try {
            // Both connections share one client context, whose session cache lets the second
            // handshake resume the first session.
            for (int i = 0; i < 2; i++) {
                SSLSocket s = connect(client, port);
                send(s, "ab");
                assertEquals("ba", line(s));
                ids[i] = s.getSession().getId();
                s.close();
            }
        } finally {
            server.destroy();
        }
        assertArrayEquals(ids[0], ids[1]);
        // Only one session was ever made, so the cache holds a single ID.
        assertEquals(1, Collections.list(client.getClientSessionContext().getIds()).size());

        SSLContext serverContext = context("TLS", "server.p12", "trust.p12");
        SSLServerSocket ss = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0);
        // Accepts until the server socket closes; the handshake alone is enough, since s_client
        // only reports on the session.
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    ((SSLSocket) s).startHandshake();
                } catch (IOException e) {
                    // openssl closes after each handshake
                }
            }
        });
        t.setDaemon(true);
        t.start();
        Process reconnect = start("s_client", "-connect", "127.0.0.1:" + ss.getLocalPort(), "-tls1", "-cipher",
                "AES128-SHA:@SECLEVEL=0", "-reconnect", "-no_ign_eof");
        // With -no_ign_eof, closing stdin lets s_client finish once its connections are done, so
        // readAllBytes returns.
        reconnect.getOutputStream().close();
        String out = new String(reconnect.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        // s_client prints "Reused" for a resumed session; its whole output serves as the failure
        // message.
        assertTrue(out.contains("Reused"), out);
        ss.close();
    }

    @Test
    void sessionCacheEvictsExpiredSessionsAndKeepsTheNewestPerHost() throws Exception {
        // Sessions are built directly, with no handshake, for host "h" and port 1.
        SessionCache cache = new SessionCache();
        SessionImpl old = new SessionImpl(ProtocolVersion.TLS_1_0, CipherSuite.NULL_SUITE, new SecureRandom(), "h", 1);
        cache.addSession(old);
        SessionImpl newer = new SessionImpl(ProtocolVersion.TLS_1_0, CipherSuite.NULL_SUITE, new SecureRandom(), "h", 1);
        cache.addSession(newer);
        // The older session is invalidated after both are cached, so a host lookup must skip it
        // and return the newer one.
        old.invalidate();
        assertSame(newer, cache.findSessionByHost("h", 1));

        // With room for two and a one-second timeout, the 1100 ms sleep ages both "h" sessions
        // past the limit before "i" and "j" arrive.
        cache.setSessionCacheSize(2);
        cache.setSessionTimeout(1);
        Thread.sleep(1100);
        cache.addSession(new SessionImpl(ProtocolVersion.TLS_1_0, CipherSuite.NULL_SUITE, new SecureRandom(), "i", 1));
        cache.addSession(new SessionImpl(ProtocolVersion.TLS_1_0, CipherSuite.NULL_SUITE, new SecureRandom(), "j", 1));
        cache.setSessionTimeout(0);
        // The test expects just the two fresh sessions to remain.
        assertEquals(2, Collections.list(cache.getIds()).size());
    }

    @Test
    void renegotiationFromEitherSide() throws Exception {
        SSLContext server = context("TLS", "server.p12", "trust.p12");
        SSLContext client = context("TLS", null, "trust.p12");
        // The first pass renegotiates from the client, the second from the server.
        for (boolean serverStarts : new boolean[] { false, true }) {
            SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
            // Reads two lines and echoes each; in the server-led pass it starts a new handshake
            // after the first line and before echoing it.
            Thread t = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (int i = 0; i < 2; i++) {
                        String text = r.readLine();
                        if (serverStarts && i == 0) {
                            s.startHandshake();
                        }
                        send(s, "echo " + text);
                    }
                    // Waits for end of stream, so the server keeps its side open until the client
                    // closes.
                    r.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            t.start();
            BlockingQueue<Object> done = new java.util.concurrent.LinkedBlockingQueue<Object>();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
                // One event per completed handshake, so each pass must yield two: the first
                // handshake and the renegotiation.
                s.addHandshakeCompletedListener(e -> done.add(e.getCipherSuite()));
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                send(s, "one");
                assertEquals("echo one", r.readLine());
                if (!serverStarts) {
                    // Client-led renegotiation falls between the two exchanges, so the second line
                    // travels after the new handshake.
                    s.startHandshake();
                }
                send(s, "two");
                assertEquals("echo two", r.readLine());
            }
            t.join(10000);
            ss.close();
            assertNotNull(done.poll(5, java.util.concurrent.TimeUnit.SECONDS));
            assertNotNull(done.poll(5, java.util.concurrent.TimeUnit.SECONDS), "second handshake");
        }
    }

    @Test
    void serverAnswersAnSsl2FormatHello() throws Exception {
        SSLServerSocket ss = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        BlockingQueue<Object> results = echoServer(ss);
        // A plain socket lets the test write the handshake bytes by hand.
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            // The fixed prefix plus the 16 bytes counting 0 to 15 make a body of 15 + 16 = 31
            // bytes.
            hello.write(new byte[] { 1, 3, 1, 0, 6, 0, 0, 0, 16, 0, 0, 0x2f, 0x07, 0, (byte) 0xc0 });
            for (int i = 0; i < 16; i++) {
                hello.write(i);
            }
            OutputStream out = s.getOutputStream();
            // The byte 0x80 and then the body length, 31, go out before the body.
            out.write(new byte[] { (byte) 0x80, (byte) hello.size() });
            hello.writeTo(out);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[9];
            // Nine bytes of the server's reply are read; the test checks the first three and the
            // one at index 5.
            in.readFully(header);
            assertArrayEquals(new byte[] { 22, 3, 1 }, java.util.Arrays.copyOf(header, 3));
            assertEquals(2, header[5]);
        }
        ss.close();
        // Waits until the echo thread has reported, whatever it reports.
        result(results);
    }
}
