/*
 * Identifies one pooled ADSAP2 connection by the server address plus the private key and
 * certificate chains used for its TLS session. Two keys are equal only when all four parts match,
 * so the same address with other credentials gets its own pool entry. The hash uses the address
 * alone, which equal keys always share.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

/**
 * The key of an Adsap2ConnectionPool: the server address and the credentials of the session.
 */
public class Adsap2Key
{
    private final String address;
    /**
     * Package-private so that SessionFactory can read the credentials directly when it builds the
     * client.
     */
    final PrivateKey privateKey;
    final X509Certificate[] clientCertificates;
    final X509Certificate[] trustedCertificates;

    public Adsap2Key(String address, PrivateKey privateKey, X509Certificate[] clientCertificates,
        X509Certificate[] trustedCertificates)
    {
        this.address = address;
        this.privateKey = privateKey;
        this.clientCertificates = clientCertificates;
        this.trustedCertificates = trustedCertificates;
    }

    public String getAddress()
    {
        return address;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Adsap2Key))
        {
            return false;
        }
        Adsap2Key other = (Adsap2Key)obj;
        return Objects.equals(address, other.address) && Objects.equals(privateKey, other.privateKey)
            && Arrays.equals(clientCertificates, other.clientCertificates)
            && Arrays.equals(trustedCertificates, other.trustedCertificates);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(address);
    }
}
