/*
 * Runs each editor job through the public RichTextEditor API and checks the result in the page's
 * HTML source, its plain text, the clipboard, the dialogs it opens or the events heard. Tests that
 * need another widget style, tool palette or read-only mode reopen the editor with open(style,
 * toolbar style, mode). Jobs that open a modal dialog register a handler with onDialog before the
 * call that opens it, and call check() once that call returns. Log handlers, bundles and extra
 * widgets added by a test are removed in finally blocks, so later tests start as before.
 */
package com.ibm.rcp.rte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLElement;

import com.ibm.rcp.rte.internal.RTENLS;
import com.ibm.rcp.rte.internal.ToolPaletteCommon;
import com.ibm.rcp.rte.internal.ToolPaletteEX;

import example.RichTextExample;

/**
 * One short test for each job the editors offer their callers, for both editors.
 */
public class EditorJobsTest extends EditorTestBase {

	@Test
	public void openAndType() throws Exception {
		// Toolbar style 0 asks for no tool group, so no ToolBar is built. 0x1fff sets all thirteen
		// group bits, from FONT_NAME (0x1) to SPELLING (0x1000), so the bars appear.
		open(SWT.NONE, 0, 0);
		assertTrue(find(control, org.eclipse.swt.widgets.ToolBar.class).isEmpty());
		open(SWT.NONE, 0x1fff, 0);
		assertFalse(find(control, org.eclipse.swt.widgets.ToolBar.class).isEmpty());
		List<Integer> heard = new ArrayList<Integer>();
		// Type 8 is the load completed event; the entry is read right after setUrl returns, so the
		// event must already have been heard by then.
		editor.addCompletedListener(e -> heard.add(e.getType()));
		setUrl(file("<p>hello</p>").getPath());
		assertEquals(8, (int) heard.get(0));
		click("hello", 1, true);
		type(" you");
		assertEquals("hello you", text());
		// each completed listener meets the loaded document, and nothing is logged
		open(SWT.NONE, 0x1fff, 0);
		List<String> texts = new ArrayList<String>();
		// Trimmed, so whitespace around the body text does not matter.
		editor.addCompletedListener(e -> texts.add(editor.getAllTextString().trim()));
		List<LogRecord> severe = new ArrayList<LogRecord>();
		// Keeps only SEVERE records, the level at which RTEExceptionHelper logs faults on this
		// same logger.
		Handler log = new Handler() {
			public void publish(LogRecord r) {
				if (r.getLevel() == Level.SEVERE)
					severe.add(r);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("com.ibm.rcp.rte").addHandler(log);
		try {
			load("<p>first doc</p>");
			// The first load may fire the listener any number of times, but every call must
			// already see the new text and never an empty or old document.
			assertTrue(texts.toString(), !texts.isEmpty() && texts.stream().allMatch("first doc"::equals));
			texts.clear();
			load("<p>second doc</p>");
		} finally {
			// Removed in finally, so that a failing load does not leave the handler on the shared
			// logger for later tests.
			Logger.getLogger("com.ibm.rcp.rte").removeHandler(log);
		}
		// The second load must fire exactly one completed event, and that event must see its own
		// text.
		assertEquals("[second doc]", texts.toString());
		assertTrue(severe.isEmpty() ? "" : severe.get(0).getMessage(), severe.isEmpty());
	}

	@Test
	public void content() throws Exception {
		load("<p>alpha</p>");
		editor.appendText(" omega");
		// appendText writes after the paragraph, not inside it.
		assertTrue(src(), src().contains("<p>alpha</p> omega"));
		editor.clear();
		waitFor("cleared", () -> text().isEmpty());
		String page = file("<p>from file</p>").getPath();
		open(SWT.NONE, 0x1fff, 0);
		setUrl(page);
		// A freshly loaded file is not dirty, and any edit makes it dirty.
		assertFalse(editor.isDirty());
		editor.appendText("!");
		assertTrue(editor.isDirty());
		editor.refresh();
		// refresh() reloads the file, which drops the appended "!".
		waitFor("reload", () -> text().equals("from file"));
		// A blank string, an unsupported scheme and a missing file must each end on about:blank.
		// Loading the good page first means the check cannot pass on a page left over from the
		// previous round.
		for (String url : new String[] { " ", "ftp://example.invalid/a.html", "/no/such/file.html" }) {
			setUrl(page);
			setUrl(url);
			assertEquals(url, "about:blank", browser().getUrl());
		}
	}

	@Test
	public void characterFormatting() {
		// Nine words, one for each command, so each pattern below can find its own wrapper. The
		// patterns accept both strike and s for strike-through, and they match the highlight
		// written as a style, where #00ff00 is rgb(0, 255, 0).
		load("<p>aa bb cc dd ee ff gg hh ii</p>");
		sel("aa");
		editor.bold();
		sel("bb");
		editor.italic();
		sel("cc");
		editor.underline();
		sel("dd");
		editor.strikeThrough();
		sel("ee");
		editor.setFontName("Courier");
		sel("ff");
		editor.setFontSize("5");
		sel("gg");
		editor.setForeColor("#ff0000");
		sel("hh");
		editor.setBackColor("#00ff00");
		sel("ii");
		// Superscript has no method of its own, so it goes through executeCommand with no value.
		editor.executeCommand("superscript", false, null);
		String s = src().toLowerCase();
		for (String re : new String[] { "<b>aa</b>", "<i>bb</i>", "<u>cc</u>", "<(strike|s)>dd</(strike|s)>",
				"<font face=\"courier\">ee</font>", "<font size=\"5\">ff</font>",
				"<font color=\"#ff0000\">gg</font>", "<span style=\"background-color: rgb\\(0, 255, 0\\);\">hh</span>",
				"<sup>ii</sup>" })
			assertTrue(re + " in " + s, s.matches("(?s).*" + re + ".*"));
		editor.selectAll();
		editor.removeFormat();
		// removeFormat over a full selection must strip every inline formatting tag added above.
		assertFalse(src(), src().matches("(?s).*<(b|i|u|s|strike|font|sup)[ >].*"));
	}

	@Test
	public void paragraphFormatting() {
		load("<p>one</p><p>two</p><p>three</p><p>four</p><p>five</p>");
		sel("one");
		// formatBlock takes either a palette style name or a tag: "Heading 1" gives h1 and "<h3>"
		// gives h3.
		editor.formatBlock("Heading 1");
		sel("two");
		editor.formatBlock("<h3>");
		String before = src();
		// heading("2") must leave the source exactly as it was.
		editor.heading("2");
		assertEquals(before, src());
		sel("three");
		// setJustifyStyle maps 0 to center, 1 to justify, 2 to left and 3 to right. These are the
		// same numbers that the palette's alignment tools pass.
		String[] aligns = { "center", "justify", "left", "right" };
		for (int i = 0; i < 4; i++) {
			editor.setJustifyStyle(i);
			assertEquals(aligns[i], js("return getComputedStyle(getSelection().anchorNode.parentNode).textAlign"));
		}
		sel("four");
		// indent wraps the block in a blockquote and outdent removes it. The numbered list is then
		// made on the same paragraph, which gives <ol><li>four</li></ol>.
		editor.indent();
		assertTrue(src(), src().contains("<blockquote"));
		editor.outdent();
		assertFalse(src(), src().contains("<blockquote"));
		editor.insertOrderedList();
		sel("five");
		editor.insertBulletList();
		editor.insertHorizontalRule();
		String s = src();
		for (String part : new String[] { "<h1>one</h1>", "<h3>two</h3>", "<ol><li>four</li></ol>", "<ul><li>", "<hr>" })
			assertTrue(part + " in " + s, s.contains(part));
	}

	@Test
	public void links() {
		load("<p>home page over</p>");
		editor.focus(); // as a user's: the dialog takes the focused page's selection away
		for (String word : new String[] { "home", "over" }) {
			sel(word);
			// Set before createLink opens the link dialog: the handler writes the URL into the
			// first field and presses OK.
			onDialog(d -> {
				field(d, 0).setText("http://example.com/" + word);
				press(d, "OK");
			});
			editor.createLink();
			check();
			if (word.equals("home")) { // and after a formatting command
				sel("page");
				editor.bold();
			}
		}
		// Both words are linked with "page" bolded between them, which shows that a link made
		// after a formatting command still lands on the selected word.
		assertTrue(src(), src().contains("<a href=\"http://example.com/home\">home</a> <b>page</b> "
				+ "<a href=\"http://example.com/over\">over</a></p>"));
		editor.selectAll();
		editor.unlink();
		assertFalse(src(), src().contains("<a "));
	}

	@Test
	public void clipboardAndEditing() {
		// Trace: paste replaces gamma, cut removes beta, undo brings beta back and redo cuts it
		// again. delete then removes delta, which leaves "alpha pasted".
		load("<p>alpha beta gamma delta</p>");
		sel("alpha");
		editor.copy();
		assertEquals("alpha", clipboardText());
		sel("gamma");
		setClipboard(new Object[] { "pasted" }, new Transfer[] { TextTransfer.getInstance() });
		editor.paste();
		assertEquals("alpha beta pasted delta", text());
		sel("beta");
		editor.cut();
		assertEquals("beta", clipboardText());
		assertEquals("alpha pasted delta", text());
		editor.undo();
		assertEquals("alpha beta pasted delta", text());
		editor.redo();
		assertEquals("alpha pasted delta", text());
		sel("delta");
		editor.delete();
		assertEquals("alpha pasted", text());
		editor.selectAll();
		assertEquals("alpha pasted", norm(editor.getSelectedText()));
		editor.unselect();
		// After unselect no selection is left.
		assertFalse(editor.doesSelectionExists());
	}

	@Test
	public void commandState() {
		// alpha is bold and beta has font size 5, so the two selections give different cursor
		// info.
		load("<p><b>alpha</b> <font size=\"5\">beta</font></p>");
		sel("alpha");
		assertTrue(editor.queryCommandState("bold"));
		assertTrue(editor.queryCommandEnabled("bold"));
		assertTrue(editor.queryCommandSupported("bold"));
		// heading must be reported as unsupported, although the editor has a heading method.
		assertFalse(editor.queryCommandSupported("heading"));
		assertFalse(editor.queryCommandIndeterm("bold"));
		List<Map<?, ?>> heard = new ArrayList<Map<?, ?>>();
		RTEEventListener l = e -> {
			assertEquals(9, e.getType());
			heard.add(new HashMap<Object, Object>(e.getTextAttributes()));
		};
		editor.addCursorInfoChangedListener(l);
		// Adding the listener fires one type 9 event at once for the current selection, before
		// anything changes.
		assertEquals(1, heard.size());
		assertEquals("TRUE", heard.get(0).get("bold"));
		assertEquals("TRUE", heard.get(0).get("ltr"));
		sel("beta");
		assertEquals("5", editor.queryCommandValue("fontsize"));
		editor.italic();
		// Only italic adds the second event, which shows beta as not bold but italic.
		assertEquals(2, heard.size());
		assertEquals("FALSE", heard.get(1).get("bold"));
		assertEquals("TRUE", heard.get(1).get("italic"));
		editor.removeCursorInfoChangedListener(l);
		editor.italic();
		// After removal, a further italic adds nothing.
		assertEquals(2, heard.size());
	}

	@Test
	public void textAndElements() {
		load("<p id=\"p1\">alpha beta</p>");
		sel("beta");
		// insertText escapes markup. With a null element it replaces the selection, beta, with the
		// literal text <i>x</i>; with an element it appends the text inside that element.
		// appendText then writes after the paragraph.
		editor.insertText(null, "<i>x</i>");
		HTMLElement p = (HTMLElement) editor.queryHTMLElementByID("p1");
		editor.insertText(p, " tail");
		editor.appendText("end");
		assertTrue(src(), src().contains("<p id=\"p1\">alpha &lt;i&gt;x&lt;/i&gt; tail</p>end"));
		Element span = editor.createHTMLElement("span");
		span.setAttribute("id", "s1");
		span.appendChild(editor.getHtmlDocument().createTextNode("S"));
		sel("alpha");
		// The span replaces the selected alpha. insertHTMLElement with a parent then appends em as
		// that parent's last child.
		editor.insertHTMLElementAtCursor(span);
		assertTrue(src(), src().contains("<p id=\"p1\"><span id=\"s1\">S</span> &lt;i&gt;"));
		Element em = editor.createHTMLElement("em");
		em.setAttribute("id", "e1");
		editor.insertHTMLElement(p, em);
		assertTrue(src(), src().contains("tail<em id=\"e1\"></em></p>"));
		// An element can be removed by reference or by id, and either way it is gone from the
		// source.
		editor.removeHTMLElement(editor.queryHTMLElementByID("s1"));
		assertNull(editor.queryHTMLElementByID("s1"));
		editor.removeHTMLElementByID("e1");
		assertFalse(src(), src().contains("<em"));
	}

	/** The rows of the page's tables, cells' texts joined with "|", rows with "/". */
	private String rows() {
		// An empty cell adds nothing, so a row of three empty cells reads "||".
		return (String) js("return [].map.call(document.querySelectorAll('tr'), function(r) {"
				+ "return [].map.call(r.cells, function(c) { return c.textContent; }).join('|'); }).join('/')");
	}

	@Test
	public void tables() {
		load("<p>here</p><div id=\"d\"></div>");
		sel("here");
		// A null element inserts at the selection: two rows of three empty cells read "||/||". The
		// 1x2 table placed in div d adds "|", so all the rows read "||/||/|".
		editor.insertTable(null, 2, 3);
		editor.insertTable((HTMLElement) editor.queryHTMLElementByID("d"), 1, 2);
		assertEquals("||/||/|", rows());
		assertEquals(1, ((Number) js("return document.querySelectorAll('#d table').length")).intValue());
		load("<table><tr><td>a1</td><td>b1</td></tr><tr><td>a2</td><td>b2</td></tr></table>");
		sel("a1");
		// The rows added above a1 and below a2 are empty, giving "|/a1|b1/a2|b2/|".
		editor.insertTableRowAbove();
		sel("a2");
		editor.insertTableRowBelow();
		assertEquals("|/a1|b1/a2|b2/|", rows());
		sel("b1");
		// One empty column goes left of b1, between a1 and b1, and another goes right of it, so
		// each row has four cells.
		editor.insertTableColumnLeft();
		sel("b1");
		editor.insertTableColumnRight();
		assertEquals("|||/a1||b1|/a2||b2|/|||", rows());
		sel("a1");
		// Deleting a1's row leaves "|||/a2||b2|/|||". Deleting b2's column, the third, then drops
		// one cell from each row: "||/a2||/||".
		editor.deleteTableRow();
		sel("b2");
		editor.deleteTableColumn();
		assertEquals("||/a2||/||", rows());
		load("<table><tr><td>only</td></tr></table>");
		sel("only");
		// Deleting the only column of a one-cell table leaves no rows at all.
		editor.deleteTableColumn();
		assertEquals("", rows());
	}

	@Test
	public void findDialog() {
		load("<p>alpha beta alpha</p>");
		// With no selection, Find starts from the top.
		editor.unselect();
		List<String> seen = new ArrayList<String>();
		onDialog(d -> {
			// Enter in the empty field: the "not found" message, whose OK keeps the caret
			field(d, 0).notifyListeners(SWT.DefaultSelection, new Event());
			// The message is the newest dialog, so it is the last one in the list.
			press(dialogs().get(dialogs().size() - 1), RTENLS.rteFindReplace_OK);
			field(d, 0).setText("alpha");
			press(d, RTENLS.rteFindReplace_Find);
			seen.add(selection());
			press(d, RTENLS.rteFindReplace_Find);
			seen.add(selection());
			// Counting the dialogs before the third Find shows that it opens exactly one new
			// message, found at index open.
			int open = dialogs().size();
			press(d, RTENLS.rteFindReplace_Find);
			assertEquals("not found message", open + 1, dialogs().size());
			seen.add(texts(dialogs().get(open)));
			press(dialogs().get(open), RTENLS.rteFindReplace_OK);
			press(d, RTENLS.rteFindReplace_Cancel);
		});
		editor.find();
		check();
		// Offsets in "alpha beta alpha": the first alpha starts at 0 and the second at 11.
		assertEquals("0:alpha", seen.get(0));
		assertEquals("11:alpha", seen.get(1));
		assertTrue(seen.get(2), seen.get(2).contains(RTENLS.rteFindReplace_StrNotFound));
	}

	@Test
	public void replaceDialog() {
		load("<p>cat dog cat cat</p>");
		editor.unselect();
		List<String> seen = new ArrayList<String>();
		onDialog(d -> {
			field(d, 0).setText("cat");
			field(d, 1).setText("cow");
			press(d, RTENLS.rteFindReplace_FindNext);
			seen.add(selection());
			// Replace changes the selected cat at 0 and moves on to the next one, which starts at
			// 8 in "cow dog cat cat".
			press(d, RTENLS.rteFindReplace_Replace);
			seen.add(selection());
			int open = dialogs().size();
			press(d, RTENLS.rteFindReplace_ReplaceAll);
			seen.add(texts(dialogs().get(open)));
			press(dialogs().get(open), RTENLS.rteFindReplace_OK);
			press(d, RTENLS.rteFindReplace_Cancel);
		});
		editor.replace();
		check();
		assertEquals("0:cat", seen.get(0));
		assertEquals("8:cat", seen.get(1));
		assertTrue(seen.get(2), seen.get(2).contains(RTENLS.rteFindReplace_ReplaceAllFinished));
		assertEquals("cow dog cow cow", text());
		// Replace All upwards as the first step, from a selected last match
		load("<p>cat dog cat cat</p>");
		// The first call searches from the top and the next two search onward, so the last of the
		// three cats ends up selected.
		assertTrue(editor.makeSelection("cat", true) && editor.makeSelection("cat", false)
				&& editor.makeSelection("cat", false));
		onDialog(d -> {
			field(d, 0).setText("cat");
			field(d, 1).setText("cow");
			Combo direction = find(d, Combo.class).get(0);
			// Combo.select sends no event, so the Selection the dialog listens for is sent by
			// hand; the FocusIn on the find field is sent the same way.
			direction.select(1);
			direction.notifyListeners(SWT.Selection, new Event());
			field(d, 0).notifyListeners(SWT.FocusIn, new Event());
			int open = dialogs().size();
			press(d, RTENLS.rteFindReplace_ReplaceAll);
			press(dialogs().get(open), RTENLS.rteFindReplace_OK);
			press(d, RTENLS.rteFindReplace_Cancel);
		});
		editor.replace();
		check();
		// Even from the last match going upwards, Replace All changes all three.
		assertEquals("cow dog cow cow", text());
		load("<p>one two one</p>");
		assertTrue(editor.makeSelection("one", true));
		// replace(String) changes the current selection, and each makeSelection(.., false) finds
		// the next match; false after the last match means none remain.
		editor.replace("1");
		assertTrue(editor.makeSelection("one", false));
		editor.replace("3");
		assertFalse(editor.makeSelection("one", false));
		assertEquals("1 two 3", text());
	}

	@Test
	public void spellCheckDialog() {
		// Ths and tset each occur twice, so a single run can use Change, Ignore, Change All and
		// Ignore All.
		load("<p>Ths is a tset. Ths tset wrng</p>");
		List<String> seen = new ArrayList<String>();
		onDialog(d -> {
			seen.add(field(d, 0).getText());
			field(d, 1).setText("This");
			press(d, "Change");
			// After Change the first Ths reads This, and the dialog shows the second Ths, selected
			// at 16, the length of "This is a tset. ".
			seen.add(field(d, 0).getText() + " " + selection());
			press(d, RTENLS.rteBgSpellChecker_Ignore);
			seen.add(field(d, 0).getText());
			field(d, 1).setText("test");
			press(d, "Change All");
			seen.add(field(d, 0).getText());
			// The end-of-check message opens when Ignore All on the last word, wrng, finishes the
			// check, so its handler must be set first, inside the outer one.
			onDialog(m -> {
				seen.add(texts(m));
				press(m, "OK");
			});
			press(d, RTENLS.rteBgSpellChecker_IgnoreAll);
		});
		editor.doCheckSpelling();
		check();
		assertEquals("[Ths, Ths 16:Ths, tset, wrng]", seen.subList(0, 4).toString());
		assertTrue(seen.get(4), seen.get(4).contains(RTENLS.rteSpellChecker_Message2));
		// Change All fixed both tsets, while the ignored Ths and wrng stay as they were.
		assertEquals("This is a test. Ths test wrng", text());
		load("<p>This is fine.</p>");
		// With nothing misspelled, the first dialog to open is the Message1 message.
		onDialog(m -> {
			seen.add(texts(m));
			press(m, "OK");
		});
		editor.doCheckSpelling();
		check();
		assertTrue(seen.get(5), seen.get(5).contains(RTENLS.rteSpellChecker_Message1));
	}

	@Test
	public void backgroundSpelling() {
		load("<p>Helo world</p>");
		// Enabling it marks each misspelled word in the source with a span carrying
		// misspelled="1".
		assertTrue(editor.enableBackgroundSpellchecking(true));
		assertTrue(editor.isBackgroundSpellcheckingEnabled());
		assertTrue(src(), src().matches("(?is).*<span [^>]*misspelled=\"1\"[^>]*>Helo</span> world.*"));
		click("world", 1, true);
		type(" wrod sentance here ");
		assertTrue(src(), src().matches("(?is).*<span [^>]*misspelled=\"1\"[^>]*>wrod</span>(&nbsp;| )"
				+ "<span [^>]*misspelled=\"1\"[^>]*>sentance</span>(&nbsp;| )here.*"));
		// The underline is not written into the source as a border-bottom style.
		assertFalse(src().toLowerCase().contains("border-bottom"));
		Menu menu = contextMenu("Helo");
		assertNotNull("context menu", menu);
		// Choosing the suggestion Help in the context menu over Helo replaces that word.
		choose(menu, "Help");
		assertEquals("Help world wrod sentance here", text());
		load(src()); // the marks kept in the source are underlined again
		assertEquals("solid", js("return getComputedStyle(document.querySelector('span.misspelling')).borderBottomStyle"));
		// removeMisspellInfo strips every mark from the source.
		editor.removeMisspellInfo();
		assertFalse(src(), src().toLowerCase().contains("misspelled"));
		assertTrue(editor.enableBackgroundSpellchecking(false));
		assertFalse(editor.isBackgroundSpellcheckingEnabled());
	}

	@Test
	public void readOnlyNavigation() {
		// A third argument of 1 opens a read-only editor, as isReadOnly confirms.
		open(SWT.NONE, 0x1fff, 1);
		load("<p><a href=\"http://example.invalid/next\">link</a> text</p>");
		assertTrue(editor.isReadOnly());
		List<NavigationEvent> heard = new ArrayList<NavigationEvent>();
		NavigationEventListener l = e -> {
			heard.add(e);
			// Vetoing each navigation must keep the page where it is.
			e.doit = false;
		};
		editor.addNavigationListener(l);
		click("link", 1, false);
		waitFor("navigation", () -> heard.size() == 1);
		// Type 1 means a navigation in the editor, not in a new window.
		assertEquals(1, heard.get(0).type);
		assertEquals("http://example.invalid/next", heard.get(0).url);
		// Half a second later the text is unchanged, so the veto held.
		pump(500);
		assertEquals("link text", text());
		editor.setReadOnly(false);
		assertFalse(editor.isReadOnly());
		click("text", 1, true);
		type("s");
		assertEquals("link texts", text());
	}

	@Test
	public void look() {
		load("<p>x</p>");
		editor.setEditorBackColor("#ff0000");
		editor.setEditorFgColor("#0000ff");
		// The getters give back the strings that were set. The foreground #0000ff reaches the
		// paragraph as rgb(0, 0, 255), and the background is written into the source as a bgcolor
		// attribute.
		assertEquals("#ff0000", editor.getEditorBackColor());
		assertEquals("#0000ff", editor.getEditorFgColor());
		assertEquals("rgb(0, 0, 255)", js("return getComputedStyle(document.querySelector('p')).color"));
		assertTrue(src(), src().contains("bgcolor=\"#ff0000\""));
		editor.setToolBarBackColor("#FF8000");
		// The palette is the control's first child, and #FF8000 must come out on it as RGB 255,
		// 128, 0.
		Control palette = control.getChildren()[0];
		assertEquals(new RGB(255, 128, 0), palette.getBackground().getRGB());
		editor.lockToolBar(true);
		assertTrue(editor.isToolBarLocked());
		editor.lockToolBar(false);
		assertFalse(editor.isToolBarLocked());
	}

	@Test
	public void metadata() {
		load("<html><head></head><body><p>x</p></body></html>");
		// Without an rtedocmeta element the map is empty.
		assertTrue(editor.getMetadata().isEmpty());
		load("<html><head><meta id=\"rtedocmeta\" rteauthor=\"ann\" rtetopic=\"plans\"></head><body><p>x</p></body></html>");
		// The attributes rteauthor and rtetopic become the keys author and topic; the TreeMap
		// sorts them so that the string is stable.
		assertEquals("{author=ann, topic=plans}", new java.util.TreeMap<Object, Object>(editor.getMetadata()).toString());
		HashMap<String, String> meta = new HashMap<String, String>();
		meta.put("author", "ann");
		meta.put("title", "T");
		// setMetadata replaces the whole set: topic is gone, title is added, and getMetadata then
		// equals the map given.
		editor.setMetadata(meta);
		assertTrue(src(), src().matches("(?s).*<meta id=\"rtedocmeta\" [^>]*rteauthor=\"ann\".*"));
		assertEquals(new HashMap<String, String>(meta), new HashMap<Object, Object>(editor.getMetadata()));
	}

	private int scrollY() {
		// The window's vertical scroll offset in pixels.
		return ((Number) js("return window.scrollY")).intValue();
	}

	@Test
	public void scrollAndFocus() {
		StringBuilder html = new StringBuilder();
		// Two hundred paragraphs make the page far taller than the editor, so there is room to
		// scroll.
		for (int i = 0; i < 200; i++)
			html.append("<p id=\"p" + i + "\">line " + i + "</p>");
		load(html.toString());
		editor.scrollToEnd();
		waitFor("end", () -> scrollY() > 1000);
		editor.scrollToTop();
		waitFor("top", () -> scrollY() == 0);
		editor.scrollTo(0, 150);
		waitFor("150", () -> scrollY() == 150);
		// With true the element is aligned to the top of the view, so its top reaches 0.
		editor.scrollElementIntoView((HTMLElement) editor.queryHTMLElementByID("p100"), true);
		waitFor("p100", () -> ((Number) js("return document.getElementById('p100').getBoundingClientRect().top"))
				.intValue() == 0);
		// A second focusable widget takes the focus first, so focus() has to bring it back. The
		// widget is disposed in finally.
		org.eclipse.swt.widgets.Text other = new org.eclipse.swt.widgets.Text(shell, SWT.BORDER);
		try {
			shell.layout();
			other.setFocus();
			pump(200);
			editor.focus();
			waitFor("focus", () -> Boolean.TRUE.equals(js("return document.hasFocus()")));
		} finally {
			other.dispose();
		}
	}

	@Test
	public void direction() throws Exception {
		load("<p>abc</p>");
		// -1 means right to left and 1 means left to right; bidi switches from one to the other.
		editor.setDirection(-1);
		assertEquals(-1, editor.getDirection());
		assertTrue(src(), src().contains("dir=\"rtl\""));
		editor.bidi();
		assertEquals(1, editor.getDirection());
		assertTrue(src(), src().contains("dir=\"ltr\""));
		// An editor created with SWT.RIGHT_TO_LEFT loads pages right to left.
		open(SWT.RIGHT_TO_LEFT, 0x1fff, 0);
		setUrl(file("<p>abc</p>").getPath());
		assertEquals(-1, editor.getDirection());
	}

	@Test
	public void textQueries() {
		load("<p>alpha beta</p><p>gamma</p>");
		// Plain text joins paragraphs with a newline, while getAllTextString is compared with its
		// whitespace squeezed.
		assertEquals("alpha beta\ngamma", editor.getDocumentContentInPlainText());
		assertEquals("alpha beta gamma", editor.getAllTextString().trim().replaceAll("\\s+", " "));
		assertEquals(2, editor.getHtmlDocument().getElementsByTagName("p").getLength());
		editor.unselect();
		assertFalse(editor.doesSelectionExists());
		// With no selection, getSelectedText gives the whole text.
		assertEquals("alpha beta\ngamma", editor.getSelectedText());
		sel("beta");
		assertTrue(editor.doesSelectionExists());
		assertEquals("beta", editor.getSelectedText());
	}

	@Test
	public void listeners() {
		load("<p>alpha beta gamma</p>");
		List<String> heard = new ArrayList<String>();
		KeyListener keys = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// The key code is lowered to match the letter typed.
				heard.add("down " + Character.toLowerCase((char) e.keyCode));
			}

			public void keyReleased(KeyEvent e) {
				heard.add("up " + Character.toLowerCase((char) e.keyCode));
			}
		};
		editor.addKeyListener(keys);
		click("gamma", 1, true);
		type("x");
		editor.removeKeyListener(keys);
		// y is typed after the listener is removed, so it must not be heard.
		type("y");
		assertTrue(heard.toString(), heard.contains("down x") && heard.contains("up x"));
		assertFalse(heard.toString(), heard.contains("down y"));
		heard.clear();
		for (int type = 3; type <= 6; type++) {
			int t = type;
			// Each entry pairs the listener's own number with the event type, so "6:6" shows that
			// the cut listener heard type 6.
			RTEEventListener l = e -> heard.add(t + ":" + e.getType());
			if (t == 3)
				editor.addDragStartListener(l);
			else if (t == 4)
				editor.addDragOverListener(l);
			else if (t == 5)
				editor.addDropListener(l);
			else
				editor.addCutListener(l);
		}
		sel("beta");
		editor.cut();
		waitFor("cut", () -> heard.contains("6:6"));
		// an ordinary paste, by paste() and by Ctrl+V, reaches a paste listener once each
		editor.addPasteListener(e -> heard.add("7:" + e.getType()));
		setClipboard(new Object[] { "P" }, new Transfer[] { TextTransfer.getInstance() });
		editor.paste();
		waitFor("paste", () -> heard.contains("7:7"));
		Event ctrl = new Event();
		ctrl.type = SWT.KeyDown;
		// Ctrl is posted down and then up around the typed v, which makes Ctrl+V.
		ctrl.keyCode = SWT.CTRL;
		display.post(ctrl);
		type("v");
		ctrl.type = SWT.KeyUp;
		display.post(ctrl);
		waitFor("Ctrl+V", () -> text().contains("PP"));
		pump(300);
		// Exactly two paste events: one from paste() and one from Ctrl+V, with neither counted
		// twice.
		assertEquals(heard.toString(), 2, heard.stream().filter("7:7"::equals).count());
		// a drag through Display.post starts no drag in the engine under Xvfb: the page's events
		js("var p = document.querySelector('p'); ['dragstart', 'dragover', 'drop'].forEach(function(t) {"
				+ "p.dispatchEvent(new DragEvent(t, { bubbles: true, cancelable: true })); })");
		waitFor("drop", () -> heard.contains("5:5"));
		assertTrue(heard.toString(), heard.contains("3:3") && heard.contains("4:4"));
		if (kind.equals("Edge")) // Java listeners run too late to cancel: the IE editor's cannot
			assertEquals(true, js("var e = new DragEvent('dragover', { bubbles: true, cancelable: true });"
					+ "document.querySelector('p').dispatchEvent(e); return e.defaultPrevented"));
		load("<p id=\"p\">one two</p>");
		List<String> events = new ArrayList<String>();
		EventListener doc = e -> events.add("doc " + e.getType());
		EventListener elem = e -> events.add("elem " + e.getType());
		// The document listener is added before the next load, so the check shows it survives a
		// reload. The element listener needs the new element, so it is added after the load.
		editor.addDocumentEventListener("click", doc);
		load("<p id=\"p\">one two</p>");
		editor.addListener(editor.queryHTMLElementByID("p"), "click", elem);
		click("one", 1, false);
		waitFor("clicks", () -> events.size() == 2);
		editor.removeListener(editor.queryHTMLElementByID("p"), "click", elem);
		editor.removeDocumentEventListener("click", doc);
		// After both listeners are removed, and after removeAllDocumentEventListener, the later
		// clicks add nothing, which leaves only the first pair.
		click("one", 1, false);
		editor.addDocumentEventListener("click", doc);
		editor.removeAllDocumentEventListener();
		click("one", 1, false);
		pump(300);
		// The two events may come in either order; the replace turns them into one order for the
		// comparison.
		assertEquals("[doc click, elem click]", events.toString().replace("elem click, doc click", "doc click, elem click"));
	}

	@Test
	public void printing() {
		load("<p>print me</p>");
		// Each of the three calls must open a native dialog.
		assertTrue("print", opensNativeDialog(() -> editor.print()));
		assertTrue("print preview", opensNativeDialog(() -> editor.printPreview()));
		assertTrue("page setup", opensNativeDialog(() -> editor.pageSetup()));
	}

	@Test
	public void toolPalette() throws Exception {
		load("<p><b>strong</b> plain</p>");
		ToolPaletteCommon palette = (ToolPaletteCommon) control.getChildren()[0];
		sel("plain");
		// Sending Selection runs the item's action just as a click would.
		palette.getToolitem("italic").notifyListeners(SWT.Selection, new Event());
		assertTrue(src(), src().contains("<i>plain</i>"));
		click("strong", 1, false);
		// The bold check item follows the cursor info: it is selected on bold text and cleared on
		// plain text.
		waitFor("bold shown", () -> palette.getToolitem("bold").getSelection());
		click("plain", 1, false);
		waitFor("bold cleared", () -> !palette.getToolitem("bold").getSelection());
		// With PARAGRAPH_STYLE in the style, the paragraph combo is made first, so it is combo 0;
		// its item 1 is Heading 1.
		Combo style = find(palette, Combo.class).get(0);
		style.select(1);
		style.notifyListeners(SWT.Selection, new Event());
		assertTrue(src(), src().contains("<h1>"));
		onDialog(d -> {
			// Rows are set to 3 and columns stay at 2, so the new table has 3 rows.
			find(d, Spinner.class).get(0).setSelection(3);
			press(d, "OK");
		});
		palette.getToolitem("inserttable").notifyListeners(SWT.Selection, new Event());
		check();
		assertEquals(3, ((Number) js("return document.querySelectorAll('tr').length")).intValue());
		// Read-only mode and a locked toolbar each disable every child of the palette.
		editor.setReadOnly(true);
		for (Control c : palette.getChildren())
			assertFalse(c.isEnabled());
		editor.setReadOnly(false);
		editor.lockToolBar(true);
		for (Control c : palette.getChildren())
			assertFalse(c.isEnabled());
		org.osgi.framework.Bundle swtex = null;
		try {
			// Installs the manifest-only swtex bundle, so the next editor builds a ToolPaletteEX
			// whose items are SToolItems.
			RichTextExample.startPlatform(true);
			swtex = Platform.getBundle("com.ibm.rcp.swtex");
			open(SWT.NONE, 0x1fff, 0);
			load("<p>word</p>");
			assertTrue(control.getChildren()[0] instanceof ToolPaletteEX);
			sel("word");
			ToolItem bold = ((ToolPaletteEX) control.getChildren()[0]).getToolitem("bold");
			bold.notifyListeners(SWT.Selection, new Event());
			assertTrue(src(), src().contains("<b>word</b>"));
		} finally {
			// Uninstalled in finally, so later editors go back to the common palette.
			if (swtex != null)
				swtex.uninstall();
		}
		assertNull(Platform.getBundle("com.ibm.rcp.swtex"));
	}
}
