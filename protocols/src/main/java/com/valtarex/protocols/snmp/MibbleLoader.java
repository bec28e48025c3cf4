/*
 * Loads MIB definitions through one shared Mibble loader and copies each object-identifier symbol
 * into the MibNode tree, so the rest of the SNMP code can look up names, access rights, status,
 * indexes, types and constraints by OID. loadMib loads a single file or walks a directory and
 * passes each parsed Mib to registerMibSymbols. That method converts each OID with toAsnIdentifier
 * and fills its node, using applyConstraint and applyEnumValues to translate Mibble type details.
 * Import directories accumulate on the shared loader, so they must be added before loading the
 * MIBs that import from them. Log texts and the file suffix come from a table that toXorChars and
 * decodeString decode during class initialization.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * This class provides Java MIB access using the Mibble MIB library.
 */
public class MibbleLoader
{
    /**
     * Static initializers run in textual order, so this field must stay above the static block,
     * which adds resource paths to it. Every path added through this class stays on this one
     * loader for all later loads.
     */
    private static MibLoader loader = new MibLoader();

    // Encoded strings used for file filtering and log messages.

    private static final String[] strings =
          { decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")) };

    /**
     * Adds two built-in resource directories when the class is initialized, before any public
     * method can run, so imports can resolve from them without caller setup.
     */
    static
    {
        addResourceReferencePath(decodeString(toXorChars("")));
        addResourceReferencePath(decodeString(toXorChars("")));
    }

    /**
     * Adds a directory for resolving MIB imports.
     * 
     * @param path
     *            the directory to add
     */
    public static void addReferencePath(File path)
    {
        loader.addDir(path);
    }

    /**
     * Adds a resource path for resolving MIB imports.
     * 
     * @param resourcePath
     *            the resource path to add
     */
    public static void addResourceReferencePath(String resourcePath)
    {
        loader.addResourceDir(resourcePath);
    }

    /**
     * Loads a MIB. This method does the same as calling
     * {@link #loadMib(File, boolean)} with the print parameter set to false.
     * 
     * @param mibFile
     *            the MIB file to load
     * 
     * @throws IOException
     *             the MIB could not be found or the file was invalid
     */
    public static void loadMib(File mibFile) throws IOException
    {
        // Errors are still written to the trace log and still raised as IOException; only the
        // stderr copy is suppressed.
        loadMib(mibFile, false);
    }

    /**
     * Loads a MIB. If the file is a directory, every matching file in it
     * is loaded.
     * 
     * @param mibFile
     *            the MIB file to load
     * @param print
     *            display a verbose message in case of errors
     * 
     * @throws IOException
     *             the MIB could not be found or the file was invalid
     */
    public static void loadMib(File mibFile, boolean print) throws IOException
    {
        if(mibFile.isDirectory())
        {
            // Each entry whose name ends with the suffix in strings[2] is loaded recursively, so a
            // matching subdirectory is scanned in turn. Entries come in listFiles order. The first
            // IOException stops the loop: later files stay unloaded, while symbols from earlier
            // files stay registered.
            File[] files = mibFile.listFiles();
            for(int i = 0; i < files.length; i++)
            {
                if(files[i].getName().endsWith(strings[2]))
                    loadMib(files[i], print);
            }
            return;
        }
        try
        {
            // Parsing and registration share one try block, so failures from either are reported
            // by the catches below and surface to the caller as IOException.
            registerMibSymbols(loader.load(mibFile));
        }
        catch(MibLoaderException ex)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The exception carries Mibble's log of parse problems. It is rendered once into the
            // buffer so the same text goes to the trace log and, when print is set, to stderr.
            ex.getLog().printTo(printWriter);
            printWriter.flush();
            Trace.logError(strings[8], strings[0]
                    + mibFile.getName() + strings[9]
                    + stringWriter.getBuffer().toString(), ex);
            if(print)
            {
                System.err.println(strings[5] + mibFile.getName()
                        + strings[3] + stringWriter.getBuffer().toString());
            }
            // The caller only sees ex.toString() as the message; the detailed parse log is
            // available only in the trace log or on stderr.
            throw new IOException(ex.toString());
        }
        catch(Exception ex)
        {
            // Covers every other failure, including the duplicate-OID exception and
            // NumberFormatException from constraint parsing in registerMibSymbols; only the
            // exception message is captured here.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            printWriter.print(ex.getMessage());
            printWriter.flush();
            Trace.logError(strings[1], strings[10] + mibFile.getName()
                    + strings[4] + stringWriter.getBuffer().toString(), ex);
            if(print)
            {
                System.err.println(strings[6] + mibFile.getName()
                        + strings[7] + stringWriter.getBuffer().toString());
            }
            throw new IOException(ex.toString());
        }
    }

    /**
     * Makes two passes over the parent chain. The first counts the arcs; the second fills the
     * array from the end, because the walk starts at the leaf. For 1.3.6 the count is 3, then
     * ids[2]=6, ids[1]=3, ids[0]=1, which gives 1.3.6.
     */
    private static AsnObjectIdentifier toAsnIdentifier(
            ObjectIdentifierValue oid)
    {
        ObjectIdentifierValue value = oid;
        int count = 0;
        while(value != null)
        {
            count++;
            value = value.getParent();
        }

        int[] ids = new int[count];
        value = oid;
        while(value != null)
        {
            count--;
            ids[count] = value.getValue();
            value = value.getParent();
        }
        return new AsnObjectIdentifier(ids);
    }

    /**
     * Registers each OID value symbol of one MIB on its MibNode. The first MIB to reach a node
     * sets its attributes; later MIBs only add their MIB name and the filter. Any exception stops
     * processing the remaining symbols and propagates to loadMib.
     */
    private static void registerMibSymbols(Mib mib) throws Exception
    {
        // keep a record of the registered oids
        HashSet oidset = new HashSet();
        
        // Symbols that are not value symbols, such as type definitions, are skipped.
        for(Iterator i = mib.getAllSymbols().iterator(); i.hasNext();)
        {
            MibSymbol symbol = (MibSymbol)i.next();
            if(symbol instanceof MibValueSymbol)
            {
                MibValueSymbol valueSymbol = (MibValueSymbol)symbol;

                // Check if the symbol is an object identifier
                try
                {
                    // A value symbol whose value is not an OID is logged and skipped, with no node
                    // created for it.
                    if(!(valueSymbol.getValue() instanceof ObjectIdentifierValue))
                    {
                        Trace.logError(strings[14], strings[20]
                                + valueSymbol.getValue().getClass().getName()
                                + strings[21] + valueSymbol.getValue());
                        continue;
                    }
                }
                catch(Exception ex)
                {
                    throw ex;
                }

                AsnObjectIdentifier identifier = toAsnIdentifier((ObjectIdentifierValue)valueSymbol
                        .getValue());

                // Check if the symbol is already registered
                String oid = identifier.getStringValue();
                try
                {
                    // The set covers only this call, so only duplicates within a single MIB are
                    // rejected. The same OID in another MIB is accepted and handled through addMib
                    // below. Throwing leaves symbols registered earlier in this MIB on their
                    // nodes.
                    if (! oidset.add(oid))
                    {
                        Trace.logError(strings[22], strings[16] + oid);
                        throw new Exception(strings[15] + oid + strings[18] +  valueSymbol.getName() + "");
                    }
                }
                catch(Exception ex)
                {
                    throw ex;
                }
                
                MibNode node = MibNode.getNode(identifier);

                boolean newlyRegistered;
                try
                {
                    // This must be read before addMib below changes the count. An empty MIB list
                    // marks the first definition of this node, which alone gets access, status,
                    // index and type data.
                    newlyRegistered = node.getMibs().size() == 0;
                }
                catch(Exception ex)
                {
                    throw ex;
                }
                // Read for each symbol, so a change to the system property takes effect during a
                // load; an unset property gives an empty filter.
                String filter = System.getProperties().getProperty(
                        strings[19], "");

                try
                {
                    node.addMib(valueSymbol.getMib().getName(), filter);
                    if (valueSymbol.getName() != null)
                    {
                        // The name is replaced only while it still equals the numeric id as text.
                        // The first symbol name to arrive therefore wins, and later MIBs do not
                        // rename the node.
                        if (node.getName().equals(node.getId() + "")) node.setName(valueSymbol.getName());
                    }
                }
                catch(Exception ex)
                {
                    throw ex;
                }

                try
                {
                    if(!newlyRegistered)continue;
                }
                catch(Exception ex)
                {
                    throw ex;
                }
                MibType type = valueSymbol.getType();
                // Only SNMP object types carry access, status, index and syntax. Other OID symbols
                // get just the MIB name and the node name above.
                if(type instanceof SnmpObjectType)
                {
                    SnmpObjectType objType = (SnmpObjectType)type;

                    SnmpAccess access = objType.getAccess();
                    try
                    {
                        // Read-create and read-write set both flags. Any other access value leaves
                        // both flags at whatever the node already holds.
                        if(access == SnmpAccess.READ_ONLY
                                || access == SnmpAccess.READ_CREATE
                                || access == SnmpAccess.READ_WRITE)
                            node.setReadable(true);
                        if(access == SnmpAccess.WRITE_ONLY
                                || access == SnmpAccess.READ_CREATE
                                || access == SnmpAccess.READ_WRITE)
                            node.setWritable(true);
                    }
                    catch(Exception ex)
                    {
                        throw ex;
                    }
                    String description = objType.getDescription();
                    try
                    {
                        if(description != null)
                            node.setDescription(description);
                    }
                    catch(Exception ex)
                    {
                        throw ex;
                    }

                    // Process the status (MibNode status codes)
                    SnmpStatus status = objType.getStatus();
                    try
                    {
                        // Optional maps to 1, mandatory to 2, current to 3, deprecated to 4 and
                        // obsolete to 5. Any other status leaves the node's status unchanged.
                        if(status == SnmpStatus.CURRENT)
                            node.setStatus(3);
                        if(status == SnmpStatus.DEPRECATED)
                            node.setStatus(4);
                        if(status == SnmpStatus.MANDATORY)
                            node.setStatus(2);
                        if(status == SnmpStatus.OBSOLETE)
                            node.setStatus(5);
                        if(status == SnmpStatus.OPTIONAL)
                            node.setStatus(1);
                    }
                    catch(Exception ex)
                    {
                        throw ex;
                    }

                    // Process the index
                    List indexValues = objType.getIndex();
                    // Index entries that are OID values become nodes and are appended in declared
                    // order; the order in which addIndex is called is kept.
                    for(Iterator j = indexValues.iterator(); j.hasNext();)
                    {
                        try
                        {
                            Object value = j.next();
                            if(value instanceof ObjectIdentifierValue)
                            {
                                MibNode indexNode = MibNode.getNode(toAsnIdentifier((ObjectIdentifierValue)value));
                                node.addIndex(indexNode);
                            }
                            else
                            {
                                // Index values other than OIDs are only logged
                                Trace.logError(strings[26], strings[23]);
                            }
                        }
                        catch(Exception ex)
                        {
                            throw ex;
                        }
                    }

                    // Get the defining symbol if any
                    MibType syntax = objType.getSyntax();
                    if(syntax != null)
                    {
                        // This is the name of the referenced type definition, if any, not the base
                        // type. It is set before the type branch below because the StringType case
                        // reads it back.
                        MibTypeSymbol typeSymbol = syntax.getReferenceSymbol();
                        try
                        {
                            if(typeSymbol != null)
                                node.setTypeSymbol(typeSymbol.getName());
                        }
                        catch(Exception ex)
                        {
                            throw ex;
                        }
                    }

                    // Process the type (MibNode type codes)
                    try
                    {
                        // A null syntax matches none of these checks and ends in the final branch
                        // with code 255.
                        if(syntax instanceof IntegerType)
                        {
                            node.setType(1);
                            // Named numbers become enum values, and range or single-value
                            // restrictions become int constraints through applyConstraint.
                            applyEnumValues(node,
                                    ((IntegerType)syntax).getAllSymbols());
                            applyConstraint(node, ((IntegerType)syntax)
                                    .getConstraint());
                        }
                        else if(syntax instanceof RealType)
                        {
                            node.setType(2);
                        }
                        else if(syntax instanceof StringType)
                        {
                            // Strings start at code 3 and are refined to 6, 7, 8 or 9 when the
                            // type symbol matches, ignoring case, one of four names from the
                            // table. The refinement must come before applyConstraint, because its
                            // size-range branch checks for codes 6 and 7.
                            node.setType(3);
                            if (node.getTypeSymbol() != null)
                            {
                                if(node.getTypeSymbol().equalsIgnoreCase(strings[13]))
                                    node.setType(7);                            
                                else if(node.getTypeSymbol().equalsIgnoreCase(strings[25]))
                                    node.setType(6);
                                else if(node.getTypeSymbol().equalsIgnoreCase(strings[17]))
                                    node.setType(8);
                                else if(node.getTypeSymbol().equalsIgnoreCase(strings[24]))
                                    node.setType(9);
                            }
                            applyConstraint(node, ((StringType)syntax)
                                    .getConstraint());
                        }
                        else if(syntax instanceof SequenceType)
                        {
                            node.setType(4);
                        }
                        else if(syntax instanceof SequenceOfType)
                        {
                            node.setType(5);
                            applyConstraint(node, ((SequenceOfType)syntax)
                                    .getConstraint());
                        }
                        else if(syntax instanceof BitSetType)
                        {
                            // BITS shares code 3 with plain strings, and its named bits are stored
                            // as enum values.
                            node.setType(3);
                            applyEnumValues(node,
                                    ((BitSetType)syntax).getAllSymbols());
                            applyConstraint(node, ((BitSetType)syntax)
                                    .getConstraint());
                        }
                        else
                        {
                            node.setType(255);
                        }
                    }
                    catch(Exception ex)
                    {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Compound constraints are flattened recursively, so each leaf constraint becomes its own
     * entry on the node. A null constraint adds nothing.
     */
    private static void applyConstraint(MibNode node, Constraint constraint)
    {
        if(constraint == null)
            return;
        if(constraint instanceof CompoundConstraint)
        {
            ArrayList list = ((CompoundConstraint)constraint)
                    .getConstraintList();
            for(Iterator i = list.iterator(); i.hasNext();)
            {
                applyConstraint(node, (Constraint)i.next());
            }
            return;
        }
        if(constraint instanceof SizeConstraint)
        {
            // A single size value gives a string-length constraint with equal bounds whatever the
            // node type, so SIZE(4) yields (4, 4). A size range gives a string-length constraint
            // for codes 6 and 7 and a byte-array-length constraint otherwise. Any other entry kind
            // is ignored. Non-numeric bounds make parseInt throw, which propagates out of the
            // load.
            ArrayList values = ((SizeConstraint)constraint).getValues();
            for(Iterator i = values.iterator(); i.hasNext();)
            {
                Constraint current = (Constraint)i.next();
                if(current instanceof ValueConstraint)
                {
                    int length = Integer.parseInt(((ValueConstraint)current)
                            .getValue().toString());
                    node.addConstraint(new StringLengthMibConstraint(length, length));
                }
                else if(current instanceof ValueRangeConstraint)
                {
                    int lower = Integer.parseInt(((ValueRangeConstraint)current)
                            .getLowerBound().toString());
                    int upper = Integer.parseInt(((ValueRangeConstraint)current)
                            .getUpperBound().toString());
                    if((node.getType() == 6)
                            || (node.getType() == 7))
                    {
                        node.addConstraint(new StringLengthMibConstraint(lower, upper));
                    }
                    else
                    {
                        node.addConstraint(new ByteArrayLengthMibConstraint(lower, upper));
                    }
                }

            }
            return;
        }
        if(constraint instanceof ValueConstraint)
        {
            // A single allowed value, for example 5, becomes IntMibConstraint(5). parseInt throws
            // for text outside the int range or text that is not a number.
            int value = Integer.parseInt(((ValueConstraint)constraint)
                    .getValue().toString());
            node.addConstraint(new IntMibConstraint(value));
            return;
        }
        if(constraint instanceof ValueRangeConstraint)
        {
            // Bounds are parsed as long so that values beyond the int range can be clamped instead
            // of failing. A bound that is not a number keeps this default and leaves that end
            // open. For 0..4294967295 the upper bound parses, is clamped to 2147483647, and gives
            // IntRange(0, 2147483647).
            long lower = Integer.MIN_VALUE;
            try
            {
                lower = Long.parseLong(((ValueRangeConstraint)constraint)
                        .getLowerBound().toString());
            }
            catch(NumberFormatException nfe)
            {
                // not a number
            }
            long upper = Integer.MAX_VALUE;
            try
            {
                upper = Long.parseLong(((ValueRangeConstraint)constraint)
                        .getUpperBound().toString());
            }
            catch(NumberFormatException nfe)
            {
                // not a number
            }
            // Clamping keeps both values inside the int range, so the casts below do not wrap.
            if (lower < Integer.MIN_VALUE) lower = Integer.MIN_VALUE;
            if (upper > Integer.MAX_VALUE) upper = Integer.MAX_VALUE;
            node.addConstraint(new IntRangeMibConstraint((int)lower, (int)upper));
            return;
        }
        // Other constraint kinds are only logged
        Trace.logError(strings[11], strings[12]);
    }

    /**
     * Adds each symbol's name and value text in array order; a null array adds nothing.
     */
    private static void applyEnumValues(MibNode node,
            MibValueSymbol[] enumValues)
    {
        if(enumValues == null)
            return;
        for(int i = 0; i < enumValues.length; i++)
        {
            node.addEnumValue(enumValues[i].getName(), enumValues[i].getValue().toString());
        }
    }

    /**
     * Flips the lowest bit only when the string has exactly one character; for example, code 98
     * becomes 99 and 99 becomes 98. Empty or longer strings come back unchanged as a new char
     * array.
     */
    private static char[] toXorChars(String inStr)
    {
        char[] outStr = inStr.toCharArray();
        
        if (outStr.length == 1)
        {
            outStr[0] ^= 1;
        }
        
        return outStr;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so position 7 uses
     * the case-2 key 109. XOR with the same key twice restores the original, so this routine both
     * encodes and decodes. The caller's array is overwritten.
     */
    private static String decodeString(char[] inStr)
    {
        int len = inStr.length;
        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    inStr[i] ^= 13;
                    break;
                case 1:
                    inStr[i] ^= 72;
                    break;
                case 2:
                    inStr[i] ^= 109;
                    break;
                case 3:
                    inStr[i] ^= 66;
                    break;
                default:
                    inStr[i] ^= 1;
                    break;
            }
        }
        
        // intern() ensures that Strings with the same content are the 
        // same object.
        return new String(inStr).intern();
    }
}
