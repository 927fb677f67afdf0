/*
 * Stand-in for the renderer's DOM binding, JEvent: a page event handed to a Java listener. The
 * getters read the kept event object; the listener runs after the page's dispatch has ended, so
 * preventDefault and stopPropagation come too late to change anything.
 */
package org.eclipse.swt.browser.ie.dom.events;

import org.w3c.dom.events.Event;

public interface JEvent extends Event {
	int getKeyCode();

	boolean getCtrlKey();

	boolean getShiftKey();

	boolean getAltKey();
}
