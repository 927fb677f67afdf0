/*
 * Stand-in for the renderer's DOM binding, JHTMLWindow: the page's window. focus() also gives the
 * browser control the keyboard focus; getEvent() is the event being handed to a Java listener, or
 * null.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.events.Event;

public interface JHTMLWindow {
	void focus();

	void scrollTo(int x, int y);

	JHTMLScreen getScreen();

	Event getEvent();

	/** The window's screen. */
	interface JHTMLScreen {
		int getWidth();
	}
}
