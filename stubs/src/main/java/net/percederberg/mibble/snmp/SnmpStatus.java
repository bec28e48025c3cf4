// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.snmp;

/** The STATUS of an OBJECT-TYPE (SMIv1 and SMIv2). */
public enum SnmpStatus {
    MANDATORY, OPTIONAL, OBSOLETE, DEPRECATED, CURRENT
}
