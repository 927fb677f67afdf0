/*
 * Stand-in for the renderer's DOM binding (org.eclipse.swt.browser.ie.dom), one runtime behind
 * DOMBrowser and EdgeBrowser over SWT's own Browser. The J* objects are java.lang.reflect.Proxy
 * objects holding the id of a page object (iedom.js keeps them); each call becomes one
 * Browser.evaluate: getX()/isX() read property x, setX(v) writes it, any other method calls the
 * page method of that name. Page objects come back as proxies whose interfaces follow the node
 * (or else the declared return type); the same page object gives the same proxy until the next
 * load starts a new set. Listeners added from Java run through Display.asyncExec right after the
 * page has queued the event: WebKit cannot answer evaluate while a BrowserFunction runs.
 */
package org.eclipse.swt.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.browser.ie.dom.JAttr;
import org.eclipse.swt.browser.ie.dom.JNode;
import org.eclipse.swt.browser.ie.dom.css.JCSSStyleSheet;
import org.eclipse.swt.browser.ie.dom.events.JEvent;
import org.eclipse.swt.browser.ie.dom.html.JHTMLBRElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLBodyElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLControlRange;
import org.eclipse.swt.browser.ie.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.ie.dom.html.JHTMLElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLParagraphElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLSelection;
import org.eclipse.swt.browser.ie.dom.html.JHTMLTableCellElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLTableRowElement;
import org.eclipse.swt.browser.ie.dom.html.JHTMLTxtRange;
import org.eclipse.swt.browser.ie.dom.html.JHTMLWindow;
import org.eclipse.swt.browser.ie.dom.stylesheets.JStyleSheetList;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.Variant2;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLTableElement;

class IEDomBinding implements ProgressListener {
	private static final String PAGE_SCRIPT = read("iedom.js");
	private static final String RANGE_SCRIPT = read("textrange.js");
	/** Interfaces by page kind: "#" + nodeType (+ tag of an element), or the object's class. */
	private static final Map<String, Class<?>> KINDS = Map.ofEntries(
			Map.entry("#9", JHTMLDocument.class), Map.entry("#3", Text.class),
			Map.entry("#2", JAttr.class), Map.entry("#8", Comment.class),
			Map.entry("#1BODY", JHTMLBodyElement.class), Map.entry("#1P", JHTMLParagraphElement.class),
			Map.entry("#1BR", JHTMLBRElement.class), Map.entry("#1TABLE", HTMLTableElement.class),
			Map.entry("#1TR", JHTMLTableRowElement.class), Map.entry("#1TD", JHTMLTableCellElement.class),
			Map.entry("#1TH", JHTMLTableCellElement.class), Map.entry("TextRange", JHTMLTxtRange.class),
			Map.entry("ControlRange", JHTMLControlRange.class), Map.entry("Selection", JHTMLSelection.class),
			Map.entry("CSSStyleSheet", JCSSStyleSheet.class),
			Map.entry("StyleSheetList", JStyleSheetList.class),
			Map.entry("Window", JHTMLWindow.class));

	private final Browser browser;
	/** The load the proxies belong to. */
	private int load;
	private final Map<Integer, WeakReference<Object>> proxies = new HashMap<Integer, WeakReference<Object>>();
	private final Map<List<Object>, Integer> listenerIds = new HashMap<List<Object>, Integer>();
	private final Map<Integer, EventListener> listeners = new HashMap<Integer, EventListener>();
	private boolean rewriting;
	/** A completed load is being told to the progress listeners. */
	boolean completing;
	Object document, window, event;

	IEDomBinding(Browser browser) {
		this.browser = browser;
		browser.addProgressListener(this);
		new BrowserFunction(browser, "__ieEvent") {
			public Object function(final Object[] args) {
				final int page = load;
				browser.getDisplay().asyncExec(() -> dispatch(page, ((Number) args[0]).intValue(), args[1]));
				return null;
			}
		};
	}

	private static String read(String name) {
		try (InputStream in = IEDomBinding.class.getResourceAsStream("ie/dom/" + name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void changed(ProgressEvent event) {
	}

	/** A new page: a new set of proxies, and the page scripts. */
	public void completed(ProgressEvent event) {
		completing = true;
		browser.getDisplay().asyncExec(() -> completing = false);
		load++;
		proxies.clear();
		listenerIds.clear();
		listeners.clear();
		browser.execute(PAGE_SCRIPT);
		if (RANGE_SCRIPT != null)
			browser.execute(RANGE_SCRIPT);
		document = wrap(evaluate("document"), null);
		window = wrap(evaluate("window"), null);
	}

	/** document.open() left the page without its listeners: it is told as a new load. */
	private void rewritten() {
		browser.execute(PAGE_SCRIPT);
		ProgressEvent event = new ProgressEvent(browser);
		event.display = browser.getDisplay();
		event.widget = browser;
		for (ProgressListener listener : browser.webBrowser.progressListeners)
			if (listener != this)
				listener.completed(event);
	}

	private void dispatch(int page, int listenerId, Object ref) {
		EventListener listener = listeners.get(listenerId);
		if (page != load || listener == null || browser.isDisposed())
			return;
		Object outer = event;
		event = wrap(ref, JEvent.class);
		try {
			listener.handleEvent((Event) event);
		}
		finally {
			event = outer;
		}
	}

	/** Opens the engine's print dialog (once the current call has returned). */
	void print() {
		browser.execute("setTimeout(print)");
	}

	/** Makes the page drop the coming "keydown" or "keyup" of this key code. */
	void consumeKey(String type, int keyCode) {
		browser.execute("if (window.__ie) __ie.eat." + type + " = " + keyCode);
	}

	private Object evaluate(String expression) {
		Object result = browser.evaluate("try { return __ie.out(" + expression
				+ "); } catch (e) { return ['!', e.code | 0, '' + e]; }");
		if (result instanceof Object[] && ((Object[]) result).length == 3)
			throw new DOMException(((Number) ((Object[]) result)[1]).shortValue(),
					(String) ((Object[]) result)[2]);
		return result;
	}

	/** The proxy of a page reference [id, kind]; any other value as it is. */
	private Object wrap(Object value, Class<?> type) {
		if (!(value instanceof Object[]))
			return value;
		int id = ((Number) ((Object[]) value)[0]).intValue();
		String kind = (String) ((Object[]) value)[1];
		WeakReference<Object> known = proxies.get(id);
		Object proxy = known == null ? null : known.get();
		if (proxy == null) {
			List<Class<?>> types = new ArrayList<Class<?>>();
			if (kind.startsWith("#"))
				types.add(JNode.class);
			if (kind.startsWith("#1"))
				types.add(JHTMLElement.class);
			Class<?> kindType = KINDS.get(kind);
			if (kindType != null)
				types.add(kindType);
			else if (types.isEmpty())
				types.add(type);
			proxy = Proxy.newProxyInstance(JNode.class.getClassLoader(), types.toArray(new Class<?>[0]),
					new Ref(id));
			proxies.put(id, new WeakReference<Object>(proxy));
		}
		return proxy;
	}

	private Object convert(Object value, Class<?> type) {
		if (type == void.class)
			return null;
		if (type == boolean.class)
			return Boolean.TRUE.equals(value);
		double number = value instanceof Number ? ((Number) value).doubleValue() : 0;
		if (type == int.class)
			return (int) number;
		if (type == short.class)
			return (short) number;
		if (type == float.class)
			return (float) number;
		if (type == String.class)
			return value == null ? null : value.toString();
		if (type == Variant2.class)
			return "true".equals(value) || "false".equals(value) ? new Variant2("true".equals(value))
					: new Variant2((String) value);
		if (type == JHTMLSelection.CreateRangeResult.class)
			return new JHTMLSelection.CreateRangeResult(wrap(value, null));
		return wrap(value, type);
	}

	/** A Java value as page script. */
	private String script(Object value) {
		if (value instanceof Variant2)
			value = ((Variant2) value).getType() == OLE.VT_BOOL ? (Object) ((Variant2) value).getBoolean()
					: ((Variant2) value).getString();
		if (value == null || value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		if (Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof Ref)
			return "__ie.o[" + ((Ref) Proxy.getInvocationHandler(value)).id + "]";
		StringBuilder s = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c < ' ' || c == '"' || c == '\\' || c == '\u2028' || c == '\u2029')
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		}
		return s.append('"').toString();
	}

	private void listen(Ref target, Object[] args, boolean add) {
		List<Object> key = List.of(target.id, args[0], args[1], args[2]);
		Integer id = listenerIds.get(key);
		if (id == null) {
			if (!add)
				return;
			listenerIds.put(key, id = listenerIds.size() + 1);
			listeners.put(id, (EventListener) args[1]);
		}
		evaluate("__ie.listen(__ie.o[" + target.id + "], " + script(args[0]) + ", " + id + ", " + args[2] + ", "
				+ add + ")");
	}

	/**
	 * document.execCommand, but "Paste" inserts SWT's clipboard (HTML, else text) and "CreateLink"
	 * with showUI and no URL asks for it; "Unselect" and "Print" are in iedom.js.
	 */
	private boolean execCommand(String command, boolean showUI, String value) {
		if (command.equalsIgnoreCase("paste")) {
			Clipboard clipboard = new Clipboard(browser.getDisplay());
			String html = (String) clipboard.getContents(HTMLTransfer.getInstance());
			String text = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
			if (html == null && text == null)
				return false;
			return Boolean.TRUE.equals(evaluate("__ie.paste('"
					+ (html != null ? "insertHTML', " + script(html) : "insertText', " + script(text)) + ")"));
		}
		if (command.equalsIgnoreCase("createlink") && showUI && value == null) {
			// the dialog takes the page's selection away: it is kept and put back for the command
			browser.execute("__ie.kept = getSelection().rangeCount" //$NON-NLS-1$
					+ " ? getSelection().getRangeAt(0).cloneRange() : null"); //$NON-NLS-1$
			InputDialog dialog = new InputDialog(browser.getShell(), "Hyperlink", "URL:", //$NON-NLS-1$ //$NON-NLS-2$
					"http://", null); //$NON-NLS-1$
			if (dialog.open() != Window.OK)
				return false;
			value = dialog.getValue();
			browser.execute("if (__ie.kept) getSelection().removeAllRanges(), getSelection().addRange(__ie.kept)"); //$NON-NLS-1$
		}
		return Boolean.TRUE.equals(evaluate("__ie.exec(" + script(command) + ", " + showUI + ", " + script(value)
				+ ")"));
	}

	/** One page object: every call on its proxy goes to the page. */
	private class Ref implements InvocationHandler {
		final int id, page = load;

		Ref(int id) {
			this.id = id;
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName(), self = "__ie.o[" + id + "]";
			int count = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class)
				return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? (Object) id : self;
			if (page != load) {
				// the listeners went with the old page
				if (name.equals("removeEventListener"))
					return null;
				throw new IllegalStateException("A page object of an earlier load: " + self);
			}
			switch (name) {
			case "addEventListener":
			case "removeEventListener":
				listen(this, args, name.startsWith("add"));
				return null;
			case "execCommand":
				return execCommand((String) args[0], count > 1 && (Boolean) args[1],
						count > 1 ? (String) args[2] : null);
			case "getEvent":
				return event;
			case "getParentWindow":
				name = "getDefaultView";
				break;
			case "focus":
				browser.setFocus();
				break;
			case "open":
				rewriting = true;
				break;
			}
			String expression;
			if (count == 0 && name.matches("(get|is)[A-Z].*"))
				expression = self + "." + property(name);
			else if (count == 1 && name.matches("set[A-Z].*"))
				expression = "(" + self + "." + property(name) + " = " + script(args[0]) + ")";
			else {
				StringBuilder call = new StringBuilder(self).append('.').append(name).append('(');
				for (int i = 0; i < count; i++)
					call.append(i > 0 ? ", " : "").append(script(args[i]));
				expression = call.append(')').toString();
			}
			Object result = convert(evaluate(expression), method.getReturnType());
			if (name.equals("close") && rewriting && proxy == document) {
				rewriting = false;
				rewritten();
			}
			return result;
		}

		/** getOuterHTML -> outerHTML, isX -> x. */
		private String property(String name) {
			String p = name.substring(name.startsWith("is") ? 2 : 3);
			return Character.toLowerCase(p.charAt(0)) + p.substring(1);
		}
	}
}
