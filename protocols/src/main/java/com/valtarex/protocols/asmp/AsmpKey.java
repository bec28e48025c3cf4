/*
 * Value object naming one pooled ASMP login: address, user name and password together. equals and
 * hashCode use all three, so the same device reached as two users yields two separate keys and two
 * pooled sessions.
 */
package com.valtarex.protocols.asmp;

/**
 * The key of AsmpConnectionPool: a device address and the user that logs in to it.
 */
public class AsmpKey
{
    private final String address;
    private final String username;
    private final String password;

    public AsmpKey(String address, String username, String password)
    {
        this.address = address;
        this.username = username;
        this.password = password;
    }

    public String getAddress()
    {
        return address;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AsmpKey))
        {
            return false;
        }
        AsmpKey k = (AsmpKey) o;
        return java.util.Objects.equals(address, k.address)
            && java.util.Objects.equals(username, k.username)
            && java.util.Objects.equals(password, k.password);
    }

    public int hashCode()
    {
        // Objects.hash accepts null parts, so a key with a null user name or password still
        // hashes.
        return java.util.Objects.hash(address, username, password);
    }
}
