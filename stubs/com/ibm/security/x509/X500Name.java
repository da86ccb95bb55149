// Stand-in for the outside com.ibm.security.x509.X500Name: a distinguished
// name parsed with the Bouncy Castle ASN.1 classes.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");

    private final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        try {
            name = org.bouncycastle.asn1.x500.X500Name.getInstance(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** The value of the last (most specific) attribute of this type, or null. */
    public DerValue findMostSpecificAttribute(ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(type.toString()));
        if (rdns.length == 0) {
            return null;
        }
        try {
            return new DerValue(rdns[rdns.length - 1].getFirst().getValue().toASN1Primitive()
                    .getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            return null;
        }
    }

    public String getName() {
        return name.toString();
    }
}
