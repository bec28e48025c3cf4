/*
 * Holds a private key together with a certificate chain and an issuer chain so the three can be
 * used as one lookup key. The hash is computed once in the constructor, and equals compares the
 * key and then both chains element by element.
 */
package com.valtarex.protocols.socket;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Identifies a private key together with its certificate chains, so it can be
 * used as a lookup key.
 */
class CertificateKeyHolder {

    private PrivateKey privateKey;
    private X509Certificate[] certificateChain;
    private X509Certificate[] issuerChain;
    /**
     * Set only in the constructor; the arrays are kept by reference, so changing their elements
     * afterwards leaves this hash out of date.
     */
    private int hash;

    public CertificateKeyHolder(PrivateKey privateKey,
            X509Certificate[] certificateChain, X509Certificate[] issuerChain) {
        // Each part is folded in with XOR, so certificate order does not change the hash, null
        // entries are skipped, and a certificate repeated twice cancels out: a chain of [A, A]
        // hashes like an empty chain.
        hash = 0x55555555;

        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.issuerChain = issuerChain;

        if (privateKey != null) {
            hash ^= privateKey.hashCode();
        }
        if (certificateChain != null) {
            for (int i = 0; i < certificateChain.length; i++) {
                if (certificateChain[i] != null) {
                    hash ^= certificateChain[i].hashCode();
                }
            }
        }
        if (issuerChain != null) {
            for (int i = 0; i < issuerChain.length; i++) {
                if (issuerChain[i] != null) {
                    hash ^= issuerChain[i].hashCode();
                }
            }
        }
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object obj) {
        CertificateKeyHolder other = (CertificateKeyHolder) obj;

        // The stored hashes are compared first so that most unequal keys are rejected before any
        // array comparison.
        if (other.hash != hash) {
            return false;
        }

        // Two null keys match; a null key never matches a non-null one.
        if (privateKey == null ? other.privateKey != null : !(other.privateKey != null && privateKey
                .equals(other.privateKey))) {
            return false;
        }

        // Arrays.equals is order-sensitive, compares elements with equals, and treats two null
        // arrays as equal.
        if (!Arrays.equals(certificateChain, other.certificateChain)) {
            return false;
        }

        if (!Arrays.equals(issuerChain, other.issuerChain)) {
            return false;
        }

        return true;
    }
}
