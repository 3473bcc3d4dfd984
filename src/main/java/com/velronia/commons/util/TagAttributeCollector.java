package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Parser callback that collects the values of one attribute of one tag, both matched ignoring
 * case. attributes stays null until a value is found.
 */
final class TagAttributeCollector extends HTMLEditorKit.ParserCallback {

	List attributes;
	private String tagName;
	private String attributeName;

	/**
	 * The parser argument is not stored.
	 */
	TagAttributeCollector(HtmlTagParser parser, String tagName, String attributeName) {
		this.tagName = tagName;
		this.attributeName = attributeName;
	}

	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		collect(t, a);
	}

	@Override
	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		collect(t, a);
	}

	private void collect(HTML.Tag t, MutableAttributeSet a) {
		if (!t.toString().equalsIgnoreCase(tagName))
			return;
		Enumeration names = a.getAttributeNames();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			if (name.toString().equalsIgnoreCase(attributeName)) {
				if (attributes == null)
					attributes = new ArrayList(5);
				attributes.add(a.getAttribute(name).toString());
			}
		}
	}
}
