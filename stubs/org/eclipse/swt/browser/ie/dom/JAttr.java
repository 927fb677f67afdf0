/*
 * Stand-in for the renderer's DOM binding, JAttr: an attribute node of the page.
 */
package org.eclipse.swt.browser.ie.dom;

import org.w3c.dom.Attr;

public interface JAttr extends Attr {
}
