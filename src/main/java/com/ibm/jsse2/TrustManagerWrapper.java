/*
 * Forwards certificate-chain checks to the first X509TrustManager in the array given at
 * construction. When there is none, both trust checks fail with a CertificateException and the
 * list of accepted issuers is empty.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The context's trust manager: the first X509TrustManager it was given. */
final class TrustManagerWrapper implements X509TrustManager {

    final X509TrustManager delegate;

    TrustManagerWrapper(TrustManager[] managers) {
        X509TrustManager first = null;
        // The loop stops at the first match, and a null array, an empty array or one without an
        // X509TrustManager leaves delegate null.
        for (int i = 0; managers != null && i < managers.length && first == null; i++) {
            if (managers[i] instanceof X509TrustManager) {
                first = (X509TrustManager) managers[i];
            }
        }
        delegate = first;
    }

    private X509TrustManager delegate() throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("no trust manager");
        }
        return delegate;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than throwing when there is no delegate.
        return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
    }
}
