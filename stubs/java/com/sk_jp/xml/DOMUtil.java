/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.xml.DOMUtil): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML files to DOM.
 */
public class DOMUtil {

	/**
	 * Parses the file without validating and without loading an external DTD.
	 *
	 * @throws IOException when the file cannot be read or is no well-formed XML
	 */
	public static Document parse(File f) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(f);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("cannot parse " + f + ": " + e.getMessage(), e);
		}
	}
}
