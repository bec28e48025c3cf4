// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.snmp;

/** The (MAX-)ACCESS of an OBJECT-TYPE, one constant for each jsmiparser access. */
public enum SnmpAccess {
    READ_ONLY, READ_WRITE, WRITE_ONLY, NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_CREATE, NOT_IMPLEMENTED
}
