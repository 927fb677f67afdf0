/*
 * Stand-in for the renderer's DOM binding, JHTMLTableCellElement: a TD or TH element.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLTableCellElement;

public interface JHTMLTableCellElement extends JHTMLElement, HTMLTableCellElement {
}
