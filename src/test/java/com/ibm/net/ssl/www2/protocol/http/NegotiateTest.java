/*
 * Starts an in-process Kerberos KDC on a free loopback TCP port with principals alice and
 * HTTP/localhost. It then writes a krb5.conf and a JAAS file that log alice in from her keytab,
 * and serves /negotiate from a JDK HttpServer whose handler accepts the client's token as
 * HTTP/localhost. Tests open connections to localhost, so the client requests a ticket for
 * HTTP/localhost, and the server replies with the client's principal name. stop clears the system
 * properties that start sets; the second test changes useSubjectCredsOnly and the default
 * Authenticator and restores both in finally.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Negotiate against a stand-in KDC (Apache Kerby) on the loopback, and an
 * HTTP server that accepts the client's token through the JDK's GSS-API.
 */
class NegotiateTest {

    static SimpleKdcServer kdc;

    static HttpServer server;

    static Subject service;

    static File dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("kdc").toFile();
        int port;
        // Finds a free port for the KDC; the socket closes before the KDC binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("TEST.REALM");
        kdc.setKdcTcpPort(port);
        // The KDC listens on TCP only; udp_preference_limit = 1 in krb5.conf steers the client to
        // TCP as well.
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.createAndExportPrincipals(new File(dir, "client.keytab"), "alice");
        kdc.createAndExportPrincipals(new File(dir, "service.keytab"), "HTTP/localhost");
        kdc.start();

        File conf = new File(dir, "krb5.conf");
        // dns_canonicalize_hostname = false keeps "localhost" as written, so the ticket is for
        // HTTP/localhost and matches the service keytab.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = TEST.REALM\n udp_preference_limit = 1\n"
                + " dns_canonicalize_hostname = false\n[realms]\n TEST.REALM = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        // With this set to false, GSS may log in on its own through the
        // com.sun.security.jgss.krb5.initiate entry below when no Subject holds credentials.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        File jaas = new File(dir, "jaas.conf");
        Files.writeString(jaas.toPath(), "com.sun.security.jgss.krb5.initiate {\n"
                + " com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true doNotPrompt=true"
                + " keyTab=\"" + new File(dir, "client.keytab").getPath() + "\" principal=\"alice@TEST.REALM\";\n};\n");
        System.setProperty("java.security.auth.login.config", jaas.getPath());

        // The service Subject is logged in before the server starts, because answer uses it for
        // every request.
        service = login("HTTP/localhost@TEST.REALM", new File(dir, "service.keytab"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/negotiate", ex -> answer(ex, "Negotiate"));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        kdc.stop();
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        System.clearProperty("java.security.auth.login.config");
    }

    static Subject login(String principal, File keytab) throws Exception {
        // Returns the same single entry for any name. isInitiator=false with storeKey=true keeps
        // the service keys in the Subject for accepting tokens, without fetching a ticket-granting
        // ticket.
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<String, String>();
                options.put("useKeyTab", "true");
                options.put("keyTab", keytab.getPath());
                options.put("principal", principal);
                options.put("storeKey", "true");
                options.put("isInitiator", "false");
                options.put("doNotPrompt", "true");
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        // The empty name is enough because config ignores it; no callback handler is needed since
        // doNotPrompt is set.
        LoginContext context = new LoginContext("", new Subject(), null, config);
        context.login();
        return context.getSubject();
    }

    /** Accepts a Negotiate token through GSS and answers with the client's name. */
    static void answer(HttpExchange ex, String challenge) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Negotiate ")) {
            ex.getResponseHeaders().add("WWW-Authenticate", challenge);
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        try {
            // substring(10) drops the "Negotiate " prefix.
            byte[] token = Base64.getDecoder().decode(auth.substring(10));
            String client = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
                // A null credential means default acceptor credentials, which doAs finds in the
                // service Subject.
                GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                context.acceptSecContext(token, 0, token.length);
                // Accepts a single token; if the context is not established, the reply reads
                // "hello null".
                return context.isEstablished() ? context.getSrcName().toString() : null;
            });
            byte[] body = ("hello " + client).getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            // A bad token or a failed accept gives 403 with no body.
            ex.sendResponseHeaders(403, -1);
        }
        ex.close();
    }

    @Test
    void serverAcceptsTheClientsKerberosToken() throws Exception {
        assertTrue(NegotiateAuthentication.isSupported());
        assertTrue(NegotiateAuthentication.isEnabled());
        // Two rounds check that a second, fresh connection also gets a working token.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort()
                    + "/negotiate").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("hello alice@TEST.REALM", new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    /** No default credentials (only a Subject's count): the Authenticator's principal and password are used. */
    @Test
    void principalAndPasswordAreAskedForWhenTheDefaultCredentialsMakeNoToken() throws Exception {
        // bob has a password but no keytab, so he can log in only with a password.
        kdc.createPrincipal("bob", "secret");
        // A one-element array lets the anonymous Authenticator see the password change made later
        // in the test.
        String[] password = { "wrong" };
        Authenticator before = Authenticator.getDefault();
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("bob", password[0].toCharArray());
            }
        });
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> answer(ex, "Negotiate"));
        other.start();
        try {
            URL url = new URL("http://localhost:" + other.getAddress().getPort() + "/");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // With "wrong" the login fails and the 401 stands. After the change to "secret", the
            // same URL must succeed as bob.
            assertThrows(IOException.class, c::getInputStream);
            assertEquals(401, c.getResponseCode());
            password[0] = "secret";
            c = (HttpURLConnection) url.openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("hello bob@TEST.REALM", new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        } finally {
            other.stop(0);
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            Authenticator.setDefault(before);
        }
    }
}
