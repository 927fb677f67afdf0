package com.ibm.rcp.rte.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RichTextEditor;

/**
 * The tool palette on SWT ToolItems: one tool bar for each tool group the toolbar style asks for
 * (the constants of ToolPalette), wrapping onto more rows when the editor is narrow. Every tool
 * calls the editor's own method. Items are named after the editor command they give, so the check
 * items follow the cursor info of the same name. Subclasses choose the kind of item through
 * createItem.
 */
public class ToolPaletteCommon extends Composite implements ToolPalette {
	/**
	 * Offered in the editable font combo; a typed name is passed on as typed when Enter is
	 * pressed.
	 */
	private static final String[] FONT_NAMES = { "Arial", "Courier New", "Georgia", "Tahoma",
			"Times New Roman", "Verdana" };
	/**
	 * The 1 to 7 scale, passed to setFontSize as text.
	 */
	private static final String[] FONT_SIZES = { "1", "2", "3", "4", "5", "6", "7" };
	/**
	 * Passed to formatBlock as shown; entry 1, "Heading 1", gives an h1.
	 */
	private static final String[] PARAGRAPH_STYLES = { "Normal", "Heading 1", "Heading 2",
			"Heading 3", "Heading 4", "Heading 5", "Heading 6" };

	protected RichTextEditor editor;
	/**
	 * Keyed by command name, so showState finds the check items by the cursor info keys.
	 */
	private final Map<String, ToolItem> items = new HashMap<String, ToolItem>();
	private Combo fontName;
	private Combo fontSize;
	private boolean readOnly;
	private boolean locked;
	private final int toolbarStyle;
	// the tool bar of the group being built, and its group bit
	private ToolBar bar;
	/**
	 * Starts at 0, which no group constant equals, so the first item always makes a tool bar.
	 */
	private int barGroup;

	/**
	 * A single instance, so removing and adding it again in startUpdateListener never stacks a
	 * second copy.
	 */
	private final RTEEventListener updater = new RTEEventListener() {
		public void handleEvent(RTEEvent event) {
			showState(event.getTextAttributes());
		}
	};

	public ToolPaletteCommon(Composite parent, int style, int toolbarStyle) {
		super(parent, style);
		this.toolbarStyle = toolbarStyle;
		// RowLayout wraps by default, which moves the tool bars onto new rows in a narrow editor.
		RowLayout layout = new RowLayout();
		layout.center = true;
		setLayout(layout);

		// The editor is set after construction, so every action reads the field when it runs.
		if ((toolbarStyle & PARAGRAPH_STYLE) != 0)
			combo(SWT.READ_ONLY, PARAGRAPH_STYLES, "Paragraph Style", s -> editor.formatBlock(s));
		// The combos are made before any item, so they come first among the children; the
		// paragraph style combo, when present, is the first Combo.
		if ((toolbarStyle & FONT_NAME) != 0)
			fontName = combo(SWT.DROP_DOWN, FONT_NAMES, "Font", s -> editor.setFontName(s));
		if ((toolbarStyle & FONT_SIZE) != 0)
			fontSize = combo(SWT.READ_ONLY, FONT_SIZES, "Font Size", s -> editor.setFontSize(s));

		// Items of one group must be made one after another: item() opens a new tool bar whenever
		// the group changes, so interleaving groups splits them into more bars.
		item(FONT_STYLE, "bold", "B", "Bold", SWT.CHECK, () -> editor.bold());
		item(FONT_STYLE, "italic", "I", "Italic", SWT.CHECK, () -> editor.italic());
		item(FONT_STYLE, "underline", "U", "Underline", SWT.CHECK, () -> editor.underline());
		item(FONT_STYLE, "strikethrough", "S", "Strike-through", SWT.CHECK, () -> editor.strikeThrough());
		item(COLOR, "forecolor", "A", "Text Colour", SWT.PUSH, () -> askColor(c -> editor.setForeColor(c)));
		item(COLOR, "backcolor", "H", "Highlight Colour", SWT.PUSH, () -> askColor(c -> editor.setBackColor(c)));
		// setJustifyStyle codes: 0 centre, 1 justify, 2 left, 3 right.
		item(ALIGNMENT, "justifyleft", "L", "Align Left", SWT.CHECK, () -> editor.setJustifyStyle(2));
		item(ALIGNMENT, "justifycenter", "C", "Centre", SWT.CHECK, () -> editor.setJustifyStyle(0));
		item(ALIGNMENT, "justifyright", "R", "Align Right", SWT.CHECK, () -> editor.setJustifyStyle(3));
		item(ALIGNMENT, "justifyfull", "J", "Justify", SWT.CHECK, () -> editor.setJustifyStyle(1));
		item(LIST, "insertorderedlist", "1.", "Numbered List", SWT.CHECK, () -> editor.insertOrderedList());
		item(LIST, "insertunorderedlist", "\u2022", "Bulleted List", SWT.CHECK, () -> editor.insertBulletList());
		item(INDENT, "indent", ">>", "Increase Indent", SWT.PUSH, () -> editor.indent());
		item(INDENT, "outdent", "<<", "Decrease Indent", SWT.PUSH, () -> editor.outdent());
		item(CLIPBOARD, "cut", "Cut", "Cut", SWT.PUSH, () -> editor.cut());
		item(CLIPBOARD, "copy", "Copy", "Copy", SWT.PUSH, () -> editor.copy());
		item(CLIPBOARD, "paste", "Paste", "Paste", SWT.PUSH, () -> editor.paste());
		item(UNDO_REDO, "undo", "Undo", "Undo", SWT.PUSH, () -> editor.undo());
		item(UNDO_REDO, "redo", "Redo", "Redo", SWT.PUSH, () -> editor.redo());
		item(LINK, "createlink", "Link", "Insert Link", SWT.PUSH, () -> editor.createLink());
		item(LINK, "unlink", "Unlink", "Remove Link", SWT.PUSH, () -> editor.unlink());
		item(LINK, "inserthorizontalrule", "HR", "Horizontal Rule", SWT.PUSH, () -> editor.insertHorizontalRule());
		item(TABLE, "inserttable", "Table", "Insert Table", SWT.PUSH, () -> insertTable());
		item(TABLE, "insertrowabove", "Row\u2191", "Insert Row Above", SWT.PUSH, () -> editor.insertTableRowAbove());
		item(TABLE, "insertrowbelow", "Row\u2193", "Insert Row Below", SWT.PUSH, () -> editor.insertTableRowBelow());
		item(TABLE, "deleterow", "Row\u00d7", "Delete Row", SWT.PUSH, () -> editor.deleteTableRow());
		item(TABLE, "insertcolumnleft", "Col\u2190", "Insert Column Left", SWT.PUSH, () -> editor.insertTableColumnLeft());
		item(TABLE, "insertcolumnright", "Col\u2192", "Insert Column Right", SWT.PUSH, () -> editor.insertTableColumnRight());
		item(TABLE, "deletecolumn", "Col\u00d7", "Delete Column", SWT.PUSH, () -> editor.deleteTableColumn());
		item(SPELLING, "find", "Find", "Find", SWT.PUSH, () -> editor.find());
		item(SPELLING, "replace", "Replace", "Replace", SWT.PUSH, () -> editor.replace());
		item(SPELLING, "spellchecker", "Spell", "Check Spelling", SWT.PUSH, () -> editor.doCheckSpelling());
		// Reads the item after the click has toggled it, so the editor follows the check box's new
		// state.
		item(SPELLING, "backgroundspellchecker", "Auto", "Check Spelling as You Type", SWT.CHECK,
				() -> editor.enableBackgroundSpellchecking(getToolitem("backgroundspellchecker").getSelection()));
	}

	/**
	 * Makes one tool item of the palette: an SWT ToolItem here.
	 */
	protected ToolItem createItem(ToolBar bar, int style) {
		// Called from the base constructor, before a subclass's own fields are set, so an override
		// must not rely on them.
		return new ToolItem(bar, style);
	}

	/**
	 * Returns the tool item of that name (the editor command it gives, e.g. "bold", or
	 * "backgroundspellchecker"), or null when the palette does not have it.
	 */
	public ToolItem getToolitem(String name) {
		return items.get(name);
	}

	private void item(int group, String name, String label, String tip, int style, Runnable action) {
		// A group not in the toolbar style makes nothing, and getToolitem returns null for that
		// name.
		if ((toolbarStyle & group) == 0)
			return;
		if (group != barGroup) {
			bar = new ToolBar(this, SWT.FLAT);
			barGroup = group;
		}
		ToolItem item = createItem(bar, style);
		item.setText(label);
		item.setToolTipText(tip);
		// The action runs at click time, so it sees the editor set after construction.
		item.addListener(SWT.Selection, e -> action.run());
		items.put(name, item);
	}

	private Combo combo(int style, String[] values, String tip, Consumer<String> action) {
		Combo combo = new Combo(this, style);
		combo.setItems(values);
		combo.setToolTipText(tip);
		// Selection comes from the list; DefaultSelection from Enter in an editable combo.
		Listener listener = e -> action.accept(combo.getText());
		combo.addListener(SWT.Selection, listener);
		combo.addListener(SWT.DefaultSelection, listener);
		return combo;
	}

	private void askColor(Consumer<String> action) {
		// open() returns null on cancel, and then nothing is set.
		RGB rgb = new ColorDialog(getShell()).open();
		if (rgb != null)
			action.accept(String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue));
	}

	/**
	 * Asks for the rows and columns of a new table and inserts it at the selection.
	 */
	private void insertTable() {
		// Starts at 2 by 2; the spinners write back only on OK, and Cancel inserts nothing.
		final int[] size = { 2, 2 };
		Dialog dialog = new Dialog(getShell()) {
			private final Spinner[] spinners = new Spinner[2];

			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText("Insert Table");
			}

			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				((GridLayout) area.getLayout()).numColumns = 2;
				for (int i = 0; i < 2; i++) {
					new Label(area, SWT.NONE).setText(i == 0 ? "Rows:" : "Columns:");
					spinners[i] = new Spinner(area, SWT.BORDER);
					// Start value, range 1 to 99, no decimal digits, step 1, page step 10.
					spinners[i].setValues(size[i], 1, 99, 0, 1, 10);
				}
				return area;
			}

			protected void okPressed() {
				size[0] = spinners[0].getSelection();
				size[1] = spinners[1].getSelection();
				super.okPressed();
			}
		};
		if (dialog.open() == Window.OK)
			editor.insertTable(null, size[0], size[1]);
	}

	/**
	 * Shows the cursor info: the check items of the same name are selected when "TRUE"; the font
	 * combos show the font name and size.
	 */
	private void showState(Map attributes) {
		// Events arriving after disposal, or without attributes, are ignored.
		if (isDisposed() || attributes == null)
			return;
		for (int i = 0; i < RTEEvent.TEXT_ATTRIBUTE_COMMANDS.length; i++) {
			ToolItem item = getToolitem(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i]);
			// Only check items follow the state; push items with a matching name, such as
			// forecolor, are left alone.
			if (item != null && (item.getStyle() & SWT.CHECK) != 0)
				item.setSelection("TRUE".equals(attributes.get(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i])));
		}
		Object value = attributes.get("fontname");
		// A missing value leaves the combo's text as it was.
		if (fontName != null && value != null)
			fontName.setText((String) value);
		value = attributes.get("fontsize");
		if (fontSize != null && value != null)
			fontSize.setText((String) value);
	}

	public void setEditAPI(RichTextEditor editor) {
		this.editor = editor;
	}

	/**
	 * Listens to the editor's cursor info once: a reload takes the listener off before putting it
	 * back, which also shows the new document's state at once.
	 */
	public void startUpdateListener() {
		editor.removeCursorInfoChangedListener(updater);
		editor.addCursorInfoChangedListener(updater);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		updateEnabled();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		updateEnabled();
	}

	public boolean getLocked() {
		return locked;
	}

	/**
	 * Both flags feed one rule: clearing one while the other is set keeps the tools disabled.
	 */
	private void updateEnabled() {
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].setEnabled(!readOnly && !locked);
	}

	public void setBarBackGround(Color color) {
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			// Combos are skipped; only the tool bars take the colour.
			if (children[i] instanceof ToolBar)
				children[i].setBackground(color);
		}
	}
}
