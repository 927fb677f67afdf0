/*
 * Stand-in for the Edge-based browser control (org.eclipse.swt.browser.EdgeBrowser): SWT's own
 * Browser (WebKitGTK here; getBrowserType() says so) with the same ie.dom binding as DOMBrowser.
 * getDocument() and getHTMLWindow() are those of the last completed load (null before the first).
 * setText and setUrl called while a completed load is being told start after it.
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

	public boolean setText(String html, boolean trusted) {
		return dom.completing ? later(() -> super.setText(html, trusted)) : super.setText(html, trusted);
	}

	public boolean setUrl(String url, String postData, String[] headers) {
		return dom.completing ? later(() -> super.setUrl(url, postData, headers))
				: super.setUrl(url, postData, headers);
	}

	/**
	 * A load asked for while a completed load is being told starts after every listener has heard
	 * of it, as the engine navigates asynchronously.
	 */
	private boolean later(Runnable load) {
		getDisplay().asyncExec(() -> {
			if (!isDisposed())
				load.run();
		});
		return true;
	}

	public JHTMLDocument getDocument() {
		return (JHTMLDocument) dom.document;
	}

	public JHTMLWindow getHTMLWindow() {
		return (JHTMLWindow) dom.window;
	}
}
