// Stands in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes the
// request SoapObject as a SOAP 1.1 envelope and reads the reply body (the .NET asmx shape) back
// into SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Set by every caller; the reply read is the .NET shape either way. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply body, e.g. the METHODResult of a .NET reply; null if none. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.propertyValues.isEmpty() ? null : body.getProperty(0);
    }

    @Override
    public void write(Writer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writer.write("<v:Envelope xmlns:v=\"" + ENV + "\"><v:Header/><v:Body>");
        writer.write("<n0:" + request.name + " xmlns:n0=\"" + escape(request.namespace) + "\">");
        for (int i = 0; i < request.propertyNames.size(); i++) {
            String name = request.propertyNames.get(i);
            writer.write("<" + name + ">" + escape(String.valueOf(request.propertyValues.get(i))) + "</" + name + ">");
        }
        writer.write("</n0:" + request.name + "></v:Body></v:Envelope>");
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element envelope = document.getDocumentElement();
        Element body = envelope == null ? null : firstChild(envelope, "Body");
        if (body == null || !"Envelope".equals(envelope.getLocalName())) {
            throw new IOException("Not a SOAP envelope");
        }
        Element content = firstChild(body, null);
        if (content == null) {
            throw new IOException("Empty SOAP body");
        }
        if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element faultString = firstChild(content, "faultstring");
            throw new IOException("SOAP Fault: " + (faultString == null ? "" : faultString.getTextContent()));
        }
        bodyIn = read(content);
    }

    /** The element as a SoapObject of its children: a leaf child becomes a SoapPrimitive of its text. */
    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                object.addProperty(child.getLocalName(), firstChild(child, null) == null
                        ? new SoapPrimitive(child.getNamespaceURI(), child.getLocalName(), child.getTextContent())
                        : read(child));
            }
        }
        return object;
    }

    /** The first child element, with the given local name unless that is null. */
    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
