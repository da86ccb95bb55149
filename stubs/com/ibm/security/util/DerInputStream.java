// Stand-in for the outside com.ibm.security.util.DerInputStream: reads an
// OCTET STRING with the Bouncy Castle ASN.1 parser.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) throws IOException {
        this.data = data;
    }

    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(data).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
