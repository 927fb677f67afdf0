/*
 * Stand-in for the renderer's DOM binding, JHTMLDocument: the page's document. getSelection() is
 * IE's document.selection; getParentWindow() is the document's window.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.eclipse.swt.browser.ie.dom.css.JCSSStyleSheet;
import org.eclipse.swt.ole.win32.Variant2;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.stylesheets.StyleSheetList;

public interface JHTMLDocument extends HTMLDocument {
	void addEventListener(String type, EventListener listener, boolean useCapture);

	void removeEventListener(String type, EventListener listener, boolean useCapture);

	boolean execCommand(String command);

	boolean execCommand(String command, boolean showUI, String value);

	boolean queryCommandEnabled(String command);

	boolean queryCommandIndeterm(String command);

	boolean queryCommandState(String command);

	boolean queryCommandSupported(String command);

	Variant2 queryCommandValue(String command);

	JHTMLSelection getSelection();

	StyleSheetList getStyleSheets();

	/** Adds a style sheet (a link to url, or an empty style element) at index of the list. */
	JCSSStyleSheet createStyleSheet(String url, int index);

	void setDesignMode(String mode);

	JHTMLWindow getParentWindow();
}
