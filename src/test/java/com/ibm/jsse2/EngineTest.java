/*
 * Drives the SSLEngine implementation against a second engine in memory, against the provider's
 * server socket over a socket channel, and against OpenSSL server and client processes. SocketTest
 * supplies key stores, contexts, free ports, processes and an echo server. handshake and
 * overChannel are the two loops that pump wrap, unwrap and delegated tasks until each side is
 * done, with the network buffers kept in write mode between steps.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.SocketTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EngineTest {

    @BeforeAll
    static void stores() throws Exception {
        SocketTest.stores();
        // Adds a client key pair signed by the test CA to the socket tests' stores, for the
        // client-auth cases.
        Keys.signed("client.p12", "client", "RSA", "CN=client", "ca.p12", "ca");
    }

    /**
     * Reads bytes 0 to position without flipping, so callers can keep appending to the buffer.
     */
    static String text(ByteBuffer b) {
        return new String(b.array(), 0, b.position(), StandardCharsets.US_ASCII);
    }

    static void runTasks(SSLEngine e) {
        Runnable task;
        // Runs delegated work on this thread until none is left, which moves the engine out of
        // NEED_TASK.
        while ((task = e.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** One engine against another in memory: wraps and unwraps until both handshakes finish. */
    static void handshake(SSLEngine client, SSLEngine server, ByteBuffer toServer, ByteBuffer toClient)
            throws Exception {
        ByteBuffer empty = ByteBuffer.allocate(0);
        ByteBuffer sink = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
        // Each of at most 50 rounds gives the client, then the server, one step; it ends when
        // neither is handshaking nor has unread input.
        for (int i = 0; i < 50; i++) {
            boolean busy = false;
            for (SSLEngine e : new SSLEngine[] { client, server }) {
                ByteBuffer out = e == client ? toServer : toClient;
                ByteBuffer in = e == client ? toClient : toServer;
                HandshakeStatus hs = e.getHandshakeStatus();
                if (hs == HandshakeStatus.NEED_TASK) {
                    // a wrap before the tasks have run waits for them
                    assertEquals(HandshakeStatus.NEED_TASK, e.wrap(empty, out).getHandshakeStatus());
                    runTasks(e);
                } else if (hs == HandshakeStatus.NEED_WRAP) {
                    e.wrap(empty, out);
                } else if (in.position() > 0) {
                    // Flip to read what the peer wrote, then compact to keep any partial record at
                    // the front for the next round.
                    in.flip();
                    e.unwrap(in, sink);
                    in.compact();
                }
                // busy uses the status read before this step, so the round that finishes a
                // handshake still counts and one quiet round confirms the end.
                busy |= hs != HandshakeStatus.NOT_HANDSHAKING || in.position() > 0;
            }
            if (!busy) {
                return;
            }
        }
        fail("handshake did not finish");
    }

    static SSLEngine[] pair(String suite, boolean clientAuth) throws Exception {
        SSLEngine client = context("TLS", clientAuth ? "client.p12" : null, "trust.p12").createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        // Only the client restricts suites, so the negotiated suite must be the one under test.
        client.setEnabledCipherSuites(new String[] { suite });
        SSLEngine server = context("TLS", "server.p12", "trust.p12").createSSLEngine();
        server.setUseClientMode(false);
        server.setNeedClientAuth(clientAuth);
        return new SSLEngine[] { client, server };
    }

    @Test
    void enginesHandshakeExchangeDataRenegotiateAndClose() throws Exception {
        for (String suite : new String[] { "SSL_RSA_WITH_AES_128_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA" }) {
            SSLEngine[] e = pair(suite, true);
            ByteBuffer toServer = ByteBuffer.allocate(40000);
            ByteBuffer toClient = ByteBuffer.allocate(40000);
            handshake(e[0], e[1], toServer, toClient);
            assertEquals(suite, e[0].getSession().getCipherSuite());
            assertEquals("CN=client", e[1].getSession().getPeerPrincipal().getName());

            SSLEngineResult r = e[0].wrap(ByteBuffer.wrap("ping".getBytes()), toServer);
            assertEquals(4, r.bytesConsumed());
            ByteBuffer app = ByteBuffer.allocate(e[1].getSession().getApplicationBufferSize());
            toServer.flip();
            r = e[1].unwrap(toServer, app);
            toServer.compact();
            assertEquals("ping", text(app));

            // beginHandshake on an established session starts a renegotiation, which the same loop
            // must finish before data flows again.
            e[0].beginHandshake();
            handshake(e[0], e[1], toServer, toClient);
            e[1].wrap(ByteBuffer.wrap("pong".getBytes()), toClient);
            toClient.flip();
            app.clear();
            e[0].unwrap(toClient, app);
            toClient.compact();
            assertEquals("pong", text(app));

            // closeOutbound makes the next wrap emit a close_notify alert and report CLOSED;
            // unwrapping it marks the server's inbound side done.
            e[0].closeOutbound();
            r = e[0].wrap(ByteBuffer.allocate(0), toServer);
            assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
            assertTrue(e[0].isOutboundDone());
            toServer.flip();
            r = e[1].unwrap(toServer, app);
            assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
            assertTrue(e[1].isInboundDone());
        }

        // optional client auth, a client with no certificate, and the same peer certificate required on renegotiation
        boolean samePeerCertificate = SslHandshakeState.samePeerCertificate;
        // The flag is static, so finally restores it to keep other tests unaffected.
        SslHandshakeState.samePeerCertificate = true;
        try {
            SSLEngine[] e = pair("SSL_RSA_WITH_RC4_128_MD5", false);
            // The server only wants a client certificate and this client has no key store, so the
            // handshake must still succeed.
            e[1].setWantClientAuth(true);
            ByteBuffer toServer = ByteBuffer.allocate(40000);
            handshake(e[0], e[1], toServer, ByteBuffer.allocate(40000));
            e[0].wrap(ByteBuffer.wrap("ping".getBytes()), toServer);
            toServer.flip();
            ByteBuffer app = ByteBuffer.allocate(2000);
            e[1].unwrap(toServer, app);
            assertEquals("ping", text(app));
        } finally {
            SslHandshakeState.samePeerCertificate = samePeerCertificate;
        }
    }

    @Test
    void tooSmallBufferOverflowsThenSucceeds() throws Exception {
        SSLEngine[] e = pair("SSL_RSA_WITH_AES_128_CBC_SHA", false);
        ByteBuffer toServer = ByteBuffer.allocate(40000);
        ByteBuffer toClient = ByteBuffer.allocate(40000);
        // a short record mid-handshake: the result says what the handshake needs
        e[0].wrap(ByteBuffer.allocate(0), toServer);
        // Three bytes do not hold even a 5-byte record header; the wrapped view leaves toServer's
        // own position alone, so the handshake below still sends the whole record.
        SSLEngineResult r = e[1].unwrap(ByteBuffer.wrap(toServer.array(), 0, 3), ByteBuffer.allocate(2000));
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(HandshakeStatus.NEED_UNWRAP, r.getHandshakeStatus());
        handshake(e[0], e[1], toServer, toClient);
        ByteBuffer data = ByteBuffer.wrap(new byte[1000]);
        // 100 bytes cannot hold a record of 1000 data bytes, so wrap consumes nothing and all the
        // data waits for the retry.
        r = e[0].wrap(data, ByteBuffer.allocate(100));
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW, r.getStatus());
        assertEquals(1000, data.remaining());
        r = e[0].wrap(data, toServer);
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(1000, r.bytesConsumed());
        toServer.flip();
        // Ten bytes cannot take the 1000 decrypted bytes, so unwrap overflows and leaves the
        // record in toServer for the next call.
        r = e[1].unwrap(toServer, ByteBuffer.allocate(10));
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW, r.getStatus());
        ByteBuffer app = ByteBuffer.allocate(2000);
        r = e[1].unwrap(toServer, app);
        assertEquals(1000, r.bytesProduced());
        assertEquals(1000, app.position());
    }

    /** The engine over a socket channel: handshake, send a line, read what comes back. */
    static String overChannel(SSLEngine engine, int port, String line) throws Exception {
        try (SocketChannel channel = connect(() -> SocketChannel.open(new InetSocketAddress("127.0.0.1", port)))) {
            return overChannel(engine, channel, line);
        }
    }

    static String overChannel(SSLEngine engine, SocketChannel channel, String line) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(40000);
        ByteBuffer in = ByteBuffer.allocate(40000);
        ByteBuffer app = ByteBuffer.allocate(40000);
        ByteBuffer data = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.US_ASCII));
        engine.beginHandshake();
        // At most 200 steps, stopping once the received text ends with the newline of the peer's
        // reply.
        for (int i = 0; i < 200 && !text(app).endsWith("\n"); i++) {
            HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == HandshakeStatus.NEED_TASK) {
                runTasks(engine);
            } else if (hs == HandshakeStatus.NEED_WRAP || (hs == HandshakeStatus.NOT_HANDSHAKING && data.hasRemaining())) {
                engine.wrap(hs == HandshakeStatus.NEED_WRAP ? ByteBuffer.allocate(0) : data, out);
                out.flip();
                // A channel write may take only part of the buffer, so it repeats until every
                // record byte is out.
                while (out.hasRemaining()) {
                    channel.write(out);
                }
                out.clear();
            } else {
                // The channel is read only when nothing is pending, so buffered records are
                // unwrapped first; end of stream before the reply is an error.
                if (in.position() == 0 && channel.read(in) < 0) {
                    throw new IOException("closed");
                }
                in.flip();
                SSLEngineResult r = engine.unwrap(in, app);
                in.compact();
                // An underflow means a partial record, so more bytes are read before the next try.
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && channel.read(in) < 0) {
                    throw new IOException("closed");
                }
            }
        }
        return text(app);
    }

    @Test
    void engineTalksToOpensslAndToTheServerSocket() throws Exception {
        int port = freePort();
        Process server = opensslServer(port, "server.pem", "ALL@SECLEVEL=0", 1);
        try {
            SSLEngine engine = context("TLS", null, "trust.p12").createSSLEngine("localhost", port);
            engine.setUseClientMode(true);
            engine.setEnabledCipherSuites(new String[] { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" });
            // The reply to hello is expected reversed, and the suite enabled by its TLS_ name is
            // reported by its SSL_ name.
            assertEquals("olleh\n", overChannel(engine, port, "hello"));
            assertEquals("SSL_DHE_RSA_WITH_AES_128_CBC_SHA", engine.getSession().getCipherSuite());
        } finally {
            server.destroy();
        }

        SSLServerSocket ss = (SSLServerSocket) context("TLS", "server.p12", "trust.p12").getServerSocketFactory()
                .createServerSocket(0);
        BlockingQueue<Object> results = echoServer(ss);
        SSLEngine engine = context("TLS", null, "trust.p12").createSSLEngine("localhost", ss.getLocalPort());
        engine.setUseClientMode(true);
        assertEquals("echo engine\n", overChannel(engine, ss.getLocalPort(), "engine"));
        assertEquals(engine.getSession().getCipherSuite(), ((SSLSession) result(results)).getCipherSuite());
        ss.close();

        try (ServerSocketChannel listener = ServerSocketChannel.open()) {
            listener.bind(new InetSocketAddress("127.0.0.1", 0));
            // s_client is held to TLS 1.0 and AES256-SHA, and ping is written to its input before
            // the server engine runs, so it is sent once the handshake is done.
            Process client = start("s_client", "-connect", "127.0.0.1:" + listener.socket().getLocalPort(), "-tls1",
                    "-cipher", "AES256-SHA:@SECLEVEL=0", "-quiet");
            client.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            SSLEngine serverEngine = context("TLS", "server.p12", "trust.p12").createSSLEngine();
            serverEngine.setUseClientMode(false);
            try (SocketChannel channel = listener.accept()) {
                // As server the engine first unwraps the client's hello, sends pong once
                // handshaking ends, and returns when ping arrives.
                assertEquals("ping\n", overChannel(serverEngine, channel, "pong"));
            }
            assertEquals("SSL_RSA_WITH_AES_256_CBC_SHA", serverEngine.getSession().getCipherSuite());
            assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("pong"));
        }
    }
}
