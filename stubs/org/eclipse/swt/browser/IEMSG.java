/*
 * Stand-in for the renderer's window message (org.eclipse.swt.browser.IEMSG) given to a
 * TranslateAcceleratorListener: message 256 (key down) or 257 (key up), wParam the Windows
 * virtual-key code.
 */
package org.eclipse.swt.browser;

public class IEMSG {
	public int message;
	public int wParam;
}
