/*
 * Loads the test MIB and exports it to XML twice, first without and then with descriptions. Each
 * result is parsed with the JDK DOM parser, and its node elements are compared in order with the
 * MIB's nodes.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MibXmlExporterTest
{
    private static Element export(MibXmlExporter exporter) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The named MIB is written to the stream and parsed back to its root element, so the test
        // can query elements by tag.
        exporter.export("TEST-DEVICE-MIB", out);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    }

    @Test
    void exportHoldsEveryNodeAndDescriptionsOnlyWhenAsked() throws Exception
    {
        MibbleLoader.loadMib(MibbleLoaderTest.resource("mibs/TEST-DEVICE-MIB.mib"));
        MibXmlExporter exporter = new MibXmlExporter();
        Element plain = export(exporter);
        exporter.setExportDescriptions(true);
        Element described = export(exporter);

        List<MibNode> nodes = Mib.getAllMibs().get("TEST-DEVICE-MIB");
        NodeList elements = described.getElementsByTagName("node");
        // The per-index comparison relies on the exporter writing nodes in the same order as
        // getAllMibs lists them.
        assertEquals(11, nodes.size());
        assertEquals(11, elements.getLength());
        for (int i = 0; i < nodes.size(); i++)
        {
            Element element = (Element)elements.item(i);
            assertEquals(nodes.get(i).getOid().getStringValue(), element.getAttribute("oid"));
            assertEquals(nodes.get(i).getName(), element.getAttribute("name"));
        }
        assertEquals(0, plain.getElementsByTagName("description").getLength());
        // Description elements appear only after setExportDescriptions(true), and ten of the
        // eleven nodes get one; the first one's text is checked exactly.
        assertEquals(10, described.getElementsByTagName("description").getLength());
        assertEquals("Operating mode.", described.getElementsByTagName("description").item(0).getTextContent());
    }
}
