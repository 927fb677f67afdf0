/*
 * Stand-in for the renderer's DOM binding, JHTMLParagraphElement: a P element.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLParagraphElement;

public interface JHTMLParagraphElement extends JHTMLElement, HTMLParagraphElement {
}
