/*
 * Stand-in for the renderer's accelerator hook (org.eclipse.swt.browser.TranslateAcceleratorListener):
 * DOMBrowser asks it about each key down and up before the page gets the key.
 */
package org.eclipse.swt.browser;

public interface TranslateAcceleratorListener {
	/** Returns true to consume the key: the page then does not see it. */
	boolean translateAccelerator(IEMSG msg);
}
