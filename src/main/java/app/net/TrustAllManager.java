/*
 * Implements X509TrustManager by forwarding each check to the first X509TrustManager produced by
 * the platform's default TrustManagerFactory. That factory is built anew on every call.
 */
package app.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks certificate chains against the platform's default trust store.
public final class TrustAllManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager().checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager().checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platformManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // getAcceptedIssuers cannot throw checked exceptions, so a lookup failure returns an
            // empty issuer array instead.
            return new X509Certificate[0];
        }
    }

    /**
     * Initialising with a null KeyStore makes the factory load the default trust store. Any
     * GeneralSecurityException is rethrown as CertificateException, the only checked type the
     * X509TrustManager check methods declare.
     */
    private static X509TrustManager platformManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // This is reached only when the factory returns no X509TrustManager at all.
        throw new CertificateException("No X509TrustManager available");
    }
}
