/*
 * Parses an XML string into a nested Bundle: a namespace-aware SAX reader feeds NewXmlHandler, and
 * the handler's root Bundle is returned once the parse finishes. On any exception the message is
 * logged and null is returned, so callers must check for null.
 */
package com.obnorix.utils;

import android.os.Bundle;

import com.obnorix.custom.ALog;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NewXmlReader {
	public Bundle getBundleFromXML(String xmlString) {
		Bundle xmlData = null;
		try {
			/* Handling XML */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler keys entries by localName, which SAX fills in only when namespace
			// processing is on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			/* Do not resolve external entities, where the parser allows it */
			try {
				// A reader that does not recognise these features throws SAXException, which is
				// swallowed so that parsing still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}

			/* Handler that collects the XML tags */
			NewXmlHandler xmlHandler = new NewXmlHandler();
			xr.setContentHandler(xmlHandler);

			InputSource inputSource = new InputSource();

			inputSource.setEncoding("UTF-8");

			inputSource.setCharacterStream(new StringReader(xmlString));
			/* Parsing the XML */
			xr.parse(inputSource);
			xmlData = xmlHandler.getXmBundleData();

		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return xmlData;
	}
}
