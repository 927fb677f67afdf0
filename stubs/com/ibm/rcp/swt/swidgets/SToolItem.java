// Stand-in for the extended widget set's tool item (com.ibm.rcp.swt.swidgets.SToolItem): here an
// SWT ToolItem, which gives everything ToolPaletteEX and the editors use.
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SToolItem extends ToolItem {

	public SToolItem(ToolBar parent, int style) {
		super(parent, style);
	}

	protected void checkSubclass() {
		// a stand-in may subclass the SWT widget
	}
}
