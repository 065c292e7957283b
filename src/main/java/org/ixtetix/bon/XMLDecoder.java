/*
 * Builds nested ordered maps from XML as the callback target of QDParser. startDocument creates a
 * root map, startElement pushes the current map on a stack and makes a new element map current,
 * and endElement pops back without checking the tag. Attributes and trimmed text go into the
 * current element. Each element becomes either a keyed field or an entry of an "elements" list,
 * depending on elementAsField and depth.
 */
package org.ixtetix.bon;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.ixtetix.bon.parser.qdxml.DocHandler;
import org.ixtetix.bon.parser.qdxml.QDParser;

@SuppressWarnings("unchecked")
public class XMLDecoder implements DocHandler {
	private InputStreamReader isr;

	private Map container;

	private Stack stack;

	private boolean elementAsField = false;

	private int indexedLevel;

	public XMLDecoder(InputStream in) {
		this.isr = new InputStreamReader(in);
		container = null;
		stack = new Stack();
	}

	public Object decode(boolean elementAsField, int indexedLevel)
			throws IOException, BONException {
		this.elementAsField = elementAsField;
		this.indexedLevel = indexedLevel;

		try {
			QDParser.parse(this, isr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BONException("XML decode failed.");
		}
		// Returns the root map's first value. With decode()'s defaults the top element already
		// lands in the root's "elements" list, so that list is what comes back.
		return container.values().toArray()[0];
	}

	public Object decode() throws IOException, BONException {
		return decode(false, 0);
	}

	public void startDocument() throws Exception {
		if (container != null) {
			throw new Exception("Document start with a obsolete object.");
		}

		container = new LinkedHashMap();
	}

	public void endDocument() throws Exception {
		if (!stack.empty()) {
			throw new Exception("Document not well finished.");
		}
	}

	/**
	 * A repeated key turns the value into a list: the second field wraps the first, and later ones
	 * are appended.
	 */
	private void addField(String key, Object field) {
		Object sibling;
		if (container.containsKey(key)) {
			sibling = container.get(key);

			if (!(sibling instanceof List)) {
				List array = new ArrayList();
				array.add(sibling);
				container.put(key, array);
				sibling = array;
			}

			((List) sibling).add(field);
		} else {
			container.put(key, field);
		}
	}

	private void addElement(Object element) {
		List elements;
		if (!container.containsKey("elements")) {
			elements = new ArrayList();
			container.put("elements", elements);
		} else {
			elements = (ArrayList) container.get("elements");
		}
		elements.add(element);
	}

	public void startElement(String tag, Hashtable attributes) throws Exception {
		if (container != null) {
			stack.push(container);
		}

		Map element = new LinkedHashMap();
		// stack.size() counts the root map as 1; up to indexedLevel, elements become fields keyed
		// by their "id" attribute or else their tag.
		if (elementAsField || stack.size() <= indexedLevel) {
			if (attributes.containsKey("id")) {
				element.put("prototype", tag);
				addField((String) attributes.get("id"), element);
			} else {
				addField(tag, element);
			}
		} else {
			element.put("prototype", tag);
			addElement(element);
		}

		container = element;

		Iterator iter = attributes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			container.put(entry.getKey(), entry.getValue());
		}
	}

	public void endElement(String tag) throws Exception {
		if (!stack.empty()) {
			container = (Map) stack.pop();
		}
	}

	public void text(String str) throws Exception {
		str = str.trim();
		if (str.length() == 0) {
			return;
		}

		addField("content", str);
	}

}
