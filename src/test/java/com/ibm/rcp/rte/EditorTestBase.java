package com.ibm.rcp.rte;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.ibm.rcp.rte.internal.EdgeRichTextEditor;

import example.RichTextExample;

/**
 * Runs each test once per editor class, inside the platform the example starts (once per JVM),
 * on one Display and Shell, with a new editor per test. Dialogs are driven by scripts run from
 * the event loop as soon as they open, so no test waits for a person.
 */
@RunWith(Parameterized.class)
public abstract class EditorTestBase {

	/**
	 * The test name is the editor kind, so every result is reported as "IE" or "Edge".
	 */
	@Parameters(name = "{0}")
	public static List<Object> editors() {
		// Each test runs once per kind. Any kind other than "Edge" builds the IE-based editor in
		// open.
		return Arrays.asList("IE", "Edge");
	}

	@Parameter
	public String kind;

	protected static Display display;
	protected static Shell shell;
	protected RichTextEditor editor;
	protected Composite control;
	private int loads;
	private long lastLoad;
	private final List<Throwable> errors = new ArrayList<Throwable>();
	private int pendingScripts;
	private static final Map<Shell, Long> opened = new HashMap<Shell, Long>();
	private static final List<Throwable> stray = new ArrayList<Throwable>();

	/** What a dialog script does with the dialog that opened. */
	protected interface Script {
		void run(Shell dialog) throws Exception;
	}

	@BeforeClass
	public static void startPlatform() throws Exception {
		// display is static and never reset, so the platform, display and shell are set up once
		// per JVM, though each subclass runs this method.
		if (display != null)
			return;
		RichTextExample.startPlatform(false);
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setBounds(0, 0, 800, 600);
		shell.open();
		// a dialog no script handles is closed after 20 s and fails the test
		display.timerExec(1000, new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				opened.keySet().removeIf(Shell::isDisposed);
				for (Shell s : dialogs()) {
					// A dialog is stamped the first tick it is seen and disposed on a later tick
					// more than 20 s after, so at about 21 s. The timer runs only while something
					// pumps events.
					Long since = opened.putIfAbsent(s, now);
					if (since != null && now - since > 20000) {
						// stray is static. check() hands it to whichever test is running, so that
						// test fails.
						stray.add(new AssertionError("dialog left open: " + texts(s)));
						s.dispose();
					}
				}
				display.timerExec(1000, this);
			}
		});
	}

	@After
	public void tearDown() {
		closeDialogs();
		if (control != null)
			control.dispose();
		pump(50);
		check();
	}

	/** A new editor as a caller creates it; the last one is disposed. */
	protected RichTextEditor open(int style, int toolbarStyle, int flags) {
		if (control != null)
			control.dispose();
		editor = kind.equals("Edge") ? new EdgeRichTextEditor(shell, style, toolbarStyle, flags)
				: new com.ibm.rcp.rte.internal.RichTextEditor(shell, style, toolbarStyle, flags);
		control = (Composite) editor;
		// load and setUrl compare this count with the value taken before their call, so a load
		// that completes during the call still counts.
		editor.addCompletedListener(e -> {
			loads++;
			lastLoad = System.currentTimeMillis();
		});
		shell.layout();
		// Posted mouse and key events go to the focused window, so the shell is made active.
		shell.forceActive();
		pump(50);
		return editor;
	}

	/** Puts html into the editor (a default one if none is open) and waits until it shows. */
	protected void load(String html) {
		if (editor == null)
			open(SWT.NONE, 0x1fff, 0);
		int n = loads;
		editor.setSourceContent(html);
		// Only Edge waits for a completed load. For the other kind, settle passes at once when no
		// load has completed yet, as lastLoad is then 0.
		if (kind.equals("Edge"))
			waitFor("load", () -> loads > n);
		settle();
	}

	/** Loads url through setUrl and waits for the completed load. */
	protected void setUrl(String url) {
		int n = loads;
		editor.setUrl(url);
		waitFor("load of " + url, () -> loads > n);
		settle();
	}

	/** Waits until no load has completed for a while and the page's listeners have run. */
	protected void settle() {
		// Example: a load completing at t=1000 ms lets this pass from t=1501 on.
		waitFor("quiet", () -> System.currentTimeMillis() - lastLoad > 500);
		pump(100);
	}

	protected static File file(String html) throws Exception {
		File f = File.createTempFile("rte", ".html");
		f.deleteOnExit();
		Files.writeString(f.toPath(), html);
		return f;
	}

	/** Runs the event loop for ms milliseconds. */
	protected static void pump(int ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// It sleeps only when no event was waiting, so the loop does not spin. The time is
			// wall clock, so pump(0) returns at once.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Runs the event loop until cond holds (an exception counts as false), at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		// A cond that already holds returns without pumping. The 10 s limit is checked only after
		// cond fails.
		while (!holds(cond)) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			pump(20);
		}
	}

	private static boolean holds(BooleanSupplier cond) {
		try {
			// Only RuntimeException counts as false. An AssertionError thrown by cond propagates.
			return cond.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ---- the document, read from the page

	protected Browser browser() {
		for (Control c : control.getChildren())
			if (c instanceof Browser)
				return (Browser) c;
		throw new AssertionError("no browser");
	}

	/** Evaluates a script body in the page. */
	protected Object js(String body) {
		return browser().evaluate(body);
	}

	protected String src() {
		return editor.getSourceContent();
	}

	/** The body's text as the page shows it, spaces collapsed. */
	protected String text() {
		return norm((String) js("return document.body.innerText"));
	}

	protected static String norm(String s) {
		return s.replace('\u00a0', ' ').replaceAll("[ \t]+", " ").replaceAll(" *\n+ *", "\n").trim();
	}

	/** The selection as "offset:text", offset counted in the body's text content. */
	protected String selection() {
		// Example: with body text "ab cd" and "cd" selected, this returns "3:cd".
		return (String) js("var s = getSelection(); if (!s.rangeCount) return 'none';"
				+ "var r = s.getRangeAt(0), b = document.createRange();"
				+ "b.setStart(document.body, 0); b.setEnd(r.startContainer, r.startOffset);"
				+ "return b.toString().length + ':' + r.toString();");
	}

	/** Selects the first whole word through the editor. */
	protected void sel(String word) {
		assertTrue("found " + word, editor.makeSelection(word, true));
	}

	// ---- the user: mouse and keyboard through Display.post

	/** The display point at the middle (or just after the end) of the first occurrence of s. */
	protected Point where(String s, boolean end) {
		// s goes unescaped into a single-quoted script string, so it must not contain ' or \. It
		// must lie inside one text node, or the result is null and the assertion fails.
		Object[] p = (Object[]) js("var it = document.createNodeIterator(document.body, NodeFilter.SHOW_TEXT), n;"
				+ "while (n = it.nextNode()) { var i = n.data.indexOf('" + s + "'); if (i < 0) continue;"
				+ "var r = document.createRange(); r.setStart(n, i); r.setEnd(n, i + " + s.length() + ");"
				+ "var b = r.getBoundingClientRect();"
				+ "return [" + (end ? "b.right + 2" : "b.left + b.width / 2") + ", b.top + b.height / 2]; }"
				+ "return null;");
		assertTrue("shown: " + s, p != null);
		return browser().toDisplay(((Number) p[0]).intValue(), ((Number) p[1]).intValue());
	}

	protected void click(String s, int button, boolean end) {
		Point p = where(s, end);
		// Moving away first makes the move onto the point a real change for the page.
		post(SWT.MouseMove, 1200, 1000, 0, '\0');
		post(SWT.MouseMove, p.x, p.y, 0, '\0');
		pump(100);
		post(SWT.MouseDown, p.x, p.y, button, '\0');
		post(SWT.MouseUp, p.x, p.y, button, '\0');
		pump(300);
	}

	/** Types lower-case letters, spaces and punctuation into the focused page. */
	protected void type(String chars) {
		for (char c : chars.toCharArray()) {
			// Only the character is set and keyCode stays 0, so only characters Display.post can
			// map to a key arrive.
			post(SWT.KeyDown, 0, 0, 0, c);
			post(SWT.KeyUp, 0, 0, 0, c);
			pump(40);
		}
		pump(300);
	}

	protected static void post(int type, int x, int y, int button, char c) {
		Event e = new Event();
		e.type = type;
		e.x = x;
		e.y = y;
		e.button = button;
		e.character = c;
		display.post(e);
		pump(20);
	}

	/** Right-clicks s and returns the context menu that shows, or null. */
	protected Menu contextMenu(String s) {
		Menu[] shown = { null };
		Listener filter = e -> {
			// A menu with no items is ignored, so only a menu with content counts as shown.
			if (e.widget instanceof Menu && ((Menu) e.widget).getItemCount() > 0)
				shown[0] = (Menu) e.widget;
		};
		display.addFilter(SWT.Show, filter);
		try {
			click(s, 3, false);
			long end = System.currentTimeMillis() + 3000;
			while (shown[0] == null && System.currentTimeMillis() < end)
				pump(50);
		} finally {
			// Removed in finally, so a failed click leaves no filter behind.
			display.removeFilter(SWT.Show, filter);
		}
		return shown[0];
	}

	/** Chooses the item of that text in menu (or in a submenu of it) and hides the menu. */
	protected static void choose(Menu menu, String... path) {
		for (String name : path) {
			MenuItem chosen = null;
			// With two items of the same text, the last one is chosen.
			for (MenuItem item : menu.getItems())
				if (item.getText().equals(name))
					chosen = item;
			assertNotNull(name, chosen);
			if (chosen.getMenu() != null) {
				menu = chosen.getMenu();
				continue;
			}
			// notifyListeners fires the item without SWT showing it. Names after a leaf are still
			// looked up in the same menu.
			chosen.notifyListeners(SWT.Selection, new Event());
		}
		// Hides the menu and every parent menu it belongs to.
		for (Menu m = menu; m != null; m = m.getParentMenu())
			m.setVisible(false);
		pump(300);
	}

	// ---- the clipboard

	/** The clipboard type of the host application's internal format. */
	protected static final Transfer NOTES = new ByteArrayTransfer() {
		private final int id = registerType("Notes Editor Internal");

		protected int[] getTypeIds() {
			return new int[] { id };
		}

		protected String[] getTypeNames() {
			return new String[] { "Notes Editor Internal" };
		}
	};

	protected static void setClipboard(Object[] data, Transfer[] types) {
		Clipboard cb = new Clipboard(display);
		cb.setContents(data, types);
		cb.dispose();
	}

	protected static String clipboardText() {
		Clipboard cb = new Clipboard(display);
		try {
			return (String) cb.getContents(TextTransfer.getInstance());
		} finally {
			cb.dispose();
		}
	}

	// ---- dialogs

	/** The visible shells other than the test's own, innermost last. */
	protected static List<Shell> dialogs() {
		List<Shell> list = new ArrayList<Shell>();
		for (Shell s : display.getShells())
			if (s != shell && !s.isDisposed() && s.isVisible())
				list.add(s);
		return list;
	}

	/** Runs script on the next dialog that opens (within 15 s), from the event loop. */
	protected void onDialog(Script script) {
		// Dialogs open at the time of this call are never taken, so call this before the action
		// that opens the dialog.
		Set<Shell> before = new HashSet<Shell>(dialogs());
		long end = System.currentTimeMillis() + 15000;
		pendingScripts++;
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : dialogs()) {
					if (before.contains(s))
						continue;
					// The count drops exactly once per script, whether it runs or times out.
					pendingScripts--;
					try {
						script.run(s);
					} catch (Throwable t) {
						errors.add(t);
						// Closing the dialogs lets a modal loop waiting on them return.
						closeDialogs();
					}
					// Only the first new dialog is handled.
					return;
				}
				if (System.currentTimeMillis() < end)
					display.timerExec(50, this);
				else {
					pendingScripts--;
					errors.add(new AssertionError("no dialog opened"));
				}
			}
		});
	}

	/** Waits for the dialog scripts to have run and fails with the first error one had. */
	protected void check() {
		if (pendingScripts > 0)
			waitFor("dialog", () -> pendingScripts == 0);
		errors.addAll(stray);
		stray.clear();
		if (!errors.isEmpty()) {
			// Only the first error is thrown and the rest are dropped. A Throwable that is not an
			// Error is wrapped.
			Throwable t = errors.get(0);
			errors.clear();
			if (t instanceof Error)
				throw (Error) t;
			throw new AssertionError(t);
		}
	}

	protected static void closeDialogs() {
		for (Shell s : dialogs())
			s.dispose();
	}

	/** The shell's title and the texts of its labels. */
	protected static String texts(Composite c) {
		StringBuilder sb = new StringBuilder(c instanceof Shell ? ((Shell) c).getText() : "");
		for (Control k : c.getChildren()) {
			if (k instanceof Label)
				sb.append('|').append(((Label) k).getText());
			if (k instanceof Composite)
				sb.append(texts((Composite) k));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control k : c.getChildren()) {
			// Depth first, with a parent before its children, so field() indexes Text fields in
			// that order.
			if (type.isInstance(k))
				list.add((T) k);
			if (k instanceof Composite)
				list.addAll(find((Composite) k, type));
		}
		return list;
	}

	/** The index-th text field of the dialog. */
	protected static Text field(Shell d, int index) {
		return find(d, Text.class).get(index);
	}

	/** Presses the enabled button with that label (a check box is toggled). */
	protected static void press(Shell d, String label) {
		for (Button b : find(d, Button.class)) {
			// The mnemonic '&' is ignored on both sides, so "OK" matches "&OK".
			if (!b.getText().replace("&", "").equals(label.replace("&", "")))
				continue;
			assertTrue(label + " enabled", b.isEnabled());
			// notifyListeners does not change a check box's state, so it is toggled first.
			if ((b.getStyle() & SWT.CHECK) != 0)
				b.setSelection(!b.getSelection());
			b.notifyListeners(SWT.Selection, new Event());
			return;
		}
		fail("no button " + label + " in " + texts(d));
	}

	/**
	 * Runs call and returns whether it opened a native modal window (the engine's print dialog,
	 * which is no SWT shell), which is then closed.
	 */
	protected static boolean opensNativeDialog(Runnable call) {
		// Windows are told apart by their native pointers, so only a window absent before the call
		// counts.
		Set<Long> before = modalWindows();
		boolean[] seen = { false };
		long end = System.currentTimeMillis() + 15000;
		// scheduled first: the call may wait inside the dialog's own loop, which runs this timer
		display.timerExec(100, new Runnable() {
			public void run() {
				for (long w : modalWindows())
					if (!before.contains(w)) {
						seen[0] = true;
						// The dialog is hidden, not destroyed.
						GTK3.gtk_widget_hide(w);
					}
				if (!seen[0] && System.currentTimeMillis() < end)
					display.timerExec(100, this);
			}
		});
		call.run();
		// If call returned before the dialog showed, the loop pumps until the timer sees it or 15
		// s pass.
		while (!seen[0] && System.currentTimeMillis() < end)
			pump(100);
		return seen[0];
	}

	private static Set<Long> modalWindows() {
		Set<Long> set = new HashSet<Long>();
		// GTK returns a new list of windows it does not reference. The list is freed below, the
		// windows are not.
		long list = GTK.gtk_window_list_toplevels();
		for (long l = list; l != 0; l = OS.g_list_next(l)) {
			long w = OS.g_list_data(l);
			if (GTK.gtk_widget_get_visible(w) && GTK.gtk_window_get_modal(w))
				set.add(w);
		}
		OS.g_list_free(list);
		return set;
	}
}
