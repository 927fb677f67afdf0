/*
 * Stand-in for the renderer's DOM binding, JHTMLControlRange: IE's control range: the selected
 * elements of a control selection.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLElement;

public interface JHTMLControlRange {
	int getLength();

	HTMLElement item(int index);
}
