/*
 * Holds SNMPv3 user-security settings on top of a plain target address: a numeric security level,
 * user and security names, authentication and privacy passwords, and the names of the
 * authentication and privacy protocols. getAuthID and getPrivDESID turn those protocol names into
 * SNMP4J protocol OIDs, unless an OID was stored through setAuthID or setPrivDESID, which then
 * wins. The class keeps its own version field and overrides the inherited version accessors, so
 * the superclass snmpVersion field is not what getSnmpVersion returns here. Fixed texts come from
 * a static table that decodeString builds when the class loads.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress
{
    /**
     * Numeric level 1, 2 or 3, as set by setSecurityLevel; starts at 1 until a constructor or
     * setter changes it.
     */
    private int secureLevel = 1; 
    private String userName;
    private String securityName;
    private String authPassword;
    private String privPassword;

    private String authType;
    private String privDES;

    /**
     * When non-null, getAuthID returns this OID as is and skips the lookup by authType; privDesOid
     * plays the same role for getPrivDESID.
     */
    private OID authOid;
    private OID privDesOid;

	/**
	 * Separate from the inherited snmpVersion field; only the overridden getSnmpVersion and
	 * setSnmpVersion below read and write it.
	 */
	private String snmpVersion2;


	/**
	 * Built once during static initialization; methods pick entries by fixed index, so the order
	 * of the entries must not change.
	 */
	private static final String[] strings = new String[] {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
	};

    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid)
    {
        super(ip, oid);
        this.authType = strings[8];
        this.snmpVersion2 = strings[7];
    }

    /**
     * The superclass constructor runs first and sets its own defaults, including pduType =
     * PDU.GET; the assignments below then replace them with the arguments.
     */
    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid, int pduType, int secureLevel, String userName, String securityName, 
    						String authPassword, String privPassword, String authType, String privDES)
    {
        super(ip, oid);
        this.authType = strings[1];
        this.snmpVersion2 = strings[2];
        // pduType is protected in SNMPv3TargetAddress, which is what lets this constructor set it
        // directly.
        this.pduType = pduType;
        this.secureLevel = secureLevel;
        this.userName = userName;
        this.securityName = securityName;
        this.authPassword = authPassword;
        this.privPassword = privPassword;
        this.authType = authType;
        this.privDES = privDES;
    }
    
    @Override
    public String getSnmpVersion()
    {
        return snmpVersion2;
    }
    
    @Override
    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion2 = snmpVersion;
    }
    public String getAuthType()
    {
        return authType;
    }
    
    public String getPrivDES()
    {
        return privDES;
    }
    
    public void setPrivDES(String privDES)
    {
        this.privDES = privDES;
    }
    
    public void setAuthType(String authType)
    {
        this.authType = authType;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public int getSecureLevel()
    {
        return secureLevel;
    }
    
    public void setSecureLevel(int secureLevel)
    {
        this.secureLevel = secureLevel;
    }
    
    public String getSecurityName()
    {
        return securityName;
    }
    
    public void setSecurityName(String securityName)
    {
        this.securityName = securityName;
    }
    
    public String getAuthPassword()
    {
        return this.authPassword;
    }
    
    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }
    
    public String getPrivPassword()
    {
        return this.privPassword;
    }
    
    public void setPrivPassword(String privPassword)
    {
        this.privPassword = privPassword;
    }
    
    /**
     * With no stored OID, compares two table entries against authType, choosing AuthMD5 or
     * AuthSHA; any other value, null included, falls back to AuthMD5. equals is called on the
     * table entry, so a null authType does not throw.
     */
    public OID getAuthID()
    {
        final OID oid;
        if(null == this.authOid)
	    {
	        if(strings[10].equals(this.authType))
	        {
	            oid = org.snmp4j.security.AuthMD5.ID;
	        }
	        else if(strings[9].equals(this.authType))
	        {
	            oid = org.snmp4j.security.AuthSHA.ID;
	        }
	        else
	        {
	            oid = org.snmp4j.security.AuthMD5.ID;
	        }
	        return oid;
	    }
	    else
	    {
	        return this.authOid;
	    }
    }

    /**
     * Matches privDES against the names held by SnmpPeer.enumSNMPv3PrivType; for example "AES192"
     * gives PrivAES192.ID. A name that matches nothing, or null, yields PrivDES.ID.
     */
    public OID getPrivDESID()
    {
        final OID oid;
        if(null == this.privDesOid)
	    {
	        if(SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(this.privDES))
	        {
	            oid = org.snmp4j.security.PrivAES128.ID;
	        }
	        else if(SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(this.privDES))
	        {
	            oid = org.snmp4j.security.PrivAES192.ID;
	        }
	        else if(SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(this.privDES))
	        {
	            oid = org.snmp4j.security.PrivAES256.ID;
	        }
	        else if(strings[0].equals(this.privDES))
	        {
	            oid = org.snmp4j.security.PrivDES.ID;
	        }
	        else
	        {
	            oid = org.snmp4j.security.PrivDES.ID;
	        }
	        return oid;
	    }
	    else
	    {
	        return this.privDesOid;
	    }
    }

    public void setAuthID(OID oid)
    {
        this.authOid = oid;
    }

    public void setPrivDESID(OID oid)
    {
        this.privDesOid = oid;
    }

	/**
	 * Compares the text, ignoring case, against three table entries and sets level 1, 2 or 3. A
	 * match returns at once only while AbstractMibAccess.debugFlag is 0; otherwise the later
	 * checks still run and control reaches the throw, whose message is a table prefix followed by
	 * the input.
	 */
	public void setSecurityLevel(String secureLevel)
	{
    	int state = AbstractMibAccess.debugFlag;
	    if(strings[5].equalsIgnoreCase(secureLevel))
	    {
	        this.secureLevel = 1;
	        if (state == 0) return;
	    }
	    if(strings[6].equalsIgnoreCase(secureLevel))
	    {
	        this.secureLevel = 2;
	        if (state == 0) return;
	    }
	    if(strings[3].equalsIgnoreCase(secureLevel))
	    {
	        this.secureLevel = 3;
	        if (state == 0) return;
	    }
	    throw new UnsupportedOperationException(strings[4] + secureLevel);
	}

	/**
	 * Returns the characters of s, XORing the single character with 72 only when s has exactly
	 * one; longer or empty input comes back unchanged.
	 */
	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 72;
    	return chars;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5 (127, 11, 54, 25,
     * 72), so index 7 uses 54; the result is interned, so equal results share one String instance.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 127; break;
	    		case 1: s[i] ^= 11;  break;
	    		case 2: s[i] ^= 54;  break;
	    		case 3: s[i] ^= 25;  break;
	    		default: s[i] ^= 72; break;
	    	}
    	}

    	return (new String(s)).intern();
    }
}
