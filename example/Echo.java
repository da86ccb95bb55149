/*
 * Runs a one-shot TLS echo inside one process. It generates a self-signed RSA key pair into a
 * temporary PKCS12 keystore with the JDK keytool, then builds a TLSv1 context from the provider's
 * X509 key and trust managers. A background thread accepts one loopback connection and echoes one
 * line, while the main thread connects, sends a line, and prints the negotiated suite and the
 * reply. The same keystore serves as both key and trust material, so the client can trust the
 * server's self-signed certificate.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** Installs the provider, starts a server socket, connects a client and prints the suite and the echo. */
public class Echo {

    public static void main(String[] args) throws Exception {
        // Installed first because the factory and context lookups below ask for a provider by
        // name.
        com.ibm.jsse2.IBMJSSEProvider2.install();
        char[] password = "password".toCharArray();
        Path store = Files.createTempDirectory("echo").resolve("echo.p12");
        // waitFor makes sure the keystore file exists before it is loaded below; keytool and load
        // both use the same password.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.toString(), "-storetype", "PKCS12", "-storepass", "password", "-alias", "echo", "-keyalg",
                "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", "IBMJSSEProvider2");
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "IBMJSSEProvider2");
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLSv1", "IBMJSSEProvider2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, which the client reads back with
        // getLocalPort; backlog 1 and the loopback bind serve the single connection made here.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The handshake runs implicitly on each side's first read or write, so neither side starts
        // it explicitly.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write((line + "\n").getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            s.getOutputStream().write("hello over TLS\n".getBytes());
            String echo = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // The handshake has already completed here, because the echoed line was read over the
            // session.
            System.out.println("suite: " + s.getSession().getCipherSuite());
            System.out.println("echo: " + echo);
        }
        server.close();
    }
}
