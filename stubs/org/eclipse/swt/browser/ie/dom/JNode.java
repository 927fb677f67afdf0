/*
 * Stand-in for the renderer's DOM binding, JNode: every page node handed to Java is one. Served by
 * IEDomBinding, like every J* type.
 */
package org.eclipse.swt.browser.ie.dom;

import org.w3c.dom.Node;

public interface JNode extends Node {
}
