package com.calvabex.alertbar;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a small XML feed (the live-TV RSS) into a DOM and gives the text of an element's children.
 */
public class XmlDOMParser {

	public Document getDocument(InputStream inStream) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.parse(inStream);
		// normalize() merges adjacent text nodes and removes empty ones before any value is read.
		doc.getDocumentElement().normalize();
		return doc;
	}

	/** The text of the first child element with the given tag, or "" when there is none. */
	public String getValue(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		// Only the first match is read, and getElementsByTagName searches all descendants, not
		// just children. Of that element, only direct text and CDATA children are joined; text
		// inside nested elements is left out.
		for (Node child = nodes.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString().trim();
	}
}
