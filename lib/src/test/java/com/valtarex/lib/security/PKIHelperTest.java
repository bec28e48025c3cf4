/*
 * Tests PKIHelper with freshly generated RSA keys. The first test decodes the PEM body and
 * compares it with the PKCS#1 key taken out of the key's own PKCS#8 encoding. The second checks
 * that setting the static alternateFlag changes neither the PEM text nor Trace.enabled, and it
 * restores the flag in finally. The third builds self-signed certificates with the JDK-internal
 * sun.security classes, once with a custom extension and once without. It then checks what
 * getCertificateExtensionValue returns in each case.
 */
package com.valtarex.lib.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valtarex.lib.debug.Trace;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

class PKIHelperTest {

    private static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    @Test
    void pemBodyIsThePkcs1StructureOfTheKey() throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) rsa(1024).getPrivate();
        String pem = PKIHelper.createRSAPrivateKeyPEM(key);
        // The MIME decoder skips line separators, so the test expects the returned string to be
        // the Base64 body only, possibly wrapped over several lines.
        byte[] der = Base64.getMimeDecoder().decode(pem);
        // PKCS#8 wraps the PKCS#1 RSAPrivateKey in an octet string
        DerValue pkcs8 = new DerValue(key.getEncoded());
        // PrivateKeyInfo starts with a version INTEGER and an AlgorithmIdentifier SEQUENCE;
        // reading and discarding those two leaves the privateKey OCTET STRING next.
        pkcs8.data.getBigInteger();
        pkcs8.data.getDerValue();
        assertArrayEquals(pkcs8.data.getOctetString(), der);
    }

    @Test
    void pemAndTracingAreTheSameWhateverTheAlternateFlagHolds() throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) rsa(1024).getPrivate();
        String pem = PKIHelper.createRSAPrivateKeyPEM(key);
        // Trace.enabled is captured before the flag is set, so any change made while the flag is
        // true shows up as a mismatch.
        boolean traced = Trace.enabled;
        PKIHelper.alternateFlag = true;
        try {
            assertEquals(pem, PKIHelper.createRSAPrivateKeyPEM(key));
            assertEquals(traced, Trace.enabled);
        } finally {
            // alternateFlag is static, so it is cleared even when an assertion fails, so that
            // later tests start from false.
            PKIHelper.alternateFlag = false;
        }
    }

    @Test
    void extensionValueOfACertificateWithAndWithoutIt() throws Exception {
        String oid = "1.3.6.1.4.1.99999.1";
        byte[] value = { 1, 2, 3, 4 };
        KeyPair kp = rsa(1024);
        // The extension value is wrapped in a DER OCTET STRING here; the test expects the helper
        // to strip that wrapping and return the four raw bytes.
        assertArrayEquals(value, PKIHelper.getCertificateExtensionValue(certificate(kp, oid, value), oid));
        // A certificate without the extension must give null, not an empty array.
        assertNull(PKIHelper.getCertificateExtensionValue(certificate(kp, null, null), oid));
    }

    /**
     * Builds a v3 certificate whose subject and issuer are both CN=test, with serial 1, valid from
     * now for 86400000 ms (24 hours). It is signed with the pair's own private key. The extension
     * is added, as non-critical, only when an OID is given.
     */
    private static X509Certificate certificate(KeyPair kp, String oid, byte[] value) throws Exception {
        X500Name name = new X500Name("CN=test");
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.ONE));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        info.set(X509CertInfo.SUBJECT, name);
        info.set(X509CertInfo.ISSUER, name);
        info.set(X509CertInfo.KEY, new CertificateX509Key(kp.getPublic()));
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 86400000L)));
        if (oid != null) {
            DerOutputStream octets = new DerOutputStream();
            octets.putOctetString(value);
            CertificateExtensions exts = new CertificateExtensions();
            exts.set(oid, new Extension(ObjectIdentifier.of(oid), false, octets.toByteArray()));
            info.set(X509CertInfo.EXTENSIONS, exts);
        }
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(kp.getPrivate(), "SHA256withRSA");
        return cert;
    }
}
