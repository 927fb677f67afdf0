/*
 * Stand-in for the renderer's DOM binding, JHTMLBRElement: a BR element.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLBRElement;

public interface JHTMLBRElement extends JHTMLElement, HTMLBRElement {
}
