/*
 * Loads test MIB files with MibbleLoader and checks what it stores on the MibNode tree: OID,
 * access, status and type numbers, enum symbols, type symbols, constraints, table indexes and the
 * MIB each node came from. Loading a directory must resolve imports across files, and a file with
 * a syntax error must throw IOException.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MibbleLoaderTest
{
    static File resource(String name) throws Exception
    {
        // Resolves a classpath resource to a File. For a missing name, getResource returns null
        // and this line throws.
        return new File(MibbleLoaderTest.class.getResource("/" + name).toURI());
    }

    /** The node of that name, after checking what MibbleLoader set on it. */
    private static MibNode node(String name, String oid, boolean readable, boolean writable, int status, int type)
    {
        MibNode node = MibNode.getRoot().findDescendent(name);
        assertEquals(oid, node.getOid().getStringValue());
        // Comparing the four values as one list reports them all in a single failure message,
        // labelled with the node's name.
        assertEquals(List.of(readable, writable, status, type),
                List.of(node.isReadable(), node.isWritable(), node.getStatus(), node.getType()), name);
        return node;
    }

    @Test
    void loadMibSetsEachNode() throws Exception
    {
        MibbleLoader.loadMib(resource("mibs/TEST-DEVICE-MIB.mib"));
        String device = "1.3.6.1.4.1.99999.7.";

        MibNode mode = node("devMode", device + "1", true, true, 3, 1);
        assertEquals(Set.of("TEST-DEVICE-MIB"), mode.getMibs());
        // This string matches only if getSymbols keeps insertion order.
        assertEquals("{off=1, on=2, auto=3}", mode.getSymbols().toString());
        assertEquals(List.of(), mode.getConstraints());

        MibNode level = node("devLevel", device + "2", true, false, 4, 1);
        assertEquals("DevPercent", level.getTypeSymbol());
        assertEquals(List.of(new IntRangeMibConstraint(0, 100)), level.getConstraints());

        // the text type names are hidden strings, so a sized string stays type 3 with byte lengths
        ByteArrayLengthMibConstraint label = (ByteArrayLengthMibConstraint)node("devLabel", device + "3", true, true, 5, 3)
                .getConstraints().get(0);
        assertEquals(List.of(1, 16), List.of(label.getLow(), label.getHigh()));

        node("devKey", device + "4", false, true, 2, 3);

        // Single values come back as IntMibConstraint and a range as IntRangeMibConstraint, in the
        // order they are listed.
        List<MibConstraint> slot = node("devSlot", device + "5", true, false, 1, 1).getConstraints();
        assertEquals(3, slot.size());
        assertEquals(List.of(1, 3), List.of(((IntMibConstraint)slot.get(0)).getValue(), ((IntMibConstraint)slot.get(1)).getValue()));
        assertEquals(new IntRangeMibConstraint(5, 7), slot.get(2));

        assertEquals("{alarm=0, busy=1}", node("devFlags", device + "6", true, false, 3, 3).getSymbols().toString());

        node("devPortTable", device + "10", false, false, 3, 5);
        // The table has type 5 and its entry type 4, and the entry's getIndex lists the index
        // column node.
        MibNode entry = node("devPortEntry", device + "10.1", false, false, 3, 4);
        assertEquals("DevPortEntry", entry.getTypeSymbol());
        MibNode index = node("devPortIndex", device + "10.1.1", false, false, 3, 1);
        assertEquals(List.of(index), entry.getIndex());
        StringLengthMibConstraint name = (StringLengthMibConstraint)node("devPortName", device + "10.1.2", true, true, 3, 3)
                .getConstraints().get(0);
        // A fixed size shows as a low and a high that are both 4.
        assertEquals(List.of(4, 4), List.of(name.getLow(), name.getHigh()));
    }

    @Test
    void loadDirectoryResolvesImport() throws Exception
    {
        MibbleLoader.loadMib(resource("mibs"));

        // devLoad is defined in the second file and uses DevPercent from the first, so its 0 to
        // 100 range is present only if the import was resolved.
        MibNode load = node("devLoad", "1.3.6.1.4.1.99999.7.20", true, false, 3, 1);
        assertEquals(Set.of("TEST-DEVICE-EXT-MIB"), load.getMibs());
        assertEquals("DevPercent", load.getTypeSymbol());
        assertEquals(List.of(new IntRangeMibConstraint(0, 100)), load.getConstraints());
        // Loading the directory must not add the extension MIB to nodes that belong to the first
        // MIB.
        assertEquals(Set.of("TEST-DEVICE-MIB"), MibNode.getRoot().findDescendent("devMode").getMibs());
    }

    @Test
    void syntaxErrorThrowsIOException()
    {
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(resource("mibs-broken/TEST-BROKEN-MIB.mib")));
    }
}
