/*
 * Stand-in for the renderer's DOM binding, JHTMLTableRowElement: a TR element.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLTableRowElement;

public interface JHTMLTableRowElement extends JHTMLElement, HTMLTableRowElement {
}
