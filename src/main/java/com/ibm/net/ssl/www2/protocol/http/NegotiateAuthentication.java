package com.ibm.net.ssl.www2.protocol.http;

import java.io.File;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Negotiate authentication (RFC 4559): SPNEGO tokens from the JDK's GSS-API
 * for the service HTTP@host, made with the default Kerberos credentials, or
 * with those of a principal and password when they are given.
 */
class NegotiateAuthentication extends AuthenticationInfo {

    static final char TYPE = 'N';

    private static final String SPNEGO = "1.3.6.1.5.5.2";

    private final PasswordAuthentication credentials;

    private Subject subject;

    private GSSContext context;

    NegotiateAuthentication(boolean proxy, String host, int port, PasswordAuthentication pw) {
        super(proxy ? 'p' : 's', TYPE, host, port, "");
        credentials = pw;
    }

    NegotiateAuthentication(boolean proxy, URL url, PasswordAuthentication pw) {
        super(proxy ? 'p' : 's', TYPE, url, "");
        credentials = pw;
    }

    /** Whether the GSS-API of this JVM offers SPNEGO. */
    static boolean isSupported() {
        try {
            for (Oid mech : GSSManager.getInstance().getMechs()) {
                if (mech.toString().equals(SPNEGO)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // no GSS-API
        }
        return false;
    }

    /** Whether this JVM has a Kerberos configuration, as the JDK looks for one. */
    static boolean isEnabled() {
        if (System.getProperty("java.security.krb5.conf") != null
                || System.getProperty("java.security.krb5.kdc") != null) {
            return true;
        }
        return new File(System.getProperty("java.home"), "conf/security/krb5.conf").exists()
                || new File("/etc/krb5.conf").exists();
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

    /**
     * Sets the header with the next token: the first one for "Negotiate",
     * the answer to the server's token for "Negotiate <token>".
     */
    boolean addAuthorization(HttpRequest request, HeaderParser challenge, String raw) {
        try {
            String[] words = raw == null ? new String[0] : raw.trim().split("\\s+");
            byte[] in = words.length > 1 ? Base64.getDecoder().decode(words[1]) : new byte[0];
            byte[] out = credentials == null ? next(in) : Subject.doAs(login(), (PrivilegedExceptionAction<byte[]>) () -> next(in));
            if (out == null) {
                return false;
            }
            request.setHeaderInternal(getSchemeName(), "Negotiate " + Base64.getEncoder().encodeToString(out));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] next(byte[] in) throws Exception {
        if (context == null) {
            GSSManager manager = GSSManager.getInstance();
            GSSName service = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
            context = manager.createContext(service, new Oid(SPNEGO), null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);
        }
        return context.initSecContext(in, 0, in.length);
    }

    /** A Kerberos login of the given principal with its password. */
    private Subject login() throws Exception {
        if (subject == null) {
            Configuration kerberos = new Configuration() {
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    Map<String, String> options = new HashMap<String, String>();
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                }
            };
            LoginContext login = new LoginContext("", null, callbacks -> {
                for (Callback c : callbacks) {
                    if (c instanceof NameCallback) {
                        ((NameCallback) c).setName(credentials.getUserName());
                    } else if (c instanceof PasswordCallback) {
                        ((PasswordCallback) c).setPassword(credentials.getPassword());
                    }
                }
            }, kerberos);
            login.login();
            subject = login.getSubject();
        }
        return subject;
    }

    /** A context serves one exchange: the credentials are kept, the next request starts a new context. */
    void addToCache() {
        context = null;
        super.addToCache();
    }

    boolean acceptsChallenge(String challenge) {
        return false;
    }

    /** The server's last token is not checked. */
    void verifyResponse(String authenticationInfo, String method, URL url) {
    }
}
