package com.ibm.net.ssl.www2.protocol.https;

import java.net.URL;

/**
 * Gives the credentials for a challenge when no Authenticator does: the token
 * sent after "Basic " (the Base64 of user:password), or null.
 */
public interface CredentialCallback {

    boolean supportsScheme(String scheme);

    String getCredentials(URL url, String scheme, String realm);
}
