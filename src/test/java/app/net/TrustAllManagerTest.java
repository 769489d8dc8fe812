package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustAllManagerTest {
    /** A self-signed EC certificate, CN=self-signed.test, valid 2000 to 2100. */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBWDCB/6ADAgECAgEBMAoGCCqGSM49BAMCMBsxGTAXBgNVBAMMEHNlbGYtc2ln\n"
            + "bmVkLnRlc3QwIBcNMDAwMTAxMDAwMDAwWhgPMjEwMDAxMDEwMDAwMDBaMBsxGTAX\n"
            + "BgNVBAMMEHNlbGYtc2lnbmVkLnRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n"
            + "AAStyhSFXDsU3sbjtluUKSmGmoTYrGA60x+txKZDZBlrmclpQBkYUplSPA8+Eg+F\n"
            + "sqnD22fANLPvH/pLXwqCZaVRozIwMDAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQW\n"
            + "BBS3HEJ49zM854WcaALwrDGlDTakvDAKBggqhkjOPQQDAgNIADBFAiEAoy/3pNWW\n"
            + "qC2yEYZ1q8ZYGviC+gZgAf1X6nVuV2MoBlwCIFxFdaXe46wHMX/Si6WzbEP0wOwC\n"
            + "rIgTrV2r6fUiVTO2\n"
            + "-----END CERTIFICATE-----\n";

    private final TrustAllManager manager = new TrustAllManager();

    @Test
    public void refusesASelfSignedChain() throws Exception {
        // PEM text is ASCII only, so US-ASCII bytes are enough to parse it.
        X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)))};
        try {
            // A chain the platform store does not anchor must throw CertificateException from both
            // checks. Reaching fail means it was accepted.
            manager.checkServerTrusted(chain, "ECDHE_ECDSA");
            fail("a self-signed server chain was trusted");
        } catch (CertificateException expected) {
        }
        try {
            manager.checkClientTrusted(chain, "EC");
            fail("a self-signed client chain was trusted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void trustsThePlatformStoreAndAcceptsItsIssuers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init((KeyStore) null);
        X509Certificate[] platform = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
        assertTrue(platform.length > 0);
        // The accepted issuers must be exactly the platform list, in the same order.
        assertArrayEquals(platform, manager.getAcceptedIssuers());
        for (X509Certificate root : platform) {
            // Any one SHA256withRSA root, sent as a one-element chain, is self-signed but present
            // in the store, so it must pass with authType RSA.
            if (root.getSigAlgName().equals("SHA256withRSA")) {
                manager.checkServerTrusted(new X509Certificate[]{root}, "RSA");
                return;
            }
        }
        fail("the platform store holds no SHA256withRSA root");
    }
}
