/*
 * Parses a request message text into a DOM with a builder that refuses DOCTYPEs, and checks that
 * the root element is "detail"; Detail then reads getRoot. The class also creates empty documents
 * and writes a document as indented text, the two steps Detail.toXml uses to produce a message.
 * newBuilder makes a fresh builder for each call, so no parser is shared between threads.
 */
package com.torravio.common.helper;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the text of a request message (the XML that Detail.toXml() writes).
 */
public class XMLParser {

    /** Root element of a request message. */
    public static final String ROOT = "detail";

    private final Element root;

    /**
     * Throws when the text is not XML or its root element is not a request message.
     */
    public XMLParser(String xml) throws Exception {
        if (xml == null) {
            throw new Exception("No message text");
        }
        // Malformed XML reaches the caller as SAXParseException through the error handler set in
        // newBuilder.
        Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
        root = doc.getDocumentElement();
        // Only the element name is checked here; the Detail constructor validates attributes and
        // children later.
        if (!ROOT.equals(root.getTagName())) {
            throw new Exception("Not a request message: root element <" + root.getTagName() + ">");
        }
    }

    public Element getRoot() {
        return root;
    }

    /**
     * An empty document to build a message in.
     */
    public static Document newDocument() {
        try {
            return newBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The document as indented text.
     */
    public static String toText(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The transformer's own declaration is suppressed and a fixed UTF-8 one is written
            // first with a newline, so the indented body starts on its own line.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Output property of the JDK's Apache-derived transformer that sets two spaces per
            // nesting level.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the message", e);
        }
    }

    // No DTDs or external entities; parse errors are thrown, not printed
    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes parsing fail, which rules out DTD-defined entities altogether.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new ErrorHandler() {
            // Warnings are dropped, while errors and fatal errors are rethrown, so the parse stops
            // instead of printing to standard error.
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return b;
    }
}
