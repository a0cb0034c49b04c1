package com.dalromex.easicall;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parsers as Android's are: Android's reader processes namespaces unless told not
 * to, so handlers get each element's local name (the JDK's leave it empty). The test JVM takes it
 * through the system property javax.xml.parsers.SAXParserFactory (pom.xml).
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException,
			SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
