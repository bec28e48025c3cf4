/*
 * Holds the connection and credential settings for one SNMP agent: address, timeout, retry count,
 * read and write community, protocol version and the SNMPv3 security fields. The defaults for
 * timeout, retries and community are read from system properties once, when the class loads
 * (falling back to 8000, 2 and a table string), so later property changes don't reach them. The
 * write community falls back to the read community when unset.
 * SNMPv3SecureTargetAddress.getPrivDESID compares its privacy names against the values of
 * enumSNMPv3PrivType.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpPeer
{
    /** The SNMP version an SnmpPeer speaks. */
    public enum enumSNMPversion
    {
        v1, v2c, v3
    }

    /** The SNMPv3 security level of an SnmpPeer. */
    public enum enumSNMPv3SecurityLevel
    {
        noAuthNoPriv, authNoPriv, authPriv
    }

    /** The SNMPv3 authentication protocol of an SnmpPeer. */
    public enum enumSNMPv3AuthType
    {
        MD5, SHA
    }

    /** The SNMPv3 privacy protocol of an SnmpPeer, with the name it goes by. */
    public enum enumSNMPv3PrivType
    {
        /**
         * The strings passed here are the names that getValue returns and that other code matches
         * against, such as "AES128" for AES_128.
         */
        DES("DES"), AES_128("AES128"), AES_192("AES192"), AES_256("AES256");

        private final String value;

        enumSNMPv3PrivType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric property value, which fails
     * class initialization; the same holds for DEFAULT_RETRIES.
     */
    private static final int DEFAULT_TIMEOUT = Integer.parseInt(System.getProperties().getProperty(decodeString(toXorChars("")),
            Integer.toString(8000)));

    public static final int DEFAULT_RETRIES = Integer.parseInt(System.getProperties().getProperty(decodeString(toXorChars("")),
            Integer.toString(2)));
    
    public static final String DEFAULT_COMMUNITY = System.getProperties().getProperty(decodeString(toXorChars("")), decodeString(toXorChars("")));
    
    /**
     * Each new peer starts from the class-wide defaults; the setters change only this instance.
     */
    private int timeout = DEFAULT_TIMEOUT;
    private int retryCount = DEFAULT_RETRIES;
    private String community = DEFAULT_COMMUNITY;
    /**
     * Stays null until set; getWriteCommunity then returns the read community.
     */
    private String writeCommunity = null;
    private InetAddress address;

    /**
     * A new peer starts at v1 until setSnmpVersion changes it.
     */
    private enumSNMPversion snmpVersion = enumSNMPversion.v1; // default to v1

    /**
     * All SNMPv3 fields stay null until set, since no constructor assigns them.
     */
    private enumSNMPv3SecurityLevel v3SecurityLevel;
    private String v3UserName;
    private String v3SecurityName;
    private String v3AuthPassword;
    private String v3PrivPassword;
    private enumSNMPv3AuthType v3AuthType;
    private enumSNMPv3PrivType v3PrivType;


    public SnmpPeer(InetAddress address)
    {
        this.address = address;
    }
    
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public String getCommunity()
    {
        return community;
    }

    public void setCommunity(String community)
    {
        this.community = community;
    }

    /**
     * Returns the write community when one is set; otherwise returns the read community, for
     * example the default community of a fresh peer.
     */
    public String getWriteCommunity()
    {
        if (this.writeCommunity != null)
        {
            return writeCommunity;
        }
        return community;
    }

    public void setWriteCommunity(String writeCommunity)
    {
        this.writeCommunity = writeCommunity;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public void setAddress(InetAddress address)
    {
        this.address = address;
    }

    
    public enumSNMPv3SecurityLevel getV3SecurityLevel()
    {
        return v3SecurityLevel;
    }

    public void setV3SecurityLevel(enumSNMPv3SecurityLevel v3SecurityLevel)
    {
        this.v3SecurityLevel = v3SecurityLevel;
    }

    public String getV3UserName()
    {
        return v3UserName;
    }

    public void setV3UserName(String v3UserName)
    {
        this.v3UserName = v3UserName;
    }

    public String getV3SecurityName()
    {
        return v3SecurityName;
    }

    public void setV3SecurityName(String v3SecurityName)
    {
        this.v3SecurityName = v3SecurityName;
    }

    public String getV3AuthPassword()
    {
        return v3AuthPassword;
    }

    public void setV3AuthPassword(String v3AuthPassword)
    {
        this.v3AuthPassword = v3AuthPassword;
    }

    public String getV3PrivPassword()
    {
        return v3PrivPassword;
    }

    public void setV3PrivPassword(String v3PrivPassword)
    {
        this.v3PrivPassword = v3PrivPassword;
    }

    public enumSNMPv3AuthType getV3AuthType()
    {
        return v3AuthType;
    }

    public void setV3AuthType(enumSNMPv3AuthType v3AuthType)
    {
        this.v3AuthType = v3AuthType;
    }

    public enumSNMPversion getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(enumSNMPversion snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public enumSNMPv3PrivType getV3PrivType()
    {
        return v3PrivType;
    }

    public void setV3PrivType(enumSNMPv3PrivType v3PrivType)
    {
        this.v3PrivType = v3PrivType;
    }

	/**
	 * XORs the single character with 43 only when s has exactly one; other input passes through
	 * unchanged.
	 */
	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 43;
    	return chars;
    }

    /**
     * XORs each character in place with the key for its position modulo 5 (120, 28, 100, 20, 43),
     * so index 5 uses 120, and interns the result.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 120;  break;
	    		case 1: s[i] ^= 28;  break;
	    		case 2: s[i] ^= 100;  break;
	    		case 3: s[i] ^= 20;  break;
	    		default: s[i] ^= 43;  break; 
	    	}
    	}

    	return (new String(s)).intern();
    }
}
