/*
 * Tests both editors through the base class helpers and compares plain text, selection strings,
 * page source and listener calls against expected values. Content comes in through load, files or
 * the clipboard, then through editor calls or through dialog buttons pressed inside an onDialog
 * callback. That callback is set up before the editor call that opens the dialog, and check()
 * follows that call. Lambdas share one-element arrays and lists with the test body, so the body
 * can steer a listener per case and read back what it heard.
 */
package com.ibm.rcp.rte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.w3c.dom.html.HTMLElement;

import com.ibm.rcp.rte.internal.RTENLS;

/**
 * The rules the jobs rest on, related cases grouped, for both editors.
 */
public class EditorRulesTest extends EditorTestBase {

	@Test
	public void textRangeModelThroughMakeSelection() {
		// A paragraph break and a br both become one newline in the plain text, giving "a\nb\nc".
		load("<p>a</p><p>b<br>c</p>");
		assertEquals("a\nb\nc", editor.getDocumentContentInPlainText());
		load("<p>Cat cat concat</p><p>cat.</p>");
		assertTrue(editor.makeSelection("cat", true));
		assertEquals("4:cat", selection());
		editor.replace("dog");
		assertTrue(editor.makeSelection("cat", false));
		// 14 is the length of "Cat dog concat", so the match in the second paragraph is counted
		// with no character for the break between the paragraphs.
		assertEquals("14:cat", selection());
		// Replacement text with markup goes in as HTML, so the plain text reads "dog" while the
		// source keeps the bold tag.
		editor.replace("<b>dog</b>");
		assertFalse(editor.makeSelection("cat", false));
		assertEquals("Cat dog concat\ndog.", text());
		assertTrue(src(), src().contains("<b>dog</b>."));
	}

	/** Runs the replace dialog: every "cat" from the start replaced by "X", with these options. */
	private String replaceAll(String html, boolean matchCase, boolean wholeWord) {
		load(html);
		editor.unselect();
		// Fields 0 and 1 are the find and replace fields, and the flags are pressed before
		// searching.
		onDialog(d -> {
			field(d, 0).setText("cat");
			field(d, 1).setText("X");
			if (matchCase)
				press(d, RTENLS.rteFindReplace_Matchcase);
			if (wholeWord)
				press(d, RTENLS.rteFindReplace_Matchentireword);
			press(d, RTENLS.rteFindReplace_FindNext);
			// The message box that Replace All opens is the next shell, so its index is the count
			// taken just before the press.
			int open = dialogs().size();
			press(d, RTENLS.rteFindReplace_ReplaceAll);
			press(dialogs().get(open), RTENLS.rteFindReplace_OK);
			press(d, RTENLS.rteFindReplace_Cancel);
		});
		editor.replace();
		check();
		return text();
	}

	@Test
	public void findTextFlags() {
		// "Xcat" and "concat" only match without whole word, and "Cat" and "CAT" only match
		// without match case, so each flag pair leaves a different set of words.
		String html = "<p>Xcat Cat cat concat CAT</p>";
		assertEquals("XX X X conX X", replaceAll(html, false, false));
		assertEquals("XX Cat X conX CAT", replaceAll(html, true, false));
		assertEquals("Xcat X X concat X", replaceAll(html, false, true));
		assertEquals("Xcat Cat X concat CAT", replaceAll(html, true, true));
	}

	/** Presses Find in the find dialog and returns the selection or the message shown. */
	private String findNext(Shell d) {
		// If Find opens no new shell, it selected a match. Otherwise the message is read,
		// dismissed, and reduced to "not found" when it is the not-found text.
		int open = dialogs().size();
		press(d, RTENLS.rteFindReplace_Find);
		if (dialogs().size() == open)
			return selection();
		Shell message = dialogs().get(open);
		String text = texts(message);
		press(message, RTENLS.rteFindReplace_OK);
		return text.contains(RTENLS.rteFindReplace_StrNotFound) ? "not found" : text;
	}

	@Test
	public void findDirections() {
		load("<p>one two one two one</p>");
		// The three calls leave the third "one", at offset 16, selected, and the backward search
		// starts from there.
		assertTrue(editor.makeSelection("one", true));
		assertTrue(editor.makeSelection("one", false));
		assertTrue(editor.makeSelection("one", false));
		List<String> seen = new ArrayList<String>();
		onDialog(d -> {
			field(d, 0).setText("one");
			Combo direction = find(d, Combo.class).get(0);
			// Index 1 searches backwards from the selection: 8, then 0, then not found.
			direction.select(1);
			direction.notifyListeners(SWT.Selection, new Event());
			for (int i = 0; i < 3; i++)
				seen.add(findNext(d));
			// Clearing the selection makes the "All" search start at the top of the page.
			editor.unselect();
			direction.select(2);
			direction.notifyListeners(SWT.Selection, new Event());
			for (int i = 0; i < 5; i++)
				seen.add(findNext(d));
			press(d, RTENLS.rteFindReplace_Cancel);
		});
		editor.find();
		check();
		assertEquals("[8:one, 0:one, not found]", seen.subList(0, 3).toString());
		// "All" wraps around to the first match; the IE editor says "not found" at the wrap
		List<String> all = new ArrayList<String>(seen.subList(3, 8));
		// remove drops only the first "not found". With one wrap message that leaves four entries;
		// with none, subList ignores the fifth match.
		all.remove("not found");
		assertEquals("[0:one, 8:one, 16:one, 0:one]", all.subList(0, 4).toString());
	}

	@Test
	public void metadataParsing() {
		load("<html><head><meta id=\"rtedocmeta\" rteold=\"o\" name=\"keep\"></head><body><p>x</p></body></html>");
		HashMap<String, String> meta = new HashMap<String, String>();
		meta.put("a", "1");
		meta.put("b", "2");
		meta.put("c", "3");
		editor.setMetadata(meta);
		HashMap<String, String> next = new HashMap<String, String>();
		next.put("author", "ann");
		// The second call replaces the whole set. rtea, rteb, rtec and the old rteold attribute
		// all go, while the plain name attribute stays.
		editor.setMetadata(next);
		editor.queryHTMLElementByID("rtedocmeta").setAttribute("rtetitle", "T");
		Map<?, ?> read = editor.getMetadata();
		// The attribute rtetitle is read back as the key "title". A TreeMap sorts the keys so the
		// string compares the same every run.
		assertEquals("{author=ann, title=T}", new java.util.TreeMap<Object, Object>(read).toString());
		assertTrue(src(), src().contains("name=\"keep\""));
		assertFalse(src(), src().matches("(?s).*rte(old|a|b|c)=.*"));
	}

	/** The width attributes of the page's cells, row by row. */
	private String widths() {
		// Cells of a row are joined with commas and rows with slashes.
		return (String) js("return [].map.call(document.querySelectorAll('tr'), function(r) {"
				+ "return [].map.call(r.cells, function(c) { return c.getAttribute('width'); }).join(','); }).join('/')");
	}

	@Test
	public void tableWidthSplit() {
		load("<p>x</p><div id=\"d\"></div>");
		sel("x");
		editor.insertTable(null, 1, 3);
		editor.insertTable((HTMLElement) editor.queryHTMLElementByID("d"), 1, 7);
		// Each cell gets 100 divided by the column count, rounded down, and the last cell takes
		// the remainder. For 3 columns that is 33, 33, 34; for 7 columns, six cells of 14 use 84
		// and the last gets 16.
		assertEquals("33%,33%,34%/14%,14%,14%,14%,14%,14%,16%", widths());
		load("<table><tr><td>a</td><td>b</td><td>c</td></tr></table>");
		sel("b");
		editor.insertTableColumnRight();
		assertEquals("25%,25%,25%,25%", widths());
		sel("b");
		editor.deleteTableColumn();
		assertEquals("33%,33%,34%", widths());
	}

	@Test
	public void clipboardTableOfTheHostApplication() {
		List<String> heard = new ArrayList<String>();
		boolean[] veto = { false };
		// The arrays line up with the clipboard data below. NOTES holds the id bytes, RTF holds
		// the case's rtf, text holds "cells" and HTML holds the bold markup.
		Transfer[] notes = { NOTES, RTFTransfer.getInstance(), TextTransfer.getInstance(), HTMLTransfer.getInstance() };
		Transfer[] plain = { RTFTransfer.getInstance(), TextTransfer.getInstance(), HTMLTransfer.getInstance() };
		// In the escaped string the backslash before "cell" is itself escaped, so the RTF holds no
		// cell or row control word.
		String table = "{\\rtf1 a\\cell b\\cell\\row}", escaped = "{\\rtf1 a\\\\cell b}";
		// With the NOTES entry and an RTF table, the plain text "cells" is pasted. Without the
		// table, or without NOTES, the HTML is pasted. A veto keeps "alpha beta". Every case
		// expects one listener call.
		String[][] cases = { // clipboard, rtf, veto, then the text and the listener calls expected
				{ "notes", table, "", "cells beta [7]" },
				{ "notes", table, "veto", "alpha beta [7]" },
				{ "notes", table, "event", "cells beta [7]" }, // the page's paste event
				{ "notes", table, "veto event", "alpha beta [7]" },
				{ "notes", escaped, "", "html beta [7]" },
				{ "plain", table, "", "html beta [7]" } };
		open(SWT.NONE, 0x1fff, 0);
		editor.addPasteListener(e -> {
			heard.add(String.valueOf(e.getType()));
			e.doIt = !veto[0];
		});
		List<String> expected = new ArrayList<String>(), actual = new ArrayList<String>();
		for (String[] c : cases) {
			load("<p>alpha beta</p>");
			heard.clear();
			veto[0] = c[2].startsWith("veto");
			boolean withNotes = c[0].equals("notes");
			setClipboard(withNotes ? new Object[] { "id".getBytes(), c[1], "cells", "<b>html</b>" }
					: new Object[] { c[1], "cells", "<b>html</b>" }, withNotes ? notes : plain);
			sel("alpha");
			// A DOM paste event on the page has to reach the same listener and veto as
			// editor.paste().
			if (c[2].endsWith("event"))
				js("document.querySelector('p').dispatchEvent(new ClipboardEvent('paste', { bubbles: true }))");
			else
				editor.paste();
			pump(200);
			// Lines are collected for all cases and compared once, so a failure shows every case
			// together.
			expected.add(c[0] + " " + c[1] + " " + c[2] + ": " + c[3]);
			actual.add(c[0] + " " + c[1] + " " + c[2] + ": " + text() + " " + heard);
		}
		assertEquals(String.join("\n", expected), String.join("\n", actual));
	}

	@Test
	public void readOnlyNavigationVetoes() throws Exception {
		String target = "file://" + file("<p>target page</p>").getPath();
		String page = file("<p><a href=\"" + target + "\">go</a> <a href=\"" + target
				+ "\" target=\"_blank\">new</a></p>").getPath();
		List<String> heard = new ArrayList<String>();
		boolean[] allow = { false };
		NavigationEventListener l = e -> {
			heard.add(e.type + " " + e.url);
			e.doit = allow[0];
		};
		open(SWT.NONE, 0x1fff, 0);
		setUrl(page);
		editor.addNavigationListener(l);
		// While editable, a click on the link neither navigates nor reaches the listener.
		click("go", 1, false);
		pump(500);
		assertEquals("go new", text());
		assertEquals("[]", heard.toString());
		editor.setReadOnly(true);
		click("new", 1, false);
		// In read-only mode the _blank link reports type 2 and the veto keeps the page. Once
		// allowed, the plain link reports type 1 and loads the target.
		waitFor("new window", () -> heard.size() == 1);
		assertEquals("2 " + target, heard.get(0));
		assertEquals("go new", text());
		allow[0] = true;
		click("go", 1, false);
		waitFor("navigation", () -> text().equals("target page"));
		assertEquals("1 " + target, heard.get(1));
	}

	@Test
	public void spellingErrorCodes() throws Exception {
		load("<p>Helo</p>");
		List<String> seen = new ArrayList<String>();
		File dir = Files.createTempDirectory("dict").toFile();
		// The affix file names a charset that does not exist, so this dictionary cannot be loaded.
		Files.writeString(new File(dir, "zz_ZZ.aff").toPath(), "SET no-such-charset\n");
		Files.writeString(new File(dir, "zz_ZZ.dic").toPath(), "1\nword\n");
		// The cases are an unknown locale, a dictionary that fails to load, and a dictionary
		// folder that does not exist. For the first case the property is not set.
		String[][] cases = { { "xx-XX", null }, { "zz-ZZ", dir.getPath() }, { "en-US", "/no/such/folder" } };
		try {
			for (String[] c : cases) {
				editor.setSpellCheckerLocale(c[0]);
				if (c[1] != null)
					System.setProperty("textanalyzer.dictionaries", c[1]);
				// Both the dialog check and the background switch show one message each, so three
				// cases give six messages. The first four carry the direction message and the last
				// two the no-engine message.
				for (int i = 0; i < 2; i++) {
					onDialog(m -> {
						seen.add(texts(m));
						press(m, "OK");
					});
					if (i == 0)
						editor.doCheckSpelling();
					else
						assertFalse(editor.enableBackgroundSpellchecking(true));
					check();
				}
				assertFalse(editor.isBackgroundSpellcheckingEnabled());
			}
		} finally {
			// The property is cleared even on failure so it cannot leak into other tests.
			System.clearProperty("textanalyzer.dictionaries");
		}
		for (int i = 0; i < 6; i++)
			assertTrue(seen.get(i), seen.get(i).contains(i < 4 ? RTENLS.rteSpellChecker_NoNLDirection
					: RTENLS.rteSpellChecker_NoEngine));
	}

	@Test
	public void backgroundIgnoreAndAutoCorrectLists() {
		load("<p id=\"p\">Helo and Wrld and Teh</p>");
		assertTrue(editor.enableBackgroundSpellchecking(true));
		choose(contextMenu("Helo"), RTENLS.rteBgSpellChecker_IgnoreAll);
		choose(contextMenu("Wrld"), RTENLS.rteBgSpellChecker_AutoCorrect, "World");
		assertEquals("Helo and World and Teh", text());
		// The inserted words repeat one ignored word and one auto-corrected word.
		editor.insertText((HTMLElement) editor.queryHTMLElementByID("p"), " Helo Wrld");
		editor.enableBackgroundSpellchecking(false);
		// After turning background checking off and on, the inserted " Helo Wrld" comes out as "
		// Helo World" and only "Teh" is left marked.
		editor.enableBackgroundSpellchecking(true);
		assertEquals("Helo and World and Teh Helo World", text());
		assertEquals("Teh", js("return [].map.call(document.querySelectorAll('span[misspelled]'),"
				+ " function(s) { return s.textContent; }).join()"));
		choose(contextMenu("Teh"), RTENLS.rteBgSpellChecker_Ignore);
		// Ignore applies to this one span: it is marked ignored, and no misspelling class remains.
		assertEquals(true, js("return document.querySelector('span[ignored]') != null"));
		assertEquals(0, ((Number) js("return document.querySelectorAll('span.misspelling').length")).intValue());
	}
}
