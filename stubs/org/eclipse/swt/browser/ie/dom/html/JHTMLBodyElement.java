/*
 * Stand-in for the renderer's DOM binding, JHTMLBodyElement: a BODY element.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLBodyElement;

public interface JHTMLBodyElement extends JHTMLElement, HTMLBodyElement {
	/** A text range covering the whole body. */
	JHTMLTxtRange createTextRange();
}
