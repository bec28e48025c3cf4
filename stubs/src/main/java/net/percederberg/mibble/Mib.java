// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiType;

/** A loaded MIB module: its OID values and types, turned from what jsmiparser read. */
public class Mib {

    private final SmiModule module;
    private final List<MibSymbol> symbols = new ArrayList<>();

    Mib(SmiModule module) {
        this.module = module;
        for (SmiSymbol symbol : module.getSymbols()) {
            if (symbol instanceof SmiOidValue) {
                MibType type = symbol instanceof SmiObjectType ? objectType((SmiObjectType) symbol) : null;
                symbols.add(new MibValueSymbol(this, symbol.getId(), oid(((SmiOidValue) symbol).getOid()), type));
            } else if (symbol instanceof SmiType) {
                symbols.add(new MibTypeSymbol(this, symbol.getId()));
            }
        }
    }

    /** @return the module name */
    public String getName() {
        return module.getId();
    }

    /** @return the symbols the module defines, in the order of the file */
    public Collection<MibSymbol> getAllSymbols() {
        return symbols;
    }

    private static ObjectIdentifierValue oid(int[] arcs) {
        ObjectIdentifierValue value = null;
        for (int arc : arcs) {
            value = new ObjectIdentifierValue(value, arc);
        }
        return value;
    }

    private MibType objectType(SmiObjectType object) {
        List<Object> index = new ArrayList<>();
        if (object instanceof SmiRow) {
            for (SmiIndex column : ((SmiRow) object).getIndexes()) {
                // Each INDEX column goes in as its bare OID value, with no IMPLIED flag, whereas
                // Mibble's SnmpObjectType lists SnmpIndex entries.
                index.add(oid(column.getColumn().getOid()));
            }
        }
        return new SnmpObjectType(object.getAccessAll() == null ? null : SnmpAccess.valueOf(object.getAccessAll().name()),
                object.getStatus() == null ? null : SnmpStatus.valueOf(object.getStatus().name()),
                object.getDescription(), index, syntax(object.getType()));
    }

    /** The reference, named numbers and constraints are the nearest ones up the chain of base types. */
    private MibType syntax(SmiType type) {
        if (type == null) {
            return null;
        }
        MibTypeSymbol reference = null;
        List<SmiNamedNumber> named = null;
        List<SmiRange> ranges = null;
        List<SmiRange> sizes = null;
        for (SmiType base = type; base != null; base = base.getBaseType()) {
            // the built-in types (INTEGER, OCTET STRING, BITS) come from a module with no location
            if (reference == null && base.getId() != null && base.getModule().getIdToken().getLocation() != null) {
                // A type defined in another module gets a null Mib here, so its getMib() returns
                // null, while in Mibble every symbol names the Mib that defines it.
                reference = new MibTypeSymbol(base.getModule() == module ? this : null, base.getId());
            }
            named = named == null ? base.getNamedNumbers() : named;
            ranges = ranges == null ? base.getRangeConstraints() : ranges;
            sizes = sizes == null ? base.getSizeConstraints() : sizes;
        }
        if (type.getPrimitiveType() == null) {
            if (type.getElementTypeToken() != null) {
                return new SequenceOfType(reference, null);
            }
            return type.getFields() != null ? new SequenceType(reference) : new MibType(reference);
        }
        switch (type.getPrimitiveType()) {
            case BITS:
                return new BitSetType(reference, symbols(named), constraint(sizes, true));
            case OCTET_STRING:
            case IP_ADDRESS:
            case OPAQUE:
                return new StringType(reference, constraint(sizes, true));
            case OBJECT_IDENTIFIER:
                return new MibType(reference);
            default:
                return new IntegerType(reference, symbols(named), constraint(ranges, false));
        }
    }

    private MibValueSymbol[] symbols(List<SmiNamedNumber> named) {
        List<MibValueSymbol> result = new ArrayList<>();
        if (named != null) {
            for (SmiNamedNumber number : named) {
                result.add(new MibValueSymbol(this, number.getId(), number.getValue(), null));
            }
        }
        return result.toArray(new MibValueSymbol[0]);
    }

    private static Constraint constraint(List<SmiRange> ranges, boolean size) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        ArrayList<Constraint> list = new ArrayList<>();
        for (SmiRange range : ranges) {
            list.add(range.isSingle() ? new ValueConstraint(range.getMinValue())
                    : new ValueRangeConstraint(range.getMinValue(), range.getMaxValue()));
        }
        if (size) {
            return new SizeConstraint(list);
        }
        return list.size() == 1 ? list.get(0) : new CompoundConstraint(list);
    }
}
