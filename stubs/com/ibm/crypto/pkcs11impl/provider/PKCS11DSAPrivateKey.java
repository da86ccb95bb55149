// Stand-in for the outside PKCS#11 provider's DSA private key type, used only
// by instanceof tests; no key of this machine is one.
package com.ibm.crypto.pkcs11impl.provider;

public interface PKCS11DSAPrivateKey extends java.security.PrivateKey {
}
