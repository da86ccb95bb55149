// Stand-in for the outside com.ibm.security.x509.NetscapeCertTypeExtension:
// the named bits of the Netscape certificate type extension.
package com.ibm.security.x509;

import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    private static final List<String> NAMES = Arrays.asList("ssl_client", "ssl_server", "s_mime",
            "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits;
    }

    public Object get(String name) {
        int bit = NAMES.indexOf(name);
        if (bit < 0) {
            // An unknown name throws IllegalArgumentException in this stub, whereas the public
            // class throws IOException.
            throw new IllegalArgumentException(name);
        }
        return Boolean.valueOf(bits.length > 0 && (bits[0] & (0x80 >> bit)) != 0);
    }
}
