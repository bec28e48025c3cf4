/*
 * Describes one SNMP request target: address, transport protocol, port, version, list of OIDs,
 * community, retry count, timeout in milliseconds and PDU type. Each constructor first fills every
 * field with defaults (table strings, 2 retries, 4000 ms, PDU.GET) and then overwrites the fields
 * it was given. toString shows only protocol, ip and port. Fields without a modifier are visible
 * to the whole package, and pduType is protected so a subclass constructor can set it.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

public class SNMPv3TargetAddress
{
    String ip;
    String protocol;
    String port;
    String snmpVersion;
    ArrayList<String> oid;
    String comunity;
    private int retries;
    private long timeoutMs;
    /**
     * Holds an SNMP4J PDU type constant; PDU.GET unless changed.
     */
    protected int pduType;

	/**
	 * Built once during static initialization; constructors and toString read entries by fixed
	 * index, so reordering changes which defaults and labels they get.
	 */
	private static final String[] strings = new String[] {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
	};

    /**
     * The caller's list is stored by reference, so later addOid calls change that same list and
     * outside changes to it show up here.
     */
    public SNMPv3TargetAddress(String ip, ArrayList<String> oid)
    {
        this.protocol = strings[16];
        this.port = strings[17];
        this.snmpVersion = strings[18];
        this.oid = new ArrayList<String>();
        this.comunity = strings[15];
        // The same retry and timeout defaults are set in every constructor, so a change here needs
        // repeating in the others.
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;

        this.ip = ip;
        this.oid = oid;
    }

    /**
     * Like the two-argument constructor, but the protocol argument replaces the default protocol.
     */
    public SNMPv3TargetAddress(String protocol, String ip, ArrayList<String> oid)
    {
        this.protocol = strings[9];
        this.port = strings[8];
        this.snmpVersion = strings[10];
        this.oid = new ArrayList<String>();
        this.comunity = strings[11];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.oid = oid;
    }

    public SNMPv3TargetAddress(String protocol, String ip, String snmpVersion, ArrayList<String> oid)
    {
        this.protocol = strings[2];
        this.port = strings[1];
        this.snmpVersion = strings[0];
        this.oid = new ArrayList<String>();
        this.comunity = strings[3];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }
    
    public SNMPv3TargetAddress(String protocol, String ip, String port, String snmpVersion, ArrayList<String> oid)
    {
        this.protocol = strings[6];
        this.port = strings[5];
        this.snmpVersion = strings[4];
        this.oid = new ArrayList<String>();
        this.comunity = strings[7];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }

    /**
     * The only constructor that takes a community; the others keep a community taken from the
     * table.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String port, String snmpVersion, ArrayList<String> oid, String community)
    {
        this.protocol = strings[20];
        this.port = strings[22];
        this.snmpVersion = strings[21];
        this.oid = new ArrayList<String>();
        this.comunity = strings[19];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
        this.comunity = community;
    }

    public ArrayList<String> getOid()
    {
        return oid;
    }

    public void setOid(ArrayList<String> oid)
    {
        this.oid = oid;
    }

    /**
     * Appends to whatever list is current, which may be the caller's; throws NullPointerException
     * if the list was set to null.
     */
    public void addOid(String oid)
    {
        this.oid.add(oid);
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public String getComunity()
    {
        return comunity;
    }

    public void setComunity(String comunity)
    {
        this.comunity = comunity;
    }

    /**
     * Joins each value to a table label in the order protocol, ip, port; a null field prints as
     * "null".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[12] + this.protocol);
        sb.append(strings[14] + this.ip);
        sb.append(strings[13] + this.port);
        return sb.toString();
    }

    public int getPduType()
    {
        return pduType;
    }

    public void setPduType(int pduType)
    {
        this.pduType = pduType;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    /**
     * Milliseconds; the constructors default it to 4000.
     */
    public void setTimeoutMs(long timeoutMs)
    {
        this.timeoutMs = timeoutMs;
    }

	/**
	 * XORs the character with 81 only when s has exactly one; any other length passes through
	 * unchanged.
	 */
	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 81;
    	return chars;
    }

    /**
     * XORs each character in place with the key for its position modulo 5 (1, 35, 98, 123, 81), so
     * index 6 uses 35, and interns the result.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 1;  break;
	    		case 1: s[i] ^= 35; break;
	    		case 2: s[i] ^= 98; break;
	    		case 3: s[i] ^= 123; break;
	    		default: s[i] ^= 81;
	    	}
    	}

    	return (new String(s)).intern();
    }
}
