/*
 * Ordered collection of cipher suites used in handshake messages. A list comes from
 * caller-supplied names (each checked by CipherSuite.forName and isUsable), from wire bytes read
 * as two-byte ids, or from the global registry filtered by priority and current availability.
 * writeTo turns the list back into two-byte ids, and the default and all-suites lists are built
 * lazily and cached under the class lock. The SCSV helpers return new lists, leaving the current
 * one unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList
{
    private static CipherSuiteList defaultSuites = null;

    private static CipherSuiteList allSuites = null;

    /**
     * The private constructor keeps the passed collection as-is; for registry-built lists it is a
     * TreeSet ordered by compareTo, highest priority first.
     */
    private final Collection suites;

    /**
     * Filled on the first getNames call and reused afterwards.
     */
    private String[] names;

    private CipherSuiteList(Collection suites) {
        this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
        suites = new ArrayList(1);
        suites.add(suite);
    }

    /**
     * An unknown name, or one whose suite is not usable, makes forName throw
     * IllegalArgumentException before any availability check.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        /*
         * reference cipher suite values and check if they are legal and usable
         */
        suites = new ArrayList(names.length);
        boolean addedSCSV = false;

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            CipherSuite suite = CipherSuite.forName(name);

            // isUsable also needs the bulk cipher to be available; on the first failure reset runs
            // once, and every failing suite is then checked again.
            if (!suite.isUsable()) {
                /*
                 * call reset() once, on the first unusable suite
                 */
                if (!addedSCSV) {
                    reset();
                    addedSCSV = true;
                }

                /*
                 * check again after the reset
                 */
                if (!suite.isUsable()) {
                    String detail = "";

                    // The extra detail text is appended only on a restricted platform.
                    if (Platform.isRestricted()) {
                        detail = decodeString("");
                    }

                    throw new IllegalArgumentException(
                                                       new StringBuffer()
                                                               .append(
                                                                       decodeString(""))
                                                               .append(name)
                                                               .append(
                                                                       decodeString(""))
                                                               .append(detail)
                                                               .toString());
                }
            }

            suites.add(suite);
        }
    }

    /**
     * Each suite takes two bytes, so an odd length is rejected; for example, bytes 00 2F 00 35
     * give the suites 0x002F and 0x0035. Unknown ids are not rejected: valueOf returns an unnamed
     * placeholder that is never usable.
     */
    CipherSuiteList(AlertSender output) throws IOException {
        byte[] list = output.readBytes();
        int count = list.length;

        if ((count & 1) != 0) {
            throw new SSLException(decodeString(""));
        }

        suites = new ArrayList(count >> 1);

        for (int i = 0; i < count; i += 2) {
            suites.add(CipherSuite.valueOf(list[i], list[i + 1]));
        }
    }

    boolean contains(CipherSuite s) {
        return suites.contains(s);
    }

    Iterator iterator() {
        return suites.iterator();
    }

    int size() {
        return suites.size();
    }

    /**
     * Synchronized so the cache is filled only once; names follow the iteration order of suites.
     */
    synchronized String[] getNames() {
        if (names == null) {
            names = new String[suites.size()];

            Iterator iterator = suites.iterator();

            for (int i = 0; i < names.length; i++) {
                CipherSuite suite = (CipherSuite) iterator.next();
                names[i] = suite.name;
            }
        }

        // Returns a copy, so callers cannot change the cached array.
        return names.clone();
    }

    public String toString() {
        return suites.toString();
    }

    /**
     * Writes each id high byte first; for example, 0xFEFF becomes FE then FF, because the byte
     * cast keeps only the low eight bits.
     */
    void writeTo(OutputSink output) throws IOException {
        byte[] buffer = new byte[suites.size() * 2];

        int i = 0;
        for (Iterator t = suites.iterator(); t.hasNext(); i += 2) {
            CipherSuite suite = (CipherSuite) t.next();

            buffer[i] = (byte) (suite.id >> 8);
            buffer[i + 1] = (byte) suite.id;
        }
        output.writeBytes(buffer);
    }

    static synchronized void reset() {
    }

    /**
     * Keeps suites that are flagged usable, have priority at least the given value and whose
     * cipher is available right now.
     */
    private static CipherSuiteList buildSuitesAtLeast(int priority) {
        Set treeSet = new TreeSet();
        for (Iterator i = CipherSuite.getAll().iterator(); i.hasNext();) {
            CipherSuite s = (CipherSuite) i.next();

            /*
             * exclude unusable cipher suites and cipher suites with too low
             * priority
             */
            if (!s.usable) {
                continue;
            }

            if (s.priority < priority) {
                continue;
            }

            /* exclude cipher suites which are unavailable currently */
            if (s.isUsable()) {
                treeSet.add(s);
            }
        }

        return new CipherSuiteList(treeSet);
    }

    /**
     * Return the list of enabled CipherSuites that are selected by default.
     */
    static synchronized CipherSuiteList getDefault() {
        // Built once on first call and cached; later availability changes are not reflected.
        if (defaultSuites == null) {
            defaultSuites = buildSuitesAtLeast(CipherSuite.DEFAULT_PRIORITY);
        }

        return defaultSuites;
    }

    /**
     * Return the list of all enabled CipherSuites that can be configured.
     */
    static synchronized CipherSuiteList getAllSuites() {
        if (allSuites == null) {
            // Uses the same threshold as getDefault, so both lists hold the same suites but are
            // separate objects.
            allSuites = buildSuitesAtLeast(CipherSuite.DEFAULT_PRIORITY);
        }

        return allSuites;
    }

    /**
     * Return CipherSuiteList which is build from current one by adding the
     * CipherSuite.RENEGOTIATION_SCSV.
     */
    CipherSuiteList withScsv() {
        // Works on a copy and appends the SCSV at the end only when absent, so it is never added
        // twice.
        Collection copy = new ArrayList(suites);
        if (!copy.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            copy.add(CipherSuite.RENEGOTIATION_SCSV);
        }
        return new CipherSuiteList(copy);
    }

    /**
     * Return CipherSuiteList which is build from current one by removing the
     * CipherSuite.RENEGOTIATION_SCSV.
     */
    CipherSuiteList withoutScsv() {
        Collection copy = new ArrayList(suites);
        // Removes one occurrence from a copy; a list without the SCSV comes back with the same
        // contents.
        copy.remove(CipherSuite.RENEGOTIATION_SCSV);
        return new CipherSuiteList(copy);
    }

    /**
     * Each character is XORed with a value chosen by its position modulo 5, so applying the same
     * transform again restores the input.
     */
    private static String decodeString(String source) {
        char chars[] = source.toCharArray();
        int length = chars.length;
        int i = 0;

        // XOR with a repeating five-value key; an empty string stays empty
        while (i < length) {
            switch (i % 5) {
            case 0: chars[i] = (char)(chars[i] ^ 0x6e); break;
            case 1: chars[i] = (char)(chars[i] ^ 0x6a); break;
            case 2: chars[i] = (char)(chars[i] ^ 0x40); break;
            case 3: chars[i] = (char)(chars[i] ^ 0x37); break;
            default: chars[i] = (char)(chars[i] ^ 0x19); break;
            }
            i++;
        }
        return new String(chars);
    }
}
