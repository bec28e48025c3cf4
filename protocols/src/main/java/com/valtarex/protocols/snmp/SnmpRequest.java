package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/** Binding between SNMP request data and results. A requestor creates an SnmpRequest and passes it to ThreadSnmpService, which sends the request to the indicated SNMP device, receives the response, and fills in the fields of the SnmpRequest passed in. A requestor can have multiple requests outstanding at once, as long as each SnmpRequest has different m_nRequestId fields. */
public class SnmpRequest {
    private static int requestIdCounter = 0;

    /** The IP address of the SNMP device (target). */
    protected InetAddress m_addr;

    /** The VarBindList with request data needed for input and output. */
    protected VarBindList m_vblist;

    /** The community string. */
    protected String m_szCommunity;

    /** The timeout in milliseconds. */
    protected int m_nTimeout;

    /** The number of retries. */
    protected int m_nRetries = 0;

    /** The type of SNMP request. */
    protected int m_nRequestType;

    /** The system-generated ID of this request. */
    protected int m_nRequestId;

    /** Error status (or 0 for no error) from a received response to this request, or from internal logic. */
    protected int m_nErrorStatus;

    /** Error index (or 0 for no error) from a received response to this request. */
    protected int m_nErrorIndex;

    /** true if response available */
    protected boolean m_bResponse;

    protected String m_szUsername = null;

    public SnmpRequest(VarBindList vblist, InetAddress addr, String szCommunity, int nRequestType, int nTimeout, int nRetries) {
        m_addr = addr;
        m_vblist = vblist;
        m_szCommunity = szCommunity;
        m_nTimeout = nTimeout;
        m_nRetries = nRetries;
        m_nRequestType = nRequestType;
        m_nRequestId = nextRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex = 0;
        m_bResponse = false;
    }

    public int getErrorStatus() {

        return m_nErrorStatus;
    }

    /**
     * Return a string representation of the error status.
     * 
     * @return string representation of the error status
     */
    public String getErrorStatusMessage() {
        switch (m_nErrorStatus) {
        case SnmpErrorStatus.NOERROR:
            return encodedStrings[0];

        case SnmpErrorStatus.TOOBIG:
            return encodedStrings[8];

        case SnmpErrorStatus.NOSUCHNAME:
            return encodedStrings[2] + m_nErrorIndex;

        case SnmpErrorStatus.BADVALUE:
            return encodedStrings[1] + m_nErrorIndex;

        case SnmpErrorStatus.READONLY:
            return encodedStrings[5] + m_nErrorIndex;

        case SnmpErrorStatus.GENERR:
            return encodedStrings[3] + m_nErrorIndex;

        case SnmpErrorStatus.TIMEOUT:
            return encodedStrings[4];

        case SnmpErrorStatus.NORESOURCE:
            return encodedStrings[6];

        default:
            return encodedStrings[7] + m_nErrorIndex;
        }
    }

    public void setErrorStatus(int nErrorStatus) {
        m_nErrorStatus = nErrorStatus;
    }

    public int getErrorIndex() {
        return m_nErrorIndex;
    }

    public void setErrorIndex(int nErrorIndex) {
        m_nErrorIndex = nErrorIndex;
    }

    public VarBindList getVarBindList() {
        return m_vblist;
    }

    public String getCommunity() {
        return m_szCommunity;
    }

    public InetAddress getAddress() {
        return m_addr;
    }

    public int getRequestId() {
        return m_nRequestId;
    }

    public int getRequestType() {
        return m_nRequestType;
    }

    public void setRequestType(int nRequestType) {
        m_nRequestType = nRequestType;
    }

    public int getTimeout() {
        return m_nTimeout;
    }

    public int getRetries() {
        return m_nRetries;
    }

    /**
     * Reset the SnmpRequest to send another request with a new variable bind list.
     * 
     * @param vblist
     *            - variable bind list for the new request
     */
    public void setNewVarBindList(VarBindList vblist) {
        m_nRequestId = nextRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex = 0;
        m_bResponse = false;
        m_vblist = vblist;
    }

    /**
     * Update this request object with a response.
     * 
     * @param response
     *            the received response object
     */
    public void setResponse(GetResponse response) {
        m_nErrorStatus = response.getErrorStatus();
        m_nErrorIndex = response.getErrorIndex();
        m_vblist = response.getVarBindList();
        m_bResponse = true;
    }
    
    /**
     * @return true iff SNMP response was received.  Will be true whether we 
     *         received a good response or a response reporting an error.
     */
    public boolean isResponseAvailable() {
        return m_bResponse;
    }

    public String getUsername() {
        return m_szUsername;
    }

    public void setUsername(String szUsername) {
        m_szUsername = szUsername;
    }

    private static synchronized int nextRequestId() {
        return requestIdCounter++;
    }

    
    private static final String[] encodedStrings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };
    
    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] ^= 0x45; //69
        }
        return ca;
    }
    
    private static String fromXorChars(char[] ca) {
        char[] ca1 = ca;
        int key = 0;        
        for (int i = 0, j = ca.length; i < j; ++i) {
            key = 0;
            char c = (char)(ca1[i] ^ key); 
            switch (i % 5) {
                case 0:
                    key = 0x49; //73;
                    break;
                case 1:
                    key = 0x68; //104;
                    break;
                case 2:
                    key = 0xa; //10;
                    break;
                case 3:
                    key = 0xd; //13;
                    break;
                case 4:
                    key = 0x45; //69;
                    break;
            }
            ca1[i] = (char)(c ^ key);         
        }
        return new String(ca1).intern();       
    }
}
