// Replacement for Jasper's former org.apache.jasper.xmlparser.ParserUtils (gone from Jasper 9), on the JDK's DOM parser.
package org.apache.jasper.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jasper.JasperException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the stream with the JDK's DOM parser into a tree of TreeNodes that keeps element names,
 * text and nesting, but drops every attribute, unlike Jasper's ParserUtils, which copied
 * attributes onto each TreeNode.
 */
public class ParserUtils {
    /**
     * Parses the document without validation and without fetching external DTDs or schemas,
     * and returns its root element as a tree. Element names are local names (no prefix).
     */
    public TreeNode parseXMLDocument(String location, InputStream is) throws JasperException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(is);
            source.setSystemId(location);
            return convert(builder.parse(source).getDocumentElement(), null);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new JasperException(location, e);
        }
    }

    private static TreeNode convert(Element element, TreeNode parent) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        TreeNode node = new TreeNode(name, parent);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                convert((Element) child, node);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                node.appendBody(child.getNodeValue());
            }
        }
        return node;
    }
}
