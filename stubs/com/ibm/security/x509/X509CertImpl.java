// Stand-in for the outside com.ibm.security.x509.X509CertImpl, a certificate
// type of the outside X.509 library; the JDK never returns one.
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    public abstract Object getExtension(ObjectIdentifier id);
}
