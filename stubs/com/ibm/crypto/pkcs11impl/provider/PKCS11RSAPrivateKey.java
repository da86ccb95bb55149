// Stand-in for the outside PKCS#11 provider's RSA private key type, used only
// by instanceof tests; no key of this machine is one.
package com.ibm.crypto.pkcs11impl.provider;

public interface PKCS11RSAPrivateKey extends java.security.PrivateKey {
}
