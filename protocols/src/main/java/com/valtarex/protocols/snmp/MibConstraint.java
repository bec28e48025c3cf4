package com.valtarex.protocols.snmp;

/**
 * A constraint of a MIB object's syntax on the values it takes.
 */
public interface MibConstraint
{
    boolean isValid(Object value);
}
