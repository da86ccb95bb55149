/*
 * Builds PKCS12 key and trust stores for the tests by running the JDK's keytool in one temporary
 * folder, all under the password "password". selfSigned, signed and trust each return early when
 * has finds the alias already in the store. Several test classes can therefore ask for the same
 * store, and only the first request creates it. load, chain and path read the results back for the
 * providers under test and for openssl.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Key stores for the tests, made with the JDK's keytool in a temporary folder. */
final class Keys {

    static final char[] PASSWORD = "password".toCharArray();

    /**
     * All store, CSR and certificate files live here. keytool runs with this as its working
     * folder, so bare file names resolve inside it.
     */
    static final File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("keys").toFile();
            DIR.deleteOnExit();
        } catch (Exception e) {
            // A checked failure cannot leave a static initializer, so it is wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    static void keytool(String... args) throws Exception {
        // keytool comes from the running JDK, and every call uses the same password for store and
        // key, which load and PASSWORD rely on.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-noprompt",
                "-storepass", "password", "-keypass", "password", "-storetype", "PKCS12"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so a full pipe cannot stall keytool; with
        // stderr merged, any error text lands in the exception message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(cmd + ": " + out);
        }
    }

    /** A self-signed key pair in store.p12 under alias. */
    static void selfSigned(String store, String alias, String keyalg, String dn, String... ext) throws Exception {
        if (has(store, alias)) {
            return;
        }
        // DSA keys get 1024 bits and SHA1withDSA; any other algorithm gets 2048 bits and
        // SHA256withRSA. Certificates last 3650 days.
        List<String> args = new ArrayList<>(Arrays.asList("-genkeypair", "-keystore", store, "-alias", alias,
                "-keyalg", keyalg, "-keysize", keyalg.equals("DSA") ? "1024" : "2048", "-dname", dn,
                "-sigalg", keyalg.equals("DSA") ? "SHA1withDSA" : "SHA256withRSA", "-validity", "3650"));
        // Each ext value becomes its own option; "bc:c", for example, becomes -ext bc:c.
        for (String e : ext) {
            args.add("-ext");
            args.add(e);
        }
        keytool(args.toArray(new String[0]));
    }

    /**
     * A key pair in store under alias, signed by the CA caAlias of caStore; the
     * store holds the chain. extra holds more keytool -gencert options.
     */
    static void signed(String store, String alias, String keyalg, String dn, String caStore, String caAlias,
            String... extra) throws Exception {
        if (has(store, alias)) {
            return;
        }
        // The key is made self-signed first; its CSR is then signed by the CA.
        selfSigned(store, alias, keyalg, dn);
        keytool("-certreq", "-keystore", store, "-alias", alias, "-file", alias + ".csr");
        List<String> args = new ArrayList<>(Arrays.asList("-gencert", "-keystore", caStore, "-alias", caAlias,
                "-infile", alias + ".csr", "-outfile", alias + ".crt", "-validity", "365"));
        // Options in extra apply to the issued certificate, not to the self-signed one made above.
        args.addAll(Arrays.asList(extra));
        keytool(args.toArray(new String[0]));
        // The CA certificate is imported before the signed reply so keytool can link the reply to
        // it. The alias then holds the chain of leaf and CA.
        keytool("-exportcert", "-keystore", caStore, "-alias", caAlias, "-file", caAlias + ".crt");
        keytool("-importcert", "-keystore", store, "-alias", caAlias, "-file", caAlias + ".crt");
        keytool("-importcert", "-keystore", store, "-alias", alias, "-file", alias + ".crt");
    }

    /** A store trusting the certificate of alias in fromStore. */
    static void trust(String store, String fromStore, String alias) throws Exception {
        if (has(store, alias)) {
            return;
        }
        keytool("-exportcert", "-keystore", fromStore, "-alias", alias, "-file", alias + ".crt");
        keytool("-importcert", "-keystore", store, "-alias", alias, "-file", alias + ".crt");
    }

    /** Whether the store exists and has an entry under alias. */
    static boolean has(String store, String alias) throws Exception {
        // Checking the file first keeps load from running on a store that does not exist yet.
        return new File(DIR, store).exists() && load(store).containsAlias(alias);
    }

    static KeyStore load(String store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, store))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    static X509Certificate[] chain(String store, String alias) throws Exception {
        Certificate[] c = load(store).getCertificateChain(alias);
        // Copies the chain into an X509Certificate array; the alias must name an entry that has a
        // certificate chain.
        return Arrays.copyOf(c, c.length, X509Certificate[].class);
    }

    static String path(String store) {
        return new File(DIR, store).getPath();
    }
}
