/*
 * Parses an XML string into a DOM document and reads a node's text, with empty text for a null
 * node.
 */
package com.dalromex.easicall.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

	/**
	 * Malformed XML makes parse throw to the caller.
	 */
	public static Document createDocument(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The node's text; empty for a missing node.
	 */
	public static String getNodeTextValue(Node node) {
		return node == null ? "" : node.getTextContent();
	}
}
