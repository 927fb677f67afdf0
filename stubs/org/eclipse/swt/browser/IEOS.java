/*
 * Stand-in for the renderer's OS calls (org.eclipse.swt.browser.IEOS): GetKeyState reports Ctrl
 * (17) and Shift (16) as the last key event of a DOMBrowser left them, with the 0x100 bit set
 * while held, as the negative SHORT of Windows has.
 */
package org.eclipse.swt.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

public class IEOS {
	private static final int[] SWT_KEYS = { SWT.CTRL, SWT.SHIFT, SWT.ALT, SWT.DEL, SWT.ARROW_LEFT,
			SWT.ARROW_UP, SWT.ARROW_RIGHT, SWT.ARROW_DOWN, SWT.PAGE_UP, SWT.PAGE_DOWN, SWT.END,
			SWT.HOME, SWT.INSERT };
	private static final int[] VIRTUAL_KEYS = { 17, 16, 18, 46, 37, 38, 39, 40, 33, 34, 35, 36, 45 };
	private static int keyState;

	public static short GetKeyState(int virtualKey) {
		// Only Ctrl and Shift ever read as held here; Windows GetKeyState reports any key.
		int mask = virtualKey == 17 ? SWT.CTRL : virtualKey == 16 ? SWT.SHIFT : 0;
		return (short) ((keyState & mask) != 0 ? 0xff80 : 0);
	}

	/** Follows the modifiers held after the SWT key event e. */
	static void track(Event e) {
		int key = e.keyCode & SWT.MODIFIER_MASK;
		keyState = e.type == SWT.KeyDown ? e.stateMask | key : e.stateMask & ~key;
	}

	/** The Windows virtual-key code of an SWT key code. */
	static int virtualKey(int keyCode) {
		for (int i = 0; i < SWT_KEYS.length; i++)
			if (SWT_KEYS[i] == keyCode)
				return VIRTUAL_KEYS[i];
		if (keyCode >= SWT.F1 && keyCode <= SWT.F12)
			return 112 + keyCode - SWT.F1;
		return keyCode >= 'a' && keyCode <= 'z' ? keyCode - 32 : keyCode;
	}
}
