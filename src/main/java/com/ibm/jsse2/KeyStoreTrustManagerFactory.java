/*
 * Supplies the JSSE trust manager factory. engineInit takes the given key store, or loads one from
 * files and system properties when it is null, and wraps it with the subclass's validator type in
 * a single KeyStoreTrustManager. engineGetTrustManagers returns that manager. The two nested
 * subclasses differ only in the type string they pass to the constructor. engineInit must run
 * before engineGetTrustManagers, and a later engineInit replaces the stored manager.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import com.ibm.jsse2.util.CertificateValidator;

/**
 * Builds a KeyStoreTrustManager over a key store, or over the default trust
 * store: javax.net.ssl.trustStore, else the JDK's jssecacerts, else cacerts.
 * Simple uses the chain validator, PKIX the JDK's PKIX path builder.
 */
public abstract class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * Validator type handed to every KeyStoreTrustManager this factory builds; the subclass fixes
     * it.
     */
    private final String type;

    /**
     * Null until an engineInit succeeds; engineGetTrustManagers relies on that to detect a factory
     * that was never initialised.
     */
    private TrustManager trustManager;

    KeyStoreTrustManagerFactory(String type) {
        this.type = type;
    }

    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // A null store means the default trust store. If loading it throws KeyStoreException, the
        // assignment never happens and any previous manager stays in place.
        trustManager = new KeyStoreTrustManager(type, ks != null ? ks : loadTrustStore());
    }

    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Initialisation from parameters is not supported, so callers must use the KeyStore form.
        throw new InvalidAlgorithmParameterException();
    }

    protected TrustManager[] engineGetTrustManagers() {
        if (trustManager == null) {
            // engineInit has not succeeded yet, so there is no manager to hand out.
            throw new IllegalStateException();
        }
        return new TrustManager[] { trustManager };
    }

    private static KeyStore loadTrustStore() throws KeyStoreException {
        String name = System.getProperty("javax.net.ssl.trustStore");
        File file;
        if (name != null) {
            file = new File(name);
        } else {
            File dir = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
            file = new File(dir, "jssecacerts");
            if (!file.exists()) {
                file = new File(dir, "cacerts");
            }
        }
        // With no password property, null is passed to load.
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        // The store type property falls back to the JDK's default keystore type.
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        // try-with-resources closes the file on every path. A missing file or a load failure is
        // rethrown as KeyStoreException.
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password == null ? null : password.toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        return ks;
    }

    public static final class Simple extends KeyStoreTrustManagerFactory {
        public Simple() {
            super(CertificateValidator.DEFAULT_TYPE);
        }
    }

    public static final class PKIX extends KeyStoreTrustManagerFactory {
        public PKIX() {
            super(CertificateValidator.PKIX_TYPE);
        }
    }
}
