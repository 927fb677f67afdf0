/*
 * Stand-in for the renderer's DOM binding, JHTMLElement: an element of the page.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.eclipse.swt.ole.win32.Variant2;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLElement;

public interface JHTMLElement extends HTMLElement {
	void addEventListener(String type, EventListener listener, boolean useCapture);

	void removeEventListener(String type, EventListener listener, boolean useCapture);

	String getOuterHTML();

	void setOuterHTML(String html);

	CSSStyleDeclaration getStyle();

	void setContentEditable(String editable);

	void scrollIntoView(Variant2 alignToTop);
}
