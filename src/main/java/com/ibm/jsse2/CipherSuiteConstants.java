/*
 * Shared descriptors that CipherSuite reads through its implements clause: key exchanges, bulk
 * ciphers and MAC algorithms. The CipherSuite constructor combines a suite's allowedByDefault flag
 * with the exchange's authenticating flag and the cipher's supportedByProvider flag to decide
 * whether the suite is usable, and it picks one of the three MAC constants from the end of the
 * suite name.
 */
package com.ibm.jsse2;

interface CipherSuiteConstants
{
    /**
     * Not authenticating, so any suite built on this exchange gets usable false and never enters
     * the by-name lookup.
     */
    CipherSuite.KeyExchange NULL_EXCHANGE = new CipherSuite.KeyExchange("NULL",
                                                           false);

    CipherSuite.KeyExchange RSA_EXCHANGE = new CipherSuite.KeyExchange("RSA",
                                                          true);

    CipherSuite.KeyExchange RSA_EXPORT_EXCHANGE = new CipherSuite.KeyExchange("RSA_EXPORT",
                                                                 true);

    /**
     * Both DH exchanges here are non-authenticating, so a suite registered with either would
     * always be unusable.
     */
    CipherSuite.KeyExchange DH_RSA_EXCHANGE = new CipherSuite.KeyExchange("DH_RSA",
                                                             false);

    CipherSuite.KeyExchange DH_DSS_EXCHANGE = new CipherSuite.KeyExchange("DH_DSS",
                                                            false);

    CipherSuite.KeyExchange DHE_DSS_EXCHANGE = new CipherSuite.KeyExchange("DHE_DSS",
                                                        true);

    CipherSuite.KeyExchange DHE_RSA_EXCHANGE = new CipherSuite.KeyExchange("DHE_RSA",
                                                        true);

    /**
     * Marked authenticating, so suites on this exchange can become usable when their other flags
     * allow it.
     */
    CipherSuite.KeyExchange DH_ANON_EXCHANGE = new CipherSuite.KeyExchange("DH_anon",
                                                              true);

    /**
     * The five-argument constructor sets exportable to true; expandedKeySize is the third
     * argument, so here all three sizes are 0.
     */
    CipherSuite.BulkCipher NULL_CIPHER = new CipherSuite.BulkCipher("NULL", 0, 0, 0,
                                                       true);

    /**
     * Five-argument form: a 5-byte key expanded to 16 bytes, exportable set.
     */
    CipherSuite.BulkCipher RC4_40_CIPHER = new CipherSuite.BulkCipher("RC4/40", 5, 16, 0,
                                                       true);

    CipherSuite.BulkCipher RC2_40_CIPHER = new CipherSuite.BulkCipher("RC2/40", 5, 16, 8,
                                                         true);

    CipherSuite.BulkCipher DES40_CIPHER = new CipherSuite.BulkCipher("DES/40", 5, 8, 8,
                                                        true);

    /**
     * Four-argument form: expandedKeySize equals keySize (16 here) and exportable is false.
     */
    CipherSuite.BulkCipher RC4_CIPHER = new CipherSuite.BulkCipher("RC4", 16, 0, true);

    CipherSuite.BulkCipher DES_CIPHER = new CipherSuite.BulkCipher("DES", 8, 8, true);

    CipherSuite.BulkCipher TRIPLE_DES_CIPHER = new CipherSuite.BulkCipher("3DES", 24, 8, true);

    /**
     * supportedByProvider is false, so isAvailable always returns false for this cipher.
     */
    CipherSuite.BulkCipher IDEA_CIPHER = new CipherSuite.BulkCipher("IDEA", 16, 8, false);

    CipherSuite.BulkCipher AES128_CIPHER = new CipherSuite.BulkCipher("AES/128", 16, 16,
                                                         true);

    /**
     * Only this cipher has its availability probed at runtime, by building a cipher once and
     * caching the result.
     */
    CipherSuite.BulkCipher AES256_CIPHER = new CipherSuite.BulkCipher("AES/256", 32, 16,
                                                         true);

    /**
     * Arguments are name, hashSize, blockSize, padSize; the MD5 and SHA hash sizes are 16 and 20
     * bytes.
     */
    CipherSuite.MacAlgorithm NULL_MAC = new CipherSuite.MacAlgorithm("NULL", 0, 0, 0);

    CipherSuite.MacAlgorithm MD5_MAC = new CipherSuite.MacAlgorithm("MD5", 16, 64, 9);

    CipherSuite.MacAlgorithm SHA_MAC = new CipherSuite.MacAlgorithm("SHA", 20, 64, 9);
}
