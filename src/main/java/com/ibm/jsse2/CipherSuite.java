package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants
{
    private static final boolean restrictExport = Platform.isRestricted();
    
    static final int DEFAULT_PRIORITY = 1;

    static final int MAX_PRIORITY = 300;

    static final boolean EXPORT_ENABLED = false;

    private static final Map BY_ID = new HashMap();

    private static final Map BY_NAME = new HashMap();

    final String name;

    final int id;

    final int priority;

    final KeyExchange keyExchange;

    final BulkCipher bulkCipher;

    final MacAlgorithm macAlgorithm;

    final boolean exportable;

    final boolean usable;

    static final CipherSuite NULL_SUITE;

    static final CipherSuite RENEGOTIATION_SCSV;

    private CipherSuite(String name, int id, int priority,
                        KeyExchange keyExchange, BulkCipher bulkCipher,
                        boolean allowedByDefault, boolean exportSafe)
    {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        exportable = bulkCipher.exportable;

        if (name.endsWith(decodeString("\u006f\\\u0069\u0040"))) {
            macAlgorithm = MD5_MAC;
        } else if (name.endsWith(decodeString("\u006f\u0042\u0065\u0034"))) {
            macAlgorithm = SHA_MAC;
        } else if (name.endsWith(decodeString("\u006f\u005f\u0078\u0039\u002f"))) {
            macAlgorithm = NULL_MAC;
        } else {
            if (!name.endsWith(decodeString("\u006f\u0042\u006e\u0026\u0035"))) {
                throw new IllegalArgumentException(new StringBuffer()
                        .append(decodeString("")).append(name)
                        .toString());
            }
            
            macAlgorithm = NULL_MAC;
        }

        boolean usableNow = allowedByDefault & keyExchange.authenticating
                & bulkCipher.supportedByProvider;

        if (restrictExport) {
            usableNow &= exportSafe;
        }
        
        usable = usableNow;
    }

    private CipherSuite(String name, int id) {
        this.name = name;
        this.id = id;

        usable = false;
        priority = 0;

        keyExchange = null;
        bulkCipher = null;
        macAlgorithm = null;
        exportable = false;
    }

    boolean isUsable() {
        return usable && bulkCipher.isAvailable();
    }

    boolean isSupportedBy(ProtocolVersion version) {
        if (version.code >= ProtocolVersion.TLS_1_0.code) {
            return true;
        }

        if ((bulkCipher != AES128_CIPHER) && (bulkCipher != AES256_CIPHER)) {
            return true;
        }

        return false;
    }

    public int compareTo(Object o) {
        return ((CipherSuite) o).priority - priority;
    }

    public String toString() {
        return name;
    }

    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        if (name.startsWith(decodeString("\u0064\u005d\u007e\u002a"))) {
            name = new StringBuffer().append(
                    decodeString("\u0063\u0042\u0061")).append(name.substring(3))
                    .toString();
        }

        CipherSuite suite = (CipherSuite) BY_NAME.get(name);
        if (suite != null && suite.usable) {
            return suite;
        }

        String detail = "";
        if (Platform.isRestricted()) {
            detail = decodeString("");
        }
        throw new IllegalArgumentException(new StringBuffer()
                .append(decodeString("")).append(name).append(detail)
                .toString());
    }

    static CipherSuite valueOf(int high, int low) {
        int hi = high & 0xFF;
        int lo = low & 0xFF;
        int key = (hi << 8) | lo;
        Integer intkey = new Integer(key);

        CipherSuite suite = (CipherSuite) BY_ID.get(intkey);
        if (suite == null) {
            String hexHi = Integer.toString(hi, 16);
            String hexLo = Integer.toString(lo, 16);
            suite = new CipherSuite(new StringBuffer()
                    .append(decodeString("")).append(hexHi)
                    .append(decodeString("")).append(hexLo)
                    .toString(), key);
        }
        return suite;
    }

    static Collection getAll() {
        return BY_NAME.values();
    }

    private static void register(String name, int id, int priority,
                                 KeyExchange kex, BulkCipher cipher,
                                 boolean allowedByDefault, boolean exportSafe)
    {
        CipherSuite suite = new CipherSuite(name, id, priority, kex, cipher,
                                            allowedByDefault, exportSafe);

        if (BY_ID.put(new Integer(id), suite) != null) {
            throw new RuntimeException(new StringBuffer()
                    .append(decodeString("")).append(id)
                    .append(decodeString("")).append(name).toString());
        }

        if (suite.usable) {
            if (BY_NAME.put(name, suite) != null) {
                throw new RuntimeException(new StringBuffer()
                        .append(decodeString("")).append(id)
                        .append(decodeString("")).append(name)
                        .toString());
            }
        }
    }

    private static void registerUnnamed(String name, int id) {
        CipherSuite suite = new CipherSuite(name, id);

        if (BY_ID.put(new Integer(id), suite) != null) {
            throw new RuntimeException(new StringBuffer()
                    .append(decodeString("")).append(id)
                    .append(decodeString("")).append(name).toString());
        }
    }

    static {
        // null cipher, no key exchange, no authentication
        register(decodeString("\u0063\u0042\u0061\u002a\u002d\u0065\u005d\u0061\u002a\u0034\u0079\u0045\u0065\u002a\u002d\u0065\u005d\u0061\u002a\u002d\u0065\u005d\u0061"), 0x0000, DEFAULT_PRIORITY + 0,
                 NULL_EXCHANGE, NULL_CIPHER, false, false);
        register(decodeString("\u0064\u005d\u007e\u002a\u0026\u007d\u0041\u0079\u002c\u003c\u0062\u0054\u0063\u0030\u0024\u007f\u0045\u0064\u0034\u0037\u0079\u005e\u0063\u002a\u002a\u007e\u0057\u0062\u002a\u0030\u0073\u0042\u007b"), 0x00FF, DEFAULT_PRIORITY + 1,
                 NULL_EXCHANGE, NULL_CIPHER, false, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0027\u0020\u0004\u004e\u001c\u0047\u005b\u006f\\\u0069\u0040"), 0x0004, 950,
                 RSA_EXCHANGE, RC4_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0027\u0020\u0004\u004e\u001c\u0047\u005b\u006f\u0042\u0065\u0034"), 0x0005, 940,
                 RSA_EXCHANGE, RC4_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0034\u0026\u0063\u004e\u001c\u0047\u005b\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x002F, 930,
                 RSA_EXCHANGE, AES128_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0034\u0026\u0063\u004e\u001f\u0040\u0055\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0035, 920,
                 RSA_EXCHANGE, AES256_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0x0009, 850,
                 RSA_EXCHANGE, DES_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0033\u002a\u0060\u0042\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0xFEFE, 840,
                 RSA_EXCHANGE, DES_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u0046\u0027\u0075\u0042\u0072\u0030\u0027\u0075\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0x000A, 830,
                 RSA_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0033\u002a\u0060\u0042\u0072\"\u002a\u0064\u0059\u0072\u0046\u0027\u0075\u0042\u0072\u0030\u0027\u0075\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0xFEFF, 820,
                 RSA_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0027\u0030\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0020\u001f\u004d\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0033, 790,
                 DHE_RSA_EXCHANGE, AES128_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0027\u0030\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0023\u0018\u0043\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0039, 780,
                 DHE_RSA_EXCHANGE, AES256_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0027\u0030\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u0069\u0030\u0030\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0015, 760,
                 DHE_RSA_EXCHANGE, DES_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0027\u0030\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u001e\u0031\u0026\u0063\u004e\u0068\u0031\u0026\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0016, 750,
                 DHE_RSA_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0020\u001f\u004d\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0032, 740,
                 DHE_DSS_EXCHANGE, AES128_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0023\u0018\u0043\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0038, 730,
                 DHE_DSS_EXCHANGE, AES256_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u007a\u003c\u0037\u0078\u004e\u007f\u0036\u0057\u006f\u0020\u001f\u004d\u003c\u0063\u0059\u006c"), 0x0066, 720,
                 DHE_DSS_EXCHANGE, RC4_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u007a\u003c\u0037\u0078\u004e\u0069\u0030\u0030\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0012, 710,
                 DHE_DSS_EXCHANGE, DES_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u007a\u003c\u0037\u0078\u004e\u001e\u0031\u0026\u0063\u004e\u0068\u0031\u0026\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0013, 700,
                 DHE_DSS_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0030\u003b\u0060\u005e\u007f\u0021\u003c\u0067\u0058\u0079\u003d\u003c\u0062\u0052\u0019\u002a\u0057\u0000\u004e\u0060\u0031\u0056"), 0x0003, 690,
                 RSA_EXPORT_EXCHANGE, RC4_40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0030\u003b\u0060\u005e\u007f\u0021\u003c\u0067\u0058\u0079\u003d\u003c\u0074\u0054\u007e\u0041\u0053\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x0008, 680,
                 RSA_EXPORT_EXCHANGE, DES40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0030\u003b\u0060\u005e\u007f\u0021\u003c\u0067\u0058\u0079\u003d\u003c\u0062\u0052\u001f\u002a\u0020\u0072\u0052\u0072\u0041\u0053\u006f\\\u0069\u0040"), 0x0006, 670,
                 RSA_EXPORT_EXCHANGE, RC2_40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0027\u0030\u0071\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0019\u0045\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0014, 660,
                 DHE_RSA_EXCHANGE, DES40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0019\u0045\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0011, 650,
                 DHE_DSS_EXCHANGE, DES40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u003b\u0036\u007c\u005d\u0072\u0038\u0027\u0005"), 0x0001, 640,
                 RSA_EXCHANGE, NULL_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u003b\u0036\u007c\u005d\u0072\u0026\u002b\u0071"), 0x0002, 630,
                 RSA_EXCHANGE, NULL_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0020\u001f\u004d\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0034, 620,
                 DH_ANON_EXCHANGE, AES128_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u007a\u003c\u0037\u0078\u004e\u006c\u0030\u0030\u006f\u0023\u0018\u0043\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x003A, 610,
                 DH_ANON_EXCHANGE, AES256_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u007a\u003c\u0037\u0078\u004e\u007f\u0036\u0057\u006f\u0020\u001f\u004d\u003c\u007d\u0055\u0018"), 0x0018, 600,
                 DH_ANON_EXCHANGE, RC4_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u007a\u003c\u0037\u0078\u004e\u001e\u0031\u0026\u0063\u004e\u0068\u0031\u0026\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x001B, 590,
                 DH_ANON_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u007a\u003c\u0037\u0078\u004e\u0069\u0030\u0030\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x001A, 580,
                 DH_ANON_EXCHANGE, DES_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u002a\u0034\u0079\u0045\u0065\u002a\u0031\u0073\u0025\u0072\u0041\u0053\u006f\\\u0069\u0040"), 0x0017, 570,
                 DH_ANON_EXCHANGE, RC4_40_CIPHER, true, false);
        register(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u004c\u001b\u000c\u005e\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0019\u0045\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0019, 560,
                 DH_ANON_EXCHANGE, DES40_CIPHER, true, false);

        /*
         * suites known only by id; they are never usable
         */
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\"\u002a\u0064\u0059\u0072\u003c\u0027\u0075\u0050\u0072\u0036\u0021\u0073\u004e\u007e\u003d\""), 0x0007);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u0069\u0026\u0030\u006f\u0054\u0075\u0025\u002c\u0062\u0045\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u0025\u001d\u002a\u0020\u0072\u0052\u0072\u0026\u002b\u0071"), 0x000B);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u0069\u0026\u0030\u006f\u0046\u0064\u0021\u002b\u006f\u0055\u0068\u0026\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x000C);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u0069\u0026\u0030\u006f\u0046\u0064\u0021\u002b\u006f\"\u0069\u0030\u0030\u006f\u0054\u0069\u0030\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x000D);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u007f\u0026\"\u006f\u0054\u0075\u0025\u002c\u0062\u0045\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u0025\u001d\u002a\u0020\u0072\u0052\u0072\u0026\u002b\u0071"), 0x000E);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u007f\u0026\"\u006f\u0046\u0064\u0021\u002b\u006f\u0055\u0068\u0026\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x000F);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u004e\u007f\u0026\"\u006f\u0046\u0064\u0021\u002b\u006f\"\u0069\u0030\u0030\u006f\u0054\u0069\u0030\u003c\u0073\u0053\u006e\u002a\u0030\u0078\u0050"), 0x0010);
        
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0025\u007f\u0043\u0079\u0030\u0039\u006a\u0050\u0072\u003e\u0026\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u0063\u0020\u002f\u007c\u004e\u007e\u003d\""), 0x001C);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0025\u007f\u0043\u0079\u0030\u0039\u006a\u0050\u0072\u003e\u0026\u0071\u004e\u007a\u003c\u0037\u0078\u004e\u006b\u003a\u0031\u0064\u0054\u0077\u002f\"\u006f\u0052\u006f\u0036\u003c\u0063\u0059\u006c"), 0x001D);

        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0030\u003b\u0060\u005e\u007f\u0021\u0052\u0000\u0023\u0019\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0072\u0036\u0021\u0073\u004e\u007e\u003d\""), 0x0062);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u0044\u0053\u0002\u0025\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0x0063);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0031\u0063\u0050\u0072\u0030\u003b\u0060\u005e\u007f\u0021\u0052\u0000\u0023\u0019\u002a\u0034\u0079\u0045\u0065\u002a\u0031\u0073\u0025\u0072\u0040\u0055\u006f\u0042\u0065\u0034"), 0x0064);
        registerUnnamed(decodeString("\u0063\u0042\u0061\u002a\u0027\u0078\u0054\u0072\u0031\u0030\u0063\u004e\u0068\u002d\u0033\u007f\u0043\u0079\u0044\u0053\u0002\u0025\u0072\"\u002a\u0064\u0059\u0072\u0027\u0020\u0004\u004e\u0018\u0043\u003c\u0063\u0059\u006c"), 0x0065);

        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0072\u0036\u0021\u0073\u004e\u007e\u003d\""), 0x001E);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0050\u0074\u0054\u007e\u002a\u0026\u0074\u0054\u0072\u0036\u0021\u0073\u004e\u007e\u003d\""), 0x001F);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0031\u0073\u0025\u0072\u0044\u0051\u0008\u004e\u007e\u003d\""), 0x0020);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u002a\u0074\u0054\u006c\u002a\u0020\u0072\u0052\u0072\u0026\u002b\u0071"), 0x0021);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0027\u0075\u0042\u0072\u0036\u0021\u0073\u004e\u0060\u0031\u0056"), 0x0022);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0050\u0074\u0054\u007e\u002a\u0026\u0074\u0054\u0072\u0036\u0021\u0073\u004e\u0060\u0031\u0056"), 0x0023);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u0031\u0073\u0025\u0072\u0044\u0051\u0008\u004e\u0060\u0031\u0056"), 0x0024);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0034\u0079\u0045\u0065\u002a\u002a\u0074\u0054\u006c\u002a\u0020\u0072\u0052\u0072\u0038\u0027\u0005"), 0x0025);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0055\u0068\u0026\u003c\u0073\u0053\u006e\u002a\u0057\u0000\u004e\u007e\u003d\""), 0x0026);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0043\u006e\u0047\u003c\u0073\u0053\u006e\u002a\u0057\u0000\u004e\u007e\u003d\""), 0x0027);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0043\u006e\u0041\u003c\u0004\u0021\u0072\u0026\u002b\u0071"), 0x0028);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0055\u0068\u0026\u003c\u0073\u0053\u006e\u002a\u0057\u0000\u004e\u0060\u0031\u0056"), 0x0029);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0043\u006e\u0047\u003c\u0073\u0053\u006e\u002a\u0057\u0000\u004e\u0060\u0031\u0056"), 0x002A);
        registerUnnamed(decodeString("\u0064\u005d\u007e\u002a\u0028\u0062\u0053\u0018\u002a\u0026\u0068\u0041\u0062\u0027\u0037\u006f\u0046\u0064\u0021\u002b\u006f\u0043\u006e\u0041\u003c\u0004\u0021\u0072\u0038\u0027\u0005"), 0x002B);

        registerUnnamed(decodeString("\u007e\u0054\u0079\u0026\u0020\u0071\u0041\u0068\u002a\u0031\u0063\u0050\u0072\u0033\u002a\u0060\u0042\u0072\"\u002a\u0064\u0059\u0072\u0046\u0027\u0075\u0042\u0072\u0030\u0027\u0075\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0xFFE0);
        registerUnnamed(decodeString("\u007e\u0054\u0079\u0026\u0020\u0071\u0041\u0068\u002a\u0031\u0063\u0050\u0072\u0033\u002a\u0060\u0042\u0072\"\u002a\u0064\u0059\u0072\u0031\u0026\u0063\u004e\u006e\u0037\u0020\u006f\u0042\u0065\u0034"), 0xFFE1);

        NULL_SUITE = CipherSuite.valueOf(0x00, 0x00);
        RENEGOTIATION_SCSV = CipherSuite.valueOf(0x00, 0xFF);
    }

    static final class MacAlgorithm
    {
        final String name;

        final int hashSize;

        final int blockSize;

        final int padSize;

        MacAlgorithm(String name, int hashSize, int blockSize, int padSize) {
            this.name = name;
            this.hashSize = hashSize;
            this.blockSize = blockSize;
            this.padSize = padSize;
        }

        SslMac newMac(ProtocolVersion version, byte[] macSecret)
                throws NoSuchAlgorithmException
        {
            return new SslMac(this, version, macSecret);
        }

        public String toString() {
            return name;
        }
    }

    static final class BulkCipher
    {
        private static final Map availabilityCache = new HashMap(8);

        final String name;

        final boolean supportedByProvider;

        final int keySize;

        final int expandedKeySize;

        final int ivSize;

        final boolean exportable;

        BulkCipher(String name, int keySize, int ivSize,
                   boolean supportedByProvider)
        {
            this.name = name;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.supportedByProvider = supportedByProvider;
            expandedKeySize = keySize;
            exportable = false;
        }

        BulkCipher(String name, int keySize, int expandedKeySize, int ivSize,
                   boolean supportedByProvider)
        {
            this.name = name;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.supportedByProvider = supportedByProvider;
            this.expandedKeySize = expandedKeySize;
            exportable = true;
        }

        CipherEngine newCipher(ProtocolVersion version, byte[] key,
                               byte[] iv, boolean mode)
                throws NoSuchAlgorithmException
        {
            return CipherEngine.create(version, this, key, iv, mode);
        }

        boolean isAvailable() {
            if (!supportedByProvider) {
                return false;
            }

            if (this == AES256_CIPHER) {
                return probeAvailable(this);
            }

            return true;
        }

        static synchronized void reset() {
        }

        private static synchronized boolean probeAvailable(BulkCipher cipher) {
            Boolean available = (Boolean) availabilityCache.get(cipher);
            if (available == null) {
                try {
                    byte[] key = new byte[cipher.keySize];
                    byte[] iv = new byte[cipher.ivSize];
                    cipher.newCipher(ProtocolVersion.defaultVersion, key,
                                     iv, true);
                    available = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    available = Boolean.FALSE;
                }
                availabilityCache.put(cipher, available);
            }
            return available.booleanValue();
        }

        public String toString() {
            return name;
        }
    }

    static final class KeyExchange
    {
        final String name;

        final boolean authenticating;

        KeyExchange(String name, boolean value) {
            this.name = name;
            authenticating = value;
        }

        public String toString() {
            return name;
        }
    }

    private static String decodeString(String source) {
        char chars[] = source.toCharArray();
        int length = chars.length;
        int i = 0;

        // XOR with a repeating five-value key; an empty string stays empty
        while (i < length) {
            switch (i % 5) {
            case 0:
                chars[i] = (char) (chars[i] ^ 48);
                break;

            case 1:
                chars[i] = (char) (chars[i] ^ 17);
                break;

            case 2:
                chars[i] = (char) (chars[i] ^ 45);
                break;

            case 3:
                chars[i] = (char) (chars[i] ^ 117);
                break;

            default:
                chars[i] = (char) (chars[i] ^ 99);
                break;
            }
            i++;
        }

        return new String(chars);
    }
}
