package com.ibm.rcp.rte.internal;

import org.eclipse.swt.graphics.Color;

import com.ibm.rcp.rte.RichTextEditor;

/**
 * The tool palette above an editor. The editors cast it to Composite. The constants are the
 * bits of the editor's toolbar style, one per tool group.
 */
public interface ToolPalette {
	/** Font name. */
	public static final int FONT_NAME = 0x1;
	/** Font size, 1 to 7. */
	public static final int FONT_SIZE = 0x2;
	/** Bold, italic, underline, strike-through. */
	public static final int FONT_STYLE = 0x4;
	/** Text and highlight colour. */
	public static final int COLOR = 0x8;
	/** Left, centre, right, justify. */
	public static final int ALIGNMENT = 0x10;
	/** Numbered and bulleted lists. */
	public static final int LIST = 0x20;
	/** Indent, outdent. */
	public static final int INDENT = 0x40;
	/** Cut, copy, paste. */
	public static final int CLIPBOARD = 0x80;
	/** Undo, redo. */
	public static final int UNDO_REDO = 0x100;
	/** Paragraph style: Normal, Heading 1 to 6. */
	public static final int PARAGRAPH_STYLE = 0x200;
	/** Link, unlink, horizontal rule. */
	public static final int LINK = 0x400;
	/** Insert table, insert and delete rows and columns. */
	public static final int TABLE = 0x800;
	/** Find, replace, spell check, background spell checking. */
	public static final int SPELLING = 0x1000;

	/**
	 * Must be set before any tool is used; the tools act on this editor.
	 */
	public void setEditAPI(RichTextEditor editor);

	/**
	 * Called after each completed load: follow the editor's cursor info to show the tool states.
	 */
	public void startUpdateListener();

	/**
	 * Read-only and locked each disable every tool; either one is enough.
	 */
	public void setReadOnly(boolean readOnly);

	/**
	 * Colours the tool bars only; the combos keep their colour.
	 */
	public void setBarBackGround(Color color);

	/**
	 * Independent of read-only: the tools are enabled again only when both are off.
	 */
	public void setLocked(boolean locked);

	public boolean getLocked();
}
