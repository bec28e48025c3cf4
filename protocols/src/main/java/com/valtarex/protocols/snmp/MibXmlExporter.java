/*
 * Builds an XML document in memory for one MIB taken from Mib.getAllMibs(), with one node element
 * per MibNode in list order, and writes it indented to the caller's stream. export drives the
 * whole path, and toElement maps each node. toElement uses child to append sub-elements and range
 * to put kind, low and high on a constraint. The only state is the descriptions flag, which export
 * reads through toElement, so it must be set before the call it should affect.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the nodes of one loaded MIB as an XML document:
 * {@code <mib name><node name oid [type typeSymbol access status]>} with {@code <index>},
 * {@code <enum>}, {@code <constraint>} and, when asked, {@code <description>} elements.
 * Type and status are the MibNode codes; nodes with no OBJECT-TYPE carry only name and OID.
 */
public class MibXmlExporter
{
    /**
     * Defaults to false, so descriptions are left out until setExportDescriptions(true) is called.
     */
    private boolean exportDescriptions;

    public void setExportDescriptions(boolean exportDescriptions)
    {
        this.exportDescriptions = exportDescriptions;
    }

    /**
     * An unknown mibName is not an error: it yields a document holding only an empty mib element.
     */
    public void export(String mibName, OutputStream out) throws IOException
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element mib = doc.createElement("mib");
            mib.setAttribute("name", mibName);
            doc.appendChild(mib);
            List<MibNode> nodes = Mib.getAllMibs().get(mibName);
            // The null test sits in the loop condition, so a missing MIB skips the loop instead of
            // throwing.
            for (int i = 0; nodes != null && i < nodes.size(); i++)
            {
                mib.appendChild(toElement(doc, nodes.get(i)));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
        catch (ParserConfigurationException | TransformerException ex)
        {
            // Parser and transformer failures are wrapped so that callers deal with a single
            // IOException type.
            throw new IOException(ex);
        }
    }

    private Element toElement(Document doc, MibNode node)
    {
        Element element = doc.createElement("node");
        element.setAttribute("name", node.getName());
        element.setAttribute("oid", node.getOid().getStringValue());
        // A type of 0 leaves out type, typeSymbol, access and status, but index, enum and
        // constraint children are still added if the node has them.
        if (node.getType() != 0)
        {
            element.setAttribute("type", Integer.toString(node.getType()));
            if (node.getTypeSymbol() != null)
            {
                element.setAttribute("typeSymbol", node.getTypeSymbol());
            }
            // Access comes from two flags: readable and writable give read-write, readable alone
            // gives read-only, writable alone gives write-only, and neither gives not-accessible.
            element.setAttribute("access", node.isReadable() ? (node.isWritable() ? "read-write" : "read-only")
                    : (node.isWritable() ? "write-only" : "not-accessible"));
            element.setAttribute("status", Integer.toString(node.getStatus()));
        }
        for (MibNode indexNode : node.getIndex())
        {
            child(doc, element, "index").setAttribute("name", indexNode.getName());
        }
        // Enum elements follow the iteration order of the map returned by getSymbols.
        for (Map.Entry<String, String> symbol : node.getSymbols().entrySet())
        {
            Element enumValue = child(doc, element, "enum");
            enumValue.setAttribute("name", symbol.getKey());
            enumValue.setAttribute("value", symbol.getValue());
        }
        for (MibConstraint constraint : node.getConstraints())
        {
            Element limit = child(doc, element, "constraint");
            // A constraint of any other class still gets an empty constraint element with no
            // attributes.
            if (constraint instanceof IntMibConstraint)
            {
                // A single value gets only a value attribute and no kind.
                limit.setAttribute("value", Integer.toString(((IntMibConstraint)constraint).getValue()));
            }
            else if (constraint instanceof IntRangeMibConstraint)
            {
                // For example, an IntRangeMibConstraint of 0..255 becomes kind="value" low="0"
                // high="255".
                range(limit, "value", ((IntRangeMibConstraint)constraint).getLow(), ((IntRangeMibConstraint)constraint).getHigh());
            }
            else if (constraint instanceof StringLengthMibConstraint)
            {
                range(limit, "length", ((StringLengthMibConstraint)constraint).getLow(), ((StringLengthMibConstraint)constraint).getHigh());
            }
            else if (constraint instanceof ByteArrayLengthMibConstraint)
            {
                range(limit, "size", ((ByteArrayLengthMibConstraint)constraint).getLow(), ((ByteArrayLengthMibConstraint)constraint).getHigh());
            }
        }
        if (exportDescriptions && node.getDescription() != null)
        {
            child(doc, element, "description").setTextContent(node.getDescription());
        }
        return element;
    }

    /**
     * Returns the appended element so callers can set its attributes or text in the same
     * expression.
     */
    private static Element child(Document doc, Element parent, String name)
    {
        return (Element)parent.appendChild(doc.createElement(name));
    }

    private static void range(Element element, String kind, int low, int high)
    {
        element.setAttribute("kind", kind);
        element.setAttribute("low", Integer.toString(low));
        element.setAttribute("high", Integer.toString(high));
    }
}
