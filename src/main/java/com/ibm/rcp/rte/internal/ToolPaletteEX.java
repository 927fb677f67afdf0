package com.ibm.rcp.rte.internal;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.ibm.rcp.swt.swidgets.SToolItem;

/**
 * The tool palette on the extended widget set, used when the platform has the swtex bundle: the
 * same palette as ToolPaletteCommon, whose items are SToolItems.
 */
public class ToolPaletteEX extends ToolPaletteCommon {

	public ToolPaletteEX(Composite parent, int style, int toolbarStyle) {
		super(parent, style, toolbarStyle);
	}

	protected ToolItem createItem(ToolBar bar, int style) {
		// Every item becomes an SToolItem, since the base constructor builds them all through
		// this.
		return new SToolItem(bar, style);
	}

	/**
	 * Narrows the return type; the cast holds because createItem only makes SToolItems, and null
	 * stays null.
	 */
	public SToolItem getToolitem(String name) {
		return (SToolItem) super.getToolitem(name);
	}
}
