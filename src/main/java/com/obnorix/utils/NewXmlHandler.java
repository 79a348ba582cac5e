package com.obnorix.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of Bundles from SAX events. Each element becomes a child Bundle stored in its
 * parent under the element's local name.
 */
public class NewXmlHandler extends DefaultHandler {

	private static final String kXMLReaderTextNodeKey = "text";
	private static final String TYPE_TAG = "type";

	private ArrayList<Bundle> dictionaryStack;
	private String textInProgress;

	public Bundle getXmBundleData() {

		// Index 0 is the root Bundle made in startDocument. The document element sits inside it
		// under its own name.
		return dictionaryStack.get(0);
	}

	@Override
	public void startDocument() throws SAXException {
		dictionaryStack = new ArrayList<Bundle>();
		dictionaryStack.add(new Bundle());

		textInProgress = new String();
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		Bundle parentDict = dictionaryStack.get(dictionaryStack.size() - 1);
		Bundle childDict = new Bundle();
		for (int index = 0; index < atts.getLength(); index++) {
			String key = atts.getLocalName(index);
			String value;
			if (key.equalsIgnoreCase(TYPE_TAG)) {
				// For a "type" attribute in any letter case, only the part after the last colon is
				// kept. For example, "xs:string" becomes "string".
				String[] array = atts.getValue(index).split(":");
				value = array[array.length - 1];
			} else {
				value = atts.getValue(index);
			}
			childDict.putString(key, value);
		}
		// A repeated sibling name turns the single Bundle into a ParcelableBundleArrayList. The
		// earlier Bundle goes in first, so document order is kept.
		if (parentDict.containsKey(localName)) {
			ParcelableBundleArrayList array;
			Parcelable existingValue = parentDict.getParcelable(localName);
			if (existingValue instanceof ParcelableBundleArrayList) {
				array = (ParcelableBundleArrayList) existingValue;
			} else {
				array = new ParcelableBundleArrayList();
				Bundle earlierDict = parentDict.getBundle(localName);
				if (earlierDict == null) {
					earlierDict = new Bundle();
					earlierDict.putString(kXMLReaderTextNodeKey, parentDict.getString(localName));
				}
				array.add(earlierDict);
				parentDict.remove(localName);
				parentDict.putParcelable(localName, array);
			}

			array.add(childDict);
		} else {
			parentDict.putBundle(localName, childDict);
		}
		dictionaryStack.add(childDict);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		Bundle dictInProgress = dictionaryStack.get(dictionaryStack.size() - 1);
		dictionaryStack.remove(dictionaryStack.size() - 1);
		textInProgress = textInProgress.trim();
		// Text on an element that has attributes or children, or that sits in a repeated-sibling
		// array, is stored under "text". Any other element with only text is replaced in its
		// parent by a plain string. An element with neither is removed from its parent, or kept
		// as an empty Bundle when it sits in a repeated-sibling array.
		if (textInProgress.length() > 0) {
			if (dictInProgress.size() > 0) {
				dictInProgress.putString(kXMLReaderTextNodeKey, textInProgress);
			} else {
				Bundle parentDict = dictionaryStack.get(dictionaryStack.size() - 1);
				if (parentDict.getParcelable(localName) instanceof ParcelableBundleArrayList) {
					dictInProgress.putString(kXMLReaderTextNodeKey, textInProgress);
				} else {
					parentDict.remove(localName);
					parentDict.putString(localName, textInProgress);
				}
			}

			textInProgress = new String();
		} else if(dictInProgress.size() == 0){
			Bundle parentDict = dictionaryStack.get(dictionaryStack.size() - 1);
			if (!(parentDict.getParcelable(localName) instanceof ParcelableBundleArrayList)) {
				parentDict.remove(localName);
			}
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) {

		// Each chunk is appended as it is; the text is trimmed when an element ends. The buffer is
		// cleared only when an element ends, so text before a child element goes to the child.
		textInProgress += new String(ch, start, length);
	}

}
