/*
 * Fills the caller's list while a SAX parser walks a listing. Text is collected between a start
 * tag and its end tag. Each end tag then does one of four things: records the count, creates and
 * appends a new item, closes the current item, or hands the field to the item being filled.
 */
package com.mlsdev.android.vtuner.io;

import com.mlsdev.android.vtuner.data.ItemBase;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a listing: each Item element becomes the ItemBase its ItemType names, filled
 * through parse(tag, value), and every item carries the listing's ItemCount.
 */
public class ResponseParser extends DefaultHandler {
	private static final String ITEM_COUNT_TAG = "ItemCount";
	private static final String ITEM_TAG = "Item";
	private static final String ITEM_TYPE_TAG = "ItemType";

	private List<ItemBase> list;
	private ItemBase item;
	private String itemCount;
	private StringBuilder text = new StringBuilder();

	public ResponseParser(List<ItemBase> list) {
		this.list = list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing on every start tag keeps a parent element's text from running into its
		// children's text.
		text.setLength(0);
		if (ITEM_TAG.equals(localName)) {
			item = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		if (ITEM_COUNT_TAG.equals(localName)) {
			itemCount = value;
		} else if (ITEM_TYPE_TAG.equals(localName)) {
			// An unknown type gives null, so that item's fields are dropped until the next Item
			// element.
			item = ItemBase.createItem(value);
			if (item != null) {
				// Only items whose type comes after ItemCount in the document get the count.
				if (itemCount != null) {
					item.setItemCount(itemCount);
				}
				list.add(item);
			}
		} else if (ITEM_TAG.equals(localName)) {
			item = null;
		} else if (item != null) {
			item.parse(localName, value);
		}
	}
}
