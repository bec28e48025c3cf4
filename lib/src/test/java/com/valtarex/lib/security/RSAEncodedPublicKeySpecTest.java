/*
 * Encodes a modulus and an exponent as a DER SEQUENCE of two INTEGERs, in that order, and checks
 * that RSAEncodedPublicKeySpec reads both back from the raw bytes.
 */
package com.valtarex.lib.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

class RSAEncodedPublicKeySpecTest {

    @Test
    void modulusAndExponentFromDerSequence() throws Exception {
        // Any positive hex number serves as the modulus here; the test only checks that it
        // round-trips.
        BigInteger modulus = new BigInteger("c3a5f0e1d2b4968778695a4b3c2d1e0f1f2e3d4c5b6a79880716253443526170", 16);
        BigInteger exponent = BigInteger.valueOf(65537);
        DerOutputStream body = new DerOutputStream();
        body.putInteger(modulus);
        body.putInteger(exponent);
        DerOutputStream seq = new DerOutputStream();
        // Wraps the two INTEGERs in a SEQUENCE tag, the outer structure the spec parses.
        seq.write(DerValue.tag_Sequence, body);

        RSAEncodedPublicKeySpec spec = new RSAEncodedPublicKeySpec(seq.toByteArray());
        assertEquals(modulus, spec.getModulus());
        assertEquals(exponent, spec.getPublicExponent());
    }
}
