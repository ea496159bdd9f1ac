/*
 * Exercises enrollment end to end against a local EnrollmentServer that serves the files under
 * stubs/enrollment-server/data, the session handle HANDLE and the code 4242. Each test gets a
 * fresh server, whose address becomes base. After each test the server is stopped, the
 * EnrollmentManager singleton is reset and the enrollment database is closed, so no enrollment
 * carries over. The tests cover enrolling from a support link and failure on an unknown code, a
 * stopped server, a wrong PIN or an untrusted certificate chain. They also check the URL signature
 * and HMAC helpers that the flow relies on.
 */
package enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Arrays;

import app.config.ConnectConfig;
import app.enrollment.Enrollment;
import app.exception.MessageException;
import app.support.CryptoUtils;
import device.enrollment.CertificateFetcher;
import device.enrollment.ContentFetcher;
import device.enrollment.EnrollmentService;
import device.enrollment.PreEnrollmentService;
import enrollstatus.EnrollmentStatus;
import stubs.enrollment.EnrollmentServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentManagerTest {

    /**
     * The handle the server hands back once the device is enrolled; enrollAndGetHandle must return
     * it unchanged.
     */
    private static final String HANDLE = "tcp://127.0.0.1:7000/session-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private EnrollmentServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = new EnrollmentServer(Paths.get("stubs/enrollment-server/data"), HANDLE, Arrays.asList("4242"));
        // The number that start returns is used as the port in base, and every link the tests
        // build starts from it.
        base = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
        // Resetting the singleton and closing the database keeps one test's enrollment from being
        // seen by the next.
        EnrollmentManager.getInstance(context).reset();
        Enrollment.closeDatabase();
    }

    @Test
    public void enrollFromSupportLinkThenGetHandleThenUnenroll() throws Exception {
        EnrollmentManager manager = EnrollmentManager.getInstance(context);

        // A link is base followed by the support code; enrolling with code 4242 completes and
        // records base as the anchor URL.
        assertEquals(EnrollmentStatus.State.Enrolled, manager.enrollFromUrl(base + "/4242").state);

        Enrollment stored = manager.getCurrentEnrollment();
        assertEquals(base, stored.getAnchorUrl());
        assertTrue(server.isEnrolled(stored.getEnrollId()));
        assertFalse(stored.isNeedToUpdateInfo());
        assertEquals(EnrollmentStatus.State.Enrolled, manager.getEnrollmentStatus().state);
        assertEquals(HANDLE, manager.enrollAndGetHandle(ConnectConfig.fromBundle(null, 5)));

        manager.unenrollIfMatch(stored.getEnrollId());
        assertFalse(server.isEnrolled(stored.getEnrollId()));
        assertEquals(EnrollmentStatus.State.NotEnrolled, manager.getEnrollmentStatus().state);
        // After unenrolling there is no enrollment to get a handle for, so the result is null even
        // with a null config.
        assertNull(manager.enrollAndGetHandle(null));
    }

    @Test
    public void unknownCodeOrMissingServerIsNotEnrolled() {
        EnrollmentManager manager = EnrollmentManager.getInstance(context);

        // Code 9999 is not one the server was given, and once the server stops even 4242 fails;
        // neither attempt leaves an enrollment behind.
        assertEquals(EnrollmentStatus.State.NotEnrolled, manager.enrollFromUrl(base + "/9999").state);
        server.stop();
        assertEquals(EnrollmentStatus.State.NotEnrolled, manager.enrollFromUrl(base + "/4242").state);
        assertNull(manager.getCurrentEnrollment());
    }

    @Test
    public void serverRefusesAWrongPin() throws Exception {
        Enrollment preEnrolled = PreEnrollmentService.preEnroll(context, base + "/4242", "", null, null, true);
        // Picks a PIN that is sure to differ from the one the server issued: 111111 if it issued
        // 000000, and 000000 otherwise.
        preEnrolled.setPin("000000".equals(preEnrolled.getPin()) ? "111111" : "000000");

        // A refused enrollment returns null, and the server records no enrollment for that id.
        assertNull(EnrollmentService.enroll(context, 5000, preEnrolled));
        assertFalse(server.isEnrolled(preEnrolled.getEnrollId()));
    }

    @Test
    public void enrollmentKeepsTheEnrollIdItIsMadeWith() {
        new Enrollment("http://127.0.0.1:9", "e1", "").update(context);
        Enrollment stored = Enrollment.getEnrollment(context);

        assertEquals("e1", stored.getEnrollId());
    }

    @Test
    public void contentNeedsAValidToken() throws Exception {
        EnrollmentManager.getInstance(context).enrollFromUrl(base + "/4242");
        String anchor = EnrollmentManager.getInstance(context).getCurrentEnrollment().getAnchorUrl();

        // A two-byte token is not one the server issued, so fetching content throws
        // MessageException.
        assertThrows(MessageException.class,
                () -> ContentFetcher.fetchContent(context, anchor, 5000, new byte[] {1, 2}, 1, "en", null));
    }

    @Test
    public void certificateChainMustEndAtTheBundledRoot() throws Exception {
        assertTrue(CertificateFetcher.fetchCertificate(context, base + "/4242") != null);

        // Same code and handle, but served with the chain from src/test/resources/untrusted-chain;
        // finally stops this second server even if an assert fails.
        EnrollmentServer untrusted = new EnrollmentServer(Paths.get("src/test/resources/untrusted-chain"), HANDLE, Arrays.asList("4242"));
        String untrustedBase = "http://127.0.0.1:" + untrusted.start(0);
        try {
            assertNull(CertificateFetcher.fetchCertificate(context, untrustedBase + "/4242"));
            assertEquals(EnrollmentStatus.State.NotEnrolled,
                    EnrollmentManager.getInstance(context).enrollFromUrl(untrustedBase + "/4242").state);
        } finally {
            untrusted.stop();
        }
    }

    @Test
    public void urlSignatureCoversTheSeed() throws Exception {
        PreEnrollmentService.PreEnrollResponse response = new PreEnrollmentService.PreEnrollResponse();
        response.anchorUrl = base + "/123456/abc";
        byte[] seed = new byte[32];
        Arrays.fill(seed, (byte) 7);
        // Strips the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 private
        // key.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/enrollment-server/data/leaf.key")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        // The signed bytes are seed, anchor URL, seed, in that order; verifySignature must rebuild
        // them the same way and check them against the leaf certificate's key.
        signer.update(seed);
        signer.update(response.anchorUrl.getBytes(StandardCharsets.UTF_8));
        signer.update(seed);
        response.urlSignature = signer.sign();
        X509Certificate leaf = CertificateFetcher.fetchCertificate(context, base + "/4242").getCertificate();

        assertTrue(response.verifySignature(leaf, seed));
        // The same signature fails with a different seed, which shows the seed is part of what is
        // signed.
        assertFalse(response.verifySignature(leaf, new byte[32]));
    }

    @Test
    public void hmacSha256MatchesRfc4231() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        // The first byte, 0xb0, has its top bit set, so toByteArray prepends a zero sign byte and
        // yields 33 bytes; the assert compares only the last 32.
        byte[] expected = new BigInteger("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7", 16).toByteArray();

        assertArrayEquals(Arrays.copyOfRange(expected, expected.length - 32, expected.length),
                CryptoUtils.hmacSha256("Hi There".getBytes(StandardCharsets.US_ASCII), key));
    }
}
