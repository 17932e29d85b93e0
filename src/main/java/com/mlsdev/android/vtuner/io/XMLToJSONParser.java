package com.mlsdev.android.vtuner.io;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that copies a listing into the JSONObject it is given: an element with text becomes
 * a string under its tag, an element with children an object, and repeated tags an array.
 */
public class XMLToJSONParser extends DefaultHandler {

	private Stack<JSONObject> objects = new Stack<JSONObject>();
	private StringBuilder text = new StringBuilder();
	private boolean hasChildren;

	public XMLToJSONParser(JSONObject json) {
		objects.push(json);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		objects.push(new JSONObject());
		text.setLength(0);
		hasChildren = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		JSONObject element = objects.pop();
		try {
			if (hasChildren) {
				objects.peek().accumulate(localName, element);
			} else {
				objects.peek().accumulate(localName, text.toString().trim());
			}
		} catch (JSONException e) {
			throw new SAXException(e);
		}
		text.setLength(0);
		hasChildren = true;
	}
}
