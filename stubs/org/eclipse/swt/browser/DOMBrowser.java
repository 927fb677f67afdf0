/*
 * Stand-in for the IE-based browser control (org.eclipse.swt.browser.DOMBrowser): SWT's own
 * Browser (WebKitGTK here) with the document reached through the ie.dom binding (IEDomBinding).
 * getDocument() and getHTMLWindow() are those of the last completed load (null before the first).
 * Keys reach the TranslateAcceleratorListener from the SWT KeyDown and KeyUp events, before the
 * page gets them.
 */
package org.eclipse.swt.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ie.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.ie.dom.html.JHTMLWindow;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.Variant2;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class DOMBrowser extends Browser {
	private final IEDomBinding dom;
	private final SecuritySettings securitySettings = new SecuritySettings();
	private TranslateAcceleratorListener translateAcceleratorListener;

	public DOMBrowser(Composite parent, int style) {
		super(parent, style);
		dom = new IEDomBinding(this);
		Listener keys = new Listener() {
			public void handleEvent(Event e) {
				IEOS.track(e);
				if (translateAcceleratorListener == null)
					return;
				IEMSG msg = new IEMSG();
				msg.message = e.type == SWT.KeyDown ? 256 : 257;
				msg.wParam = IEOS.virtualKey(e.keyCode);
				if (translateAcceleratorListener.translateAccelerator(msg)) {
					// doit does not stop WebKit, which gets the key after this: the page drops it
					e.doit = false;
					dom.consumeKey(e.type == SWT.KeyDown ? "keydown" : "keyup", msg.wParam); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};
		addListener(SWT.KeyDown, keys);
		addListener(SWT.KeyUp, keys);
	}

	public JHTMLDocument getDocument() {
		return (JHTMLDocument) dom.document;
	}

	public JHTMLWindow getHTMLWindow() {
		return (JHTMLWindow) dom.window;
	}

	/** Print preview (2003) and page setup (2004) open the engine's print dialog. */
	public void execWB(int command, int options, Object in, Object out) {
		if (command == 2003 || command == 2004)
			dom.print();
	}

	public SecuritySettings getSecuritySettings() {
		return securitySettings;
	}

	/** null removes the listener. */
	public void setTranslateAcceleratorListener(TranslateAcceleratorListener listener) {
		translateAcceleratorListener = listener;
	}

	/** "TRUE" or "FALSE" for a state command (bold, justifyleft...), else the command's value. */
	public String getCommandValue(String command) {
		Variant2 value = getDocument().queryCommandValue(command);
		if (value.getType() == OLE.VT_BOOL)
			return value.getBoolean() ? "TRUE" : "FALSE"; //$NON-NLS-1$ //$NON-NLS-2$
		return value.getString();
	}
}
