// Stand-in for the outside com.ibm.security.util.DerValue: one DER value,
// parsed with the Bouncy Castle ASN.1 parser.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    public BitArray getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("not a BIT STRING");
        }
        return new BitArray(((ASN1BitString) value).getBytes());
    }

    public String getAsString() throws IOException {
        // Any value that is not a string type throws here, whereas the public DerValue.getAsString
        // returns null.
        if (!(value instanceof ASN1String)) {
            throw new IOException("not a string");
        }
        return ((ASN1String) value).getString();
    }
}
