/*
 * Stand-in for the Edge-based browser control (org.eclipse.swt.browser.EdgeBrowser): SWT's own
 * Browser (WebKitGTK here; getBrowserType() says so) with the same ie.dom binding as DOMBrowser.
 * getDocument() and getHTMLWindow() are those of the last completed load (null before the first).
 */
package org.eclipse.swt.browser;

import org.eclipse.swt.browser.ie.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.ie.dom.html.JHTMLWindow;
import org.eclipse.swt.widgets.Composite;

public class EdgeBrowser extends Browser {
	private final IEDomBinding dom;
	boolean skipAccelerator;

	public EdgeBrowser(Composite parent, int style) {
		super(parent, style);
		dom = new IEDomBinding(this);
	}

	/** Keeps whether the host's accelerators are to be skipped while the browser has focus. */
	public void setSkipAccelerator(boolean skip) {
		skipAccelerator = skip;
	}

	/** Opens the engine's print dialog. */
	public void print() {
		dom.print();
	}

	public JHTMLDocument getDocument() {
		return (JHTMLDocument) dom.document;
	}

	public JHTMLWindow getHTMLWindow() {
		return (JHTMLWindow) dom.window;
	}
}
