/*
 * Stand-in for the renderer's DOM binding, JCSSStyleSheet: one of the page's style sheets.
 */
package org.eclipse.swt.browser.ie.dom.css;

import org.w3c.dom.css.CSSStyleSheet;

public interface JCSSStyleSheet extends CSSStyleSheet {
}
