/*
 * Tests the provider's key managers, trust managers and host name checker against stores built in
 * stores. Key managers are checked for choosing aliases by key type and issuer, and for loading
 * the store named by system properties. Trust managers under both algorithm names are run against
 * good and bad chains, and host names are matched against alternative names and the common name.
 * Tests that set javax.net.ssl properties clear them in finally so later tests do not see them.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.KeyUtil;

class ManagerTest {

    static Provider provider;

    @BeforeAll
    static void stores() throws Exception {
        IBMJSSEProvider2.install();
        provider = Security.getProvider("IBMJSSEProvider2");
        // bc:c marks the certificate as a CA in its basic constraints.
        Keys.selfSigned("ca.p12", "ca", "RSA", "CN=Test CA", "bc:c");
        Keys.selfSigned("other.p12", "other", "RSA", "CN=Other CA", "bc:c");
        // The -ext options go to the issued certificate: key usage for signing and key
        // encipherment, plus DNS, wildcard and IP alternative names. The DSA entry added next
        // gives keys.p12 two aliases of different key types.
        Keys.signed("keys.p12", "rsa", "RSA", "CN=localhost", "ca.p12", "ca",
                "-ext", "ku=digitalSignature,keyEncipherment", "-ext", "san=dns:www.example.test,dns:*.wild.test,ip:127.0.0.1");
        Keys.selfSigned("keys.p12", "dsa", "DSA", "CN=dsa");
        // The key may only sign, and the subject carries two CN values.
        Keys.signed("signonly.p12", "sign", "RSA", "CN=most.test, OU=unit, CN=least.test", "ca.p12", "ca",
                "-ext", "ku=digitalSignature");
        // The certificate starts 400 days back and is valid for 365, so it expired 35 days before
        // the run.
        Keys.signed("expired.p12", "old", "RSA", "CN=old", "ca.p12", "ca", "-startdate", "-400d");
        // mid is issued without bc:c, yet it signs leaf below, so leaf's chain runs through an
        // issuer that is not a CA.
        Keys.signed("nonca.p12", "mid", "RSA", "CN=mid", "ca.p12", "ca");
        Keys.signed("leaf.p12", "leaf", "RSA", "CN=leaf", "nonca.p12", "mid");
        Keys.trust("trust.p12", "ca.p12", "ca");
        // This CA carries an extra extension marked critical.
        Keys.selfSigned("critca.p12", "critca", "RSA", "CN=Critical CA", "bc:c", "1.2.3.4:critical=0500");
        Keys.signed("critleaf.p12", "critleaf", "RSA", "CN=critleaf", "critca.p12", "critca");
        Keys.trust("crittrust.p12", "critca.p12", "critca");
    }

    @Test
    void keyManagerChoosesAliasesByKeyTypeAndIssuer() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", provider);
        kmf.init(Keys.load("keys.p12"), Keys.PASSWORD);
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        assertEquals("rsa", km.chooseServerAlias("RSA", null, null));
        assertEquals("dsa", km.chooseServerAlias("DSA", null, null));
        // Both key types are allowed, but only rsa was issued by CN=Test CA; dsa is self-signed.
        assertEquals("rsa", km.chooseClientAlias(new String[] { "DSA", "RSA" },
                new X500Principal[] { new X500Principal("CN=Test CA") }, null));
        // No entry was issued by CN=Other CA, so no alias is chosen.
        assertNull(km.chooseClientAlias(new String[] { "RSA" },
                new X500Principal[] { new X500Principal("CN=Other CA") }, null));
        // rsa's chain is the leaf plus the CA certificate that Keys.signed imported.
        assertEquals(2, km.getCertificateChain("rsa").length);
        assertEquals("RSA", km.getPrivateKey("rsa").getAlgorithm());
        // The sizes follow Keys.selfSigned: 2048 bits for RSA and 1024 for DSA.
        assertEquals(2048, KeyUtil.keySize(km.getPrivateKey("rsa")));
        assertEquals(1024, KeyUtil.keySize(km.getCertificateChain("dsa")[0].getPublicKey()));
    }

    @Test
    void keyManagerLoadsTheStoreNamedBySystemProperties() throws Exception {
        System.setProperty("javax.net.ssl.keyStore", Keys.path("keys.p12"));
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.keyStorePassword", "password");
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", provider);
            // Null arguments make the factory read the store, its type and its password from the
            // properties set above.
            kmf.init(null, null);
            assertEquals("dsa", ((X509KeyManager) kmf.getKeyManagers()[0]).chooseServerAlias("DSA", null, null));
            // another factory's password is not used for a store loaded without one
            KeyManagerFactory.getInstance("X509", provider).init(Keys.load("keys.p12"), Keys.PASSWORD);
            System.setProperty("javax.net.ssl.keyStorePassword", "");
            assertThrows(UnrecoverableKeyException.class,
                    () -> KeyManagerFactory.getInstance("X509", provider).init(null, null));
        } finally {
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStoreType");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }

    /**
     * A null ks makes the factory use its default trust store, which
     * trustManagerLoadsTheDefaultTrustStore relies on.
     */
    static X509TrustManager trustManager(String algorithm, KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm, provider);
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Test
    void bothValidatorsAcceptATrustedChainAndRefuseBadOnes() throws Exception {
        for (String algorithm : new String[] { "X509", "PKIX" }) {
            // trust.p12 holds only the test CA, so exactly one issuer is accepted.
            X509TrustManager tm = trustManager(algorithm, Keys.load("trust.p12"));
            assertEquals(1, tm.getAcceptedIssuers().length);
            tm.checkServerTrusted(Keys.chain("keys.p12", "rsa"), "RSA");
            tm.checkClientTrusted(Keys.chain("keys.p12", "rsa"), "RSA");
            // A signing-only key passes for DHE_RSA, where the key only signs, but fails for plain
            // RSA key exchange, which needs key encipherment.
            tm.checkServerTrusted(Keys.chain("signonly.p12", "sign"), "DHE_RSA");
            assertThrows(CertificateException.class,
                    () -> tm.checkServerTrusted(Keys.chain("signonly.p12", "sign"), "RSA"), algorithm);
            // This chain ends in a CA that no store here trusts.
            assertThrows(CertificateException.class,
                    () -> tm.checkServerTrusted(Keys.chain("other.p12", "other"), "RSA"), algorithm);
            assertThrows(CertificateException.class,
                    () -> tm.checkServerTrusted(Keys.chain("expired.p12", "old"), "RSA"), algorithm);
            // Refused because mid, the issuer of leaf, is not a CA.
            assertThrows(CertificateException.class,
                    () -> tm.checkServerTrusted(Keys.chain("leaf.p12", "leaf"), "RSA"), algorithm);
            // A key store that was never loaded cannot be read, so init fails.
            assertThrows(KeyStoreException.class, () -> trustManager(algorithm, KeyStore.getInstance("PKCS12")),
                    algorithm);
        }
        // the chain validator checks every critical extension of a CA
        assertThrows(CertificateException.class, () -> trustManager("X509", Keys.load("crittrust.p12"))
                .checkServerTrusted(Keys.chain("critleaf.p12", "critleaf"), "RSA"));
    }

    @Test
    void trustManagerLoadsTheDefaultTrustStore() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", Keys.path("trust.p12"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        try {
            trustManager("X509", null).checkServerTrusted(Keys.chain("keys.p12", "rsa"), "RSA");
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void hostNamesMatchAltNamesOrTheMostSpecificCommonName() throws Exception {
        HostnameChecker tls = HostnameChecker.forType(HostnameChecker.TYPE_TLS);
        X509Certificate alt = Keys.chain("keys.p12", "rsa")[0];
        // Alternative names match directly. A wildcard covers exactly one label, so host.wild.test
        // matches and a.b.wild.test does not.
        tls.verify("www.example.test", alt);
        tls.verify("host.wild.test", alt);
        tls.verify("127.0.0.1", alt);
        // CN=localhost is not used because the certificate has alternative names.
        assertThrows(CertificateException.class, () -> tls.verify("localhost", alt));
        assertThrows(CertificateException.class, () -> tls.verify("a.b.wild.test", alt));
        assertThrows(CertificateException.class, () -> tls.verify("127.0.0.2", alt));

        X509Certificate cn = Keys.chain("signonly.p12", "sign")[0];
        // With no alternative names the common name decides, and only one of the two CNs counts:
        // most.test matches and least.test is refused.
        tls.verify("most.test", cn);
        assertThrows(CertificateException.class, () -> tls.verify("least.test", cn));
    }
}
