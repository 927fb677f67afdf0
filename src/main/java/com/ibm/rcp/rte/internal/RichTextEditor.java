/*
 * An embeddable rich-text editor: an SWT composite that hosts an embedded DOM browser in design
 * mode, with an optional tool palette above it. Editing calls become browser commands or direct
 * DOM changes, and edits set the shared dirty flag. Construction builds the controls, registers
 * browser listeners and loads a blank page through setUrl, which pumps UI events until
 * initializeListeners reports the load complete. Each completed load fetches the new document and
 * window, re-attaches internal DOM listeners and the recorded caller listeners, and reapplies the
 * read-only state. DOM key events are bridged to SWT key listeners, two nested dialogs provide
 * find and find/replace over text ranges, and an optional background spell checker wraps
 * misspelled words in marked SPAN elements that a context menu can correct.
 */
package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RTEException;
import com.ibm.rcp.rte.internal.spellchecker.RTESpellChecker;
import com.ibm.rcp.swt.swidgets.SToolItem;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.DOMBrowser;
import org.eclipse.swt.browser.IEMSG;
import org.eclipse.swt.browser.IEOS;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.SecuritySettings;
import org.eclipse.swt.browser.TranslateAcceleratorListener;
import org.eclipse.swt.browser.WindowEvent;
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
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.Variant2;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;

/**
 * The editor is also its own dispose listener, registered in the constructor, so widgetDisposed
 * can detach browser and document listeners when the composite goes away.
 */
public class RichTextEditor extends Composite implements com.ibm.rcp.rte.RichTextEditor,
		DisposeListener {
	public static final int IDM_ATOMICSELECTION = 2399;
	public static final int MSOCMDEXECOPT_DODEFAULT = 0;
	/**
	 * printPreview and pageSetup pass these command identifiers to webBrowser.execWB; printPreview
	 * passes option 1 while pageSetup passes MSOCMDEXECOPT_DODEFAULT.
	 */
	public static final int IDM_PRINTPREVIEW = 2003;
	public static final int IDM_SHOWPAGESETUP = 2004;
	/**
	 * containNotesTable compares the end of each clipboard type name with this text; only then
	 * does it look at the clipboard's RTF for table cells, which are not pasted natively.
	 */
	private static final String NOTESTYPE = "Notes Editor Internal"; //$NON-NLS-1$
	/**
	 * RTF cell control word as it appears in the clipboard text, with one backslash; CONVERTEDCELL
	 * is the same word preceded by a second backslash, which containNotesTable reads as literal
	 * text rather than a cell.
	 */
	private static final String NOTESCELL = "\\cell"; //$NON-NLS-1$
	private static final String CONVERTEDCELL = "\\\\cell"; //$NON-NLS-1$

	/**
	 * Created only when toolbarStyle has a bit set in its low 13 bits; every use in this class
	 * checks it for null first.
	 */
	protected ToolPalette _toolPalette;
	protected DOMBrowser webBrowser;
	/**
	 * Document and window of the page currently loaded. Both stay null until the first completed
	 * load and are replaced by initializeListeners after every later one, which is why most
	 * methods reach the document through getHtmlDocInstance and its RTEException.
	 */
	protected JHTMLDocument htmlDoc;
	/**
	 * Body of the document at the time setupListeners ran; the capture-phase drag, drop, cut and
	 * paste listeners are attached to it.
	 */
	private JHTMLElement docElem;
	private JHTMLWindow htmlWin;
	/**
	 * Locale for both spell checkers in hyphen form, such as en-US. setSpellCheckerLocale only
	 * stores it; it takes effect the next time a checker is initialised or background checking is
	 * enabled. oldLocaleCode keeps the code applied when background checking was last enabled.
	 */
	protected String localeCode;
	private String oldLocaleCode;
	
	/**
	 * Set from bit 0 of the constructor flags; setReadOnly writes it into the body's
	 * contentEditable attribute and into the tool palette.
	 */
	protected boolean isReadOnly = false;
	/**
	 * Last map given to setMetadata; getMetadata clears and refills this same object instead of
	 * building a new one.
	 */
	private HashMap metadata;
	/**
	 * Set by the key listener, the DOM cut and paste handlers and every editing method; no method
	 * of this class clears it, so isDirty reports any edit since construction.
	 */
	protected boolean dirty = false;
	/**
	 * Handshake between setUrl and the location listener: setUrl raises isUrlSetting, the next
	 * location change consumes it and raises isLoading so read-only navigation reporting is
	 * skipped during the load, and initializeListeners sets isLoadCompleted and lowers isLoading,
	 * which ends setUrl's wait loop.
	 */
	protected boolean isUrlSetting = false;
	protected boolean isLoading = false;
	protected boolean isLoadCompleted = false;

	/**
	 * Each fire method walks one of these lists in order, hands every listener the same event, and
	 * logs a listener's exception without stopping the others.
	 */
	protected ArrayList dragStartListeners = new ArrayList();
	protected ArrayList dragOverListeners = new ArrayList();
	protected ArrayList dropListeners = new ArrayList();
	protected ArrayList cutListeners = new ArrayList();
	protected ArrayList pasteListeners = new ArrayList();
	/**
	 * Event name to list of caller listeners. The record survives document loads, so
	 * addAllDocEventListenerToCurrentDoc can attach the same listeners to each new document.
	 */
	protected HashMap documentEventListeners = new HashMap();
	/**
	 * Event name to internal listeners created by setupListeners; clearListeners detaches and
	 * forgets them before each reload because setupListeners creates fresh ones.
	 */
	protected HashMap systemDocumentEventListeners = new HashMap();
	/**
	 * SWT key listeners fed by the DOM keydown/keyup bridge in initEventTransfer and by the
	 * accelerator hook, not by the SWT control itself.
	 */
	protected Vector keylisteners = new Vector();
	private ArrayList cursorInfoChangedListeners = new ArrayList();
	protected ArrayList navigationListeners = new ArrayList();
	/**
	 * Shared map refilled by getTextAttributes and cleared by fireCursorInfoChangedEvent once all
	 * listeners have run, so a listener that needs the values later must copy them.
	 */
	protected HashMap textAttribute = new HashMap();
	/**
	 * Maps each RTEEventListener passed to addCompletedListener to the ProgressListener that wraps
	 * it, so the wrapper can be found and removed again.
	 */
	protected HashMap completedListener = new HashMap();

	/**
	 * Created lazily by initRTESpellChecker for the interactive spell check and reused afterwards.
	 */
	private RTESpellChecker rteSpellChecker;

	/**
	 * A fresh instance is obtained on every toggle of enableBackgroundSpellchecking and is set to
	 * null when checking is disabled; every background check goes through it.
	 */
	private SpellChecker backgroundSpellChecker;
	private boolean enableBackgroundSpellchecking;
	/**
	 * Operation codes dispatched by invokeBackgroundSpellchecking.
	 */
	private static final int BACKGROUNDSPELLCHECKING_UPDATE = 1;
	private static final int BACKGROUNDSPELLCHECKING_CLEAN = 2;
	private static final int BACKGROUNDSPELLCHECKING_CLEAN_ALL = 3;
	private static final int BACKGROUNDSPELLCHECKING_CORRECT = 4;
	private static final int BACKGROUNDSPELLCHECKING_CHECK = 5;
	/**
	 * Words chosen with Ignore All, and corrections chosen from the AutoCorrect submenu keyed by
	 * the misspelled word; markedMispelledWord consults both for the rest of the editor's life.
	 */
	private ArrayList BackgroundSpellchecking_Ignore_Words = new ArrayList();
	private Map BackgroundSpellchecking_Auto_Correct = new HashMap();
	/**
	 * CSS rule giving misspelled SPANs a red underline. addMisspellingStyle inserts it at rule
	 * index 0, and removeMisspellingStyle deletes rule 0 only when that rule starts with
	 * span.misspelling.
	 */
	private static final String MISSPELLING_STYLE_RULE = "SPAN.misspelling {border-bottom-style: solid;"
			+ "border-bottom-width: thin;"
			+ "border-bottom-color: red }";

	/**
	 * Label shown, disabled, in the context menu when a misspelled word carries no suggestions.
	 */
	private final String MISSPELLING_NO_SUGGESTIONS = RTENLS.rteBgSpellChecker_NoSuggestions;
	
	/**
	 * Context menu listener registered while background checking is on; kept so that disabling can
	 * remove exactly this instance.
	 */
	protected DefaultRTEEventListener misspellContextMenuListener = null;

	/**
	 * At most this many suggestions are stored per misspelled word.
	 */
	public static final int MAX_SUGGESTION_NUM = 5;


	/**
	 * Everything before setUrl runs while no document exists. setUrl then blocks, pumping events,
	 * until the first load completes or about five seconds pass.
	 */
	public RichTextEditor(Composite parent, int style, int toolbarStyle,
			int flags) throws RTEException {
		super(parent, style);
		// Bit 0 of flags selects read-only mode; no other bit is read here.
		isReadOnly = (flags & 1) == 1;

		createControls(style, toolbarStyle);

		initEvent();

		RTEExceptionHelper.setStatus((short) 2);
		// Each call waits for its load to complete or time out, so the blank page is loaded twice
		// in sequence before the locale is read.
		setUrl("about:blank"); //$NON-NLS-1$
		setUrl("about:blank"); //$NON-NLS-1$
		// The platform locale is stored with a hyphen, so en_US becomes en-US.
		localeCode = Platform.getNL();
		localeCode = localeCode.replace('_', '-'); 	
		this.addDisposeListener(this);
	}
	
	/**
	 * Init listeners
	 */
	protected void initEvent() {
		// Registers the listeners that drive loading; every completed progress event runs
		// initializeListeners for the document that just loaded.
		try {
			webBrowser.addProgressListener(new ProgressListener() {
				public void changed(ProgressEvent event) {
				}

				// Runs after every completed load, including refresh and setUrl reloads, so
				// document listeners are rebuilt for each new document.
				public void completed(ProgressEvent event) {
					initializeListeners();
				}
			});

			// Only in read-only mode does the editor supply a browser for a new window. That
			// browser reports each location change as a NavigationEvent of type 2 and allows or
			// cancels it according to the doit the listeners leave. In editable mode event.browser
			// stays unset.
			webBrowser.addOpenWindowListener(new OpenWindowListener() {
				public void open(WindowEvent event) {
					if (isReadOnly) {
						DOMBrowser browser = new DOMBrowser(webBrowser, SWT.NONE);
						event.browser = browser;
						browser.addLocationListener(new LocationListener() {
							public void changing(LocationEvent event) {
								if (isReadOnly) {
									Object retval = null;
									String location = event.location;
									NavigationEvent navEvent = new NavigationEvent();
									navEvent.type = 2;
									navEvent.url = location;
									fireNavigationEvent(navEvent);
									event.doit = navEvent.doit;
								}
							}
							public void changed(LocationEvent event) {
							}
						});
					}
				}
			});

			webBrowser.addLocationListener(new LocationListener() {
				// The first location change after setUrl is the editor's own load; it consumes
				// isUrlSetting and marks the load as in progress.
				public void changing(LocationEvent event) {
					if (isUrlSetting) {
						isUrlSetting = false;
						isLoading = true;
						return;
					}
					if (isReadOnly && !isLoading) {
						if(event.location.equalsIgnoreCase("http:///")) //$NON-NLS-1$
							return;
						NavigationEvent navEvent = new NavigationEvent();
						navEvent.type = 1;
						navEvent.url = event.location;
						fireNavigationEvent(navEvent);
						event.doit = navEvent.doit;
					}
				}
				public void changed(LocationEvent event) {
				}
			});

		}
		catch (NullPointerException e) {
			// The NullPointerException is blamed on the first null among webBrowser, htmlDoc and
			// htmlWin, checked in that order; if none is null nothing is reported.
			String msg = RTENLS.Err_Msg21;
			if (webBrowser == null) {
				RTEExceptionHelper.handleRTEFault(
						msg + RTENLS.Err_Msg22, e);
			}
			else if (htmlDoc == null) {
				RTEExceptionHelper.handleRTEFault(
						msg + RTENLS.Err_Msg23, e);
			}
			else if (htmlWin == null) {
				RTEExceptionHelper.handleRTEFault(
						msg + RTENLS.Err_Msg24, e);
			}
		}
		catch (ClassCastException e) {
			RTEExceptionHelper.handleRTEFault(
					RTENLS.Err_Msg25, e);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(e);
		}

		try {
			// once the document has loaded, finish the editor setup
			addCompletedListener(new RTEEventListener() {

				// Type 8 is the type addCompletedListener gives its events, so this setup runs
				// once per completed load.
				public void handleEvent(RTEEvent event) throws RTEException {
					if (event.getType() == 8) {
						// Cancels the browser's default dragenter and dragover handling on the new
						// body.
						disableDefaultDropHandler();

						// A right-to-left composite style turns the body to rtl on each load;
						// setDirection also marks the document dirty and notifies attribute
						// listeners.
						if ((RichTextEditor.this.getStyle() & SWT.RIGHT_TO_LEFT) > 0)
							RichTextEditor.this.setDirection(-1);
						
						if (_toolPalette != null)
							_toolPalette.startUpdateListener();
					}
				}
			});
		} catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.rte_failed_create_rte, e);
		}
	}


	private void createControls(int style, int toolbarStyle) {
		// Presence of the bundle named below selects the extended tool palette and zero vertical
		// spacing between palette and browser.
		boolean isSWTEXEnable = false;
		if (Platform.getBundle("com.ibm.rcp.swtex") != null)
			isSWTEXEnable = true;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 1;
		layout.marginLeft = 0;

		if(isSWTEXEnable){
			layout.verticalSpacing = 0;
			this.setLayout(layout);			
		}
		else{
			this.setLayout(layout);
			this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		
		this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		// Any bit in the low 13 bits of toolbarStyle requests a palette; with none the editor has
		// no toolbar and _toolPalette stays null.
		if((toolbarStyle & 0x1fff) != 0) {
			if(isSWTEXEnable)
				_toolPalette = new ToolPaletteEX(this, SWT.NONE, toolbarStyle);
			else
				_toolPalette = new ToolPaletteCommon(this, SWT.NONE, toolbarStyle);

			GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_HORIZONTAL);
			((Composite)_toolPalette).setLayoutData(data);
			// The palette calls back into this editor for its commands.
			_toolPalette.setEditAPI(this);
		}

		try {
			webBrowser = new DOMBrowser(this, style);
			// Cancelling MenuDetect suppresses SWT context menus over the browser; the misspelling
			// menu is shown from a DOM contextmenu listener instead.
			webBrowser.addListener(SWT.MenuDetect, new Listener() {
			    public void handleEvent(Event event) {
			        event.doit = false;
			    }
			});
			
			// disable scripts, popups and plugins of the browser
			SecuritySettings securitySettings = webBrowser.getSecuritySettings(); 
			securitySettings.setAllowScript(0);
			securitySettings.setEnablePopups(0);
			securitySettings.setAllowPlugins(0);
			securitySettings.set(0x00001407, 0);
			securitySettings.setZone(3);

		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg06, e);
		}

		// The browser fills all space left below the palette.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalIndent = 0;
		webBrowser.setLayoutData(data);
	}

	/**
	 * Stop flag for runLoopTimer, written by its helper thread and read on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean exitLoopTimer = false;

	/**
	 * Kept so setupListeners can remove the previous instance before adding a new one on each
	 * load.
	 */
	private KeyListener dirtyKeyListener;

	/**
	 * Last misspelling context menu; disposed when the next one is built.
	 */
	private Menu misspellingMenu;

	/**
	 * Runs a nested event loop on the UI thread for about milliSeconds. A helper thread sets the
	 * volatile flag to stop it and wakes the display. The loop also ends early if the shell is
	 * disposed. Any exception from dispatching is logged at FINEST and the loop carries on.
	 */
	protected void runLoopTimer(final Shell shell, final int milliSeconds) {
		// Each call starts its own sleeper thread; setUrl calls this repeatedly with 5 ms slices.
		exitLoopTimer = false;
		final Display display = Display.getCurrent();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(milliSeconds);
				}
				catch (Exception ex) {
				}
				exitLoopTimer = true;
				// wake is needed because the UI thread may be blocked in display.sleep with no
				// events pending.
				display.wake();
			}
		}.start();

		while (!exitLoopTimer) {
			if (shell.isDisposed())
				break;
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEException(Level.FINEST, "", e); //$NON-NLS-1$
			}
			catch (Throwable e) {
				RTEExceptionHelper.handleRTEException(Level.FINEST, "", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A new listener immediately receives the current attributes when the editor is editable.
	 */
	public void addCursorInfoChangedListener(RTEEventListener listener) {
		cursorInfoChangedListeners.add(listener);
		if (!isReadOnly) {
			fireCursorInfoChangedEvent();
		}
	}

	public void removeCursorInfoChangedListener(RTEEventListener listener) {
		cursorInfoChangedListeners.remove(listener);
	}

	private void fireCursorInfoChangedEvent() {
		// Returns without notifying when the document has no visible text; getAllTextString
		// separates text with spaces, which the trim removes.
		if(getAllTextString().trim().equals(""))
			return;
		
		// getTextAttributes returns the shared textAttribute map, so every listener receives the
		// same map object, which is cleared once the loop ends.
		HashMap map = getTextAttributes();
		if (map == null) {
			return;
		}
		RTEEvent event;
		for (int i = 0; i < cursorInfoChangedListeners.size(); i++) {
			try {
				event = new RTEEvent();
				event.setTextAttributes(map);
				event.setType(9);
				((RTEEventListener) cursorInfoChangedListeners.get(i))
						.handleEvent(event);
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg08, e);
			}
		}
		map.clear();
	}

	private HashMap getTextAttributes() {
		// The ltr and rtl entries come from the body direction: a direction of -1 gives ltr FALSE
		// and rtl TRUE. Other commands are asked of the browser only when editable, so in
		// read-only mode the freshly cleared map holds just the two direction entries.
		int dir = getDirection();
		for (int i = 0; i < RTEEvent.TEXT_ATTRIBUTE_COMMANDS.length; i++) {
			if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "ltr") {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i],
						dir == 1 ? "TRUE" : "FALSE");
			}
			else if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "rtl") {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i],
						dir == 1 ? "FALSE" : "TRUE");
			}
			else if (!isReadOnly) {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], webBrowser
						.getCommandValue(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i]));
			}
		}
		return textAttribute;
	}

	/**
	 * Reports whether the clipboard holds NOTESTYPE content whose RTF contains an unescaped cell
	 * mark.
	 */
	private boolean containNotesTable(Clipboard clipboard) {
		String[] types = clipboard.getAvailableTypeNames();
		boolean isNotesType = false;

		for (int i = 0; i < types.length; ++i) {
			// GTK puts its clipboard's name before the type name
			if (types[i].endsWith(NOTESTYPE)) {
				isNotesType = true;
				break;
			}
		}

		if (!isNotesType)
			return false;

		// RTFTransfer yields the RTF as a String; without RTF content the clipboard is not treated
		// as a table.
		Object content = clipboard.getContents(RTFTransfer.getInstance());
		if (content == null)
			return false;

		String rtfContent = (String) content;
		boolean isTable = false;

		// Each occurrence of the cell mark is tested; one preceded by another backslash is escaped
		// text and is skipped. In a\cell the mark at offset 1 counts; in a\\cell the mark found at
		// offset 2 follows a backslash and does not. A mark at offset 0 never counts.
		for (int offset = rtfContent.indexOf(NOTESCELL); offset != -1; 
			offset = rtfContent.indexOf(NOTESCELL, (offset + 1))) {
			if (offset > 0 && !rtfContent.substring((offset - 1)).startsWith(CONVERTEDCELL)) {
				isTable = true;
				break;				
			}
		}

		return isTable;
	}

	/**
	 * Detaches internal and caller listeners from the document still held in htmlDoc.
	 * initializeListeners calls it before htmlDoc is replaced, so the old document is the one
	 * cleaned. Any failure is ignored, and caller listeners stay recorded for re-attachment.
	 */
	private void clearListeners() {
		try {
			removeAllSystemDocumentEventListener();
			removeAllDocEventListenerFromCurrentDoc();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Precondition: htmlDoc already refers to the new document. A missing document or body is
	 * reported through RTEExceptionHelper.throwX and its RTEException is passed on. Internal
	 * listeners go through addSystemDocumentEventListener so the next reload can remove them;
	 * caller listeners are attached last.
	 */
	protected void setupListeners() throws RTEException {
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 1,
					RTENLS.Err_Msg27);
		}

		try {
			if (htmlDoc.getBody() == null) {
				RTEExceptionHelper.throwX((short) 1,
						RTENLS.Err_Msg27);
			}
			docElem = (JHTMLElement) htmlDoc.getBody();
		}
		catch (RTEException e) {
			throw e;
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg28, e);
		}

		try {
			// One key listener marks the document dirty, whatever document is loaded; keys that only
			// move the caret (33 to 40) and keys in read-only mode change nothing.
			removeKeyListener(dirtyKeyListener);
			// addKeyListener refuses duplicates, but the old instance would still be a different
			// object, which is why it is removed first.
			addKeyListener(dirtyKeyListener = new KeyListener() {
				public void keyReleased(KeyEvent e) {
					// Backspace and Delete are counted again on release; keyPressed already marks
					// them, since their codes lie outside 33 to 40.
					if (!isReadOnly && ((e.keyCode == SWT.BS) || (e.keyCode == 46))) {
						dirty = true;
					}
					e.doit = true;
				}

				public void keyPressed(KeyEvent e) {
					if (!isReadOnly && (e.keyCode < 33 || e.keyCode > 40))
						dirty = true;
					e.doit = true;
				}
			});

			// Both listeners are recorded as system listeners and so are detached on the next
			// reload.
			addSystemDocumentEventListener("dragstart", new EventListener() { //$NON-NLS-1$
						public void handleEvent(org.w3c.dom.events.Event event) {
							fireDragStart();
						}
					});

			// A mouse click can move the caret, so attribute listeners are refreshed on each
			// mouseup in editable mode.
			addSystemDocumentEventListener("mouseup", new EventListener() { //$NON-NLS-1$
						public void handleEvent(org.w3c.dom.events.Event event) {
							if (!isReadOnly
									&& cursorInfoChangedListeners != null
									&& cursorInfoChangedListeners.size() > 0) {
								fireCursorInfoChangedEvent();
							}
						}
					});

			if (docElem != null) {
				// Capture-phase listeners on the body element itself; they are not recorded in any
				// map, so clearListeners does not detach them.
				docElem.addEventListener("dragover", new EventListener() { //$NON-NLS-1$
							public void handleEvent(
									org.w3c.dom.events.Event event) {
								fireDragOver();
							}
						}, true);

				docElem.addEventListener("drop", new EventListener() { //$NON-NLS-1$
							public void handleEvent(
									org.w3c.dom.events.Event event) {
								fireDrop();
							}
						}, true);

				// A cut marks the document dirty even when listeners do nothing; the cut itself is
				// never cancelled here.
				docElem.addEventListener("cut", new EventListener() { //$NON-NLS-1$
							public void handleEvent(
									org.w3c.dom.events.Event event) {
								dirty = true;
								fireCut();
							}
						}, true);

				docElem.addEventListener("paste", new EventListener() { //$NON-NLS-1$
							public void handleEvent(
									org.w3c.dom.events.Event event) {
								dirty = true;
								// A Notes table cannot be pasted natively. Unless a paste listener
								// vetoed the paste, HandleNotesTablePaste inserts its plain text
								// instead, and the native paste is cancelled.
								if (firePaste(event) && HandleNotesTablePaste()) {
									event.preventDefault();
									event.stopPropagation();
								}
							}
						}, true);
			}

			// Bridges DOM key events to SWT key listeners; the accelerator hook then handles
			// Ctrl+V and Tab before the browser sees them.
			initEventTransfer();
			addTranslateAcceleratorListener();
			// Re-attaches every caller listener recorded by addDocumentEventListener to this new
			// document.
			addAllDocEventListenerToCurrentDoc();
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEException(Level.WARNING, RTENLS.Err_Msg33, e);
		}
	}

	/**
	 * @return a org.w3c.dom.html.HTMLDocument object
	 */
	public HTMLDocument getHtmlDocument() throws RTEException {
		// Throws RTEException while no document has loaded.
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg18);
		}
		return (HTMLDocument)htmlDoc;
	}
	
	/**
	 * Most editing methods go through this guard; RTEException must be unchecked, since
	 * executeCommand neither declares nor catches it.
	 */
	protected JHTMLDocument getHtmlDocInstance() throws RTEException {
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg17);
		}
		return htmlDoc;
	}

	/**
	 * Runs a browser editing command on the current selection and returns the browser's result. In
	 * editable mode with attribute listeners present, they are notified after the command so a
	 * toolbar can show the new state.
	 */
	public boolean executeCommand(String command, boolean showUI, String value) {
		boolean ret = getHtmlDocInstance().execCommand(command, showUI, value);
		if (!isReadOnly && cursorInfoChangedListeners != null
				&& cursorInfoChangedListeners.size() > 0) {
			fireCursorInfoChangedEvent();
		}
		return ret;
	}

	public void setBackColor(String backColor) {
		executeCommand("backcolor", false, backColor); //$NON-NLS-1$
		dirty = true;
	}

	public void bold() {
		executeCommand("bold", false, null); //$NON-NLS-1$
		dirty = true;
	}

	/**
	 * Copy, cut, undo, redo, select, unselect and print leave dirty unchanged; a cut is counted by
	 * the DOM cut listener instead.
	 */
	public void copy() {
		executeCommand("Copy", false, null); //$NON-NLS-1$
	}

	public void createLink() {
		// showUI true lets the browser prompt for the link address.
		executeCommand("createlink", true, null); //$NON-NLS-1$
		dirty = true;
	}

	public void cut() {
		executeCommand("Cut", false, null); //$NON-NLS-1$
	}

	public void delete() {
		executeCommand("delete", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void setFontName(String fontName) {
		executeCommand("fontname", false, fontName); //$NON-NLS-1$
		dirty = true;
	}

	public void setFontSize(String size) {
		executeCommand("fontsize", false, size); //$NON-NLS-1$
		dirty = true;
	}

	public void setForeColor(String foreColor) {
		executeCommand("forecolor", false, foreColor); //$NON-NLS-1$
		dirty = true;
	}

	/**
	 * Display names are matched ignoring case and mapped to block tags, so "heading 2" becomes
	 * <h2>; any other string, such as "<pre>", is passed to formatblock unchanged.
	 */
	public void formatBlock(String tagName) {
		String formatStr = tagName;
		if (tagName.equalsIgnoreCase("Normal")) { //$NON-NLS-1$
			formatStr = "<p>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 1")) { //$NON-NLS-1$
			formatStr = "<h1>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 2")) { //$NON-NLS-1$
			formatStr = "<h2>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 3")) { //$NON-NLS-1$
			formatStr = "<h3>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 4")) { //$NON-NLS-1$
			formatStr = "<h4>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 5")) { //$NON-NLS-1$
			formatStr = "<h5>"; //$NON-NLS-1$
		}
		else if (tagName.equalsIgnoreCase("Heading 6")) { //$NON-NLS-1$
			formatStr = "<h6>"; //$NON-NLS-1$
		}
		executeCommand("formatblock", false, formatStr); //$NON-NLS-1$
		dirty = true;
	}

	public void heading(String tagName) {
		executeCommand("heading", false, tagName); //$NON-NLS-1$
		dirty = true;
	}

	public void indent() {
		executeCommand("indent", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void insertHorizontalRule() {
		executeCommand("inserthorizontalrule", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void insertOrderedList() {
		executeCommand("insertorderedlist", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void insertBulletList() {
		executeCommand("insertunorderedlist", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void italic() {
		executeCommand("italic", false, null); //$NON-NLS-1$
		dirty = true;
	}

	// 0: center, 1: full, 2: left, 3: right
	public void setJustifyStyle(int justifyStyle) {
		// Any other value runs no command but still marks the document dirty.
		switch (justifyStyle) {
		case 0:
			executeCommand("justifycenter", false, null); //$NON-NLS-1$
			break;
		case 1:
			executeCommand("justifyfull", false, null); //$NON-NLS-1$
			break;
		case 2:
			executeCommand("justifyleft", false, null); //$NON-NLS-1$
			break;
		case 3:
			executeCommand("justifyright", false, null); //$NON-NLS-1$
			break;
		default:
			break;
		}
		dirty = true;
	}

	public void outdent() {
		executeCommand("outdent", false, null); //$NON-NLS-1$
		dirty = true;
	}

	/**
	 * For a Notes table, paste listeners may veto the paste. If they do not, the table arrives as
	 * plain text.
	 */
	public void paste() {
		// A Clipboard is opened for this call and disposed on every path, including a veto.
		Clipboard clipboard = new Clipboard(Display.getCurrent());

		// Disable native Paste action for Notes table
		if (containNotesTable(clipboard)) {
			RTEEvent event = new RTEEvent();
			event.setType(7);
			// Listeners share one event; the first that leaves doIt false cancels the paste. A
			// listener that throws is logged and the next one still runs.
			for (int i = 0; i < pasteListeners.size(); ++i) {
				try {
					((RTEEventListener) pasteListeners.get(i))
							.handleEvent(event);
					if (event.doIt == false) {
						clipboard.dispose();
						return;
					}
				}
				catch (Exception e) {
					RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg05, e);
				}
			}

			// The table arrives as the clipboard's plain text, replacing the selection.
			insertText(null, (String) clipboard
					.getContents(TextTransfer.getInstance()));
		}
		else {
			// The native paste fires the DOM paste event, whose handler in setupListeners consults
			// the paste listeners.
			htmlDoc.execCommand("Paste");
		}

		clipboard.dispose();
		//BackgroundSpellchecking
		if (enableBackgroundSpellchecking) {
			// A space is typed after the pasted content and then the whole body is checked, not
			// only the pasted part.
			insertText(null, " "); //$NON-NLS-1$
			invokeBackgroundSpellchecking(htmlDoc.getBody(),
					BACKGROUNDSPELLCHECKING_CHECK, null);
		}
	}

	/**
	 * Called from the DOM paste handler: when the clipboard holds such a table it inserts the
	 * plain text and returns true, and the caller then cancels the native paste.
	 */
	private boolean HandleNotesTablePaste()
	{
		boolean isHandled = false;
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		if (containNotesTable(clipboard)) {			
			insertText(null, (String) clipboard
					.getContents(TextTransfer.getInstance()));
			isHandled = true;
		}
		clipboard.dispose();
		return isHandled;
	}
	
	public void print() {
		executeCommand("Print", true, null); //$NON-NLS-1$
	}

	public void printPreview() {
		// Print preview passes option 1, unlike pageSetup, which passes MSOCMDEXECOPT_DODEFAULT.
		webBrowser.execWB(IDM_PRINTPREVIEW, 1, null,
				null);
	}

	public void pageSetup() {
		webBrowser.execWB(IDM_SHOWPAGESETUP, MSOCMDEXECOPT_DODEFAULT, null,
				null);
	}

	public void redo() {
		executeCommand("Redo", false, null); //$NON-NLS-1$
	}

	public void refresh() {
		webBrowser.refresh();
	}

	public void removeFormat() {
		executeCommand("removeformat", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void selectAll() {
		executeCommand("selectall", false, null); //$NON-NLS-1$
	}

	public void strikeThrough() {
		executeCommand("strikethrough", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void underline() {
		executeCommand("underline", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void undo() {
		executeCommand("Undo", false, null); //$NON-NLS-1$
	}

	public void unlink() {
		executeCommand("unlink", false, null); //$NON-NLS-1$
		dirty = true;
	}

	public void unselect() {
		executeCommand("Unselect", false, null); //$NON-NLS-1$
	}

	/**
	 * With a null parent the table goes to the selection; otherwise it is appended as the parent's
	 * last child.
	 */
	public void insertTable(HTMLElement parent, int rowNum, int colNum) {
		if (parent == null) {
			insertTable(rowNum, colNum);
		}
		else {
			HTMLTableElement table = (HTMLTableElement) getHtmlDocInstance()
					.createElement("table"); //$NON-NLS-1$
			table.setAttribute("border", "1");
			table.setAttribute("cellpadding", "0");
			table.setAttribute("cellspacing", "0");
			table.setAttribute("bordercolor", "#111111");
			table.setAttribute("width", "100%");
			// Cell widths split 100 percent and the last cell takes the remainder: colNum 3 gives
			// 33%, 33% and 34%. colNum 0 throws ArithmeticException here, and rowNum 0 yields a
			// table without rows.
			int tds = 100 / colNum;
			int ltds = tds + 100 % colNum;
			String tstr = tds + "%"; //$NON-NLS-1$
			String Rtstr = ltds + "%"; //$NON-NLS-1$
			HTMLTableRowElement tr;
			JHTMLElement td;
			
			for (int i = 0; i < rowNum; ++i) {
				tr = (HTMLTableRowElement) table.insertRow(i);
				for (int j = 0; j < colNum; ++j) {
					td = (JHTMLElement) tr.insertCell(j);
					// break-all lets long words wrap inside the cell instead of widening it.
					td.getStyle().setCssText("WORD-BREAK: break-all");
			
					if (j != colNum - 1)
						td.setAttribute("width", tstr);
					else
						td.setAttribute("width", Rtstr);
				}
			}
			parent.appendChild(table);
			dirty = true;
		}
	}

	/**
	 * Builds the same table as the public overload but places it through insertElementAtSelection,
	 * where a text selection receives a copy of the table's HTML rather than the element object.
	 */
	private void insertTable(int rowNum, int colNum) {
		HTMLTableElement table = (HTMLTableElement) getHtmlDocInstance()
				.createElement("table"); //$NON-NLS-1$
		table.setAttribute("border", "1");
		table.setAttribute("cellpadding", "0");
		table.setAttribute("cellspacing", "0");
		table.setAttribute("bordercolor", "#111111");
		table.setAttribute("width", "100%");
		int tds = 100 / colNum;
		int ltds = tds + 100 % colNum;
		String tstr = tds + "%"; //$NON-NLS-1$
		String Rtstr = ltds + "%"; //$NON-NLS-1$
		HTMLTableRowElement tr;
		JHTMLElement td;
		
		for (int i = 0; i < rowNum; ++i) {
			tr = (HTMLTableRowElement) table.insertRow(i);
			for (int j = 0; j < colNum; ++j) {
				td = (JHTMLElement) tr.insertCell(j);
				td.getStyle().setCssText("WORD-BREAK: break-all");
				if (j != colNum - 1)
					td.setAttribute("width", tstr);
				else
					td.setAttribute("width", Rtstr);
			}
		}
		insertElementAtSelection(table);
		dirty = true;
	}

	/**
	 * With a text selection the text replaces it as plain text; with a control selection a text
	 * node goes after the last selected control, which stays in place.
	 */
	private void insertTextAtSelection(String str) {
		JHTMLSelection.CreateRangeResult rngRes2;
		rngRes2 = htmlDoc.getSelection().createRange();
		if (rngRes2.isTxtRange()) {
			JHTMLTxtRange textRange = rngRes2.getTxtRange();
			textRange = textRange.duplicate();
			// Note that this method outputs the text "as is" so HTML tags
			// are not retained.
			textRange.setText(str);
		}
		else {
			// getHtmlDocument throws RTEException if no document is loaded.
			HTMLDocument doc = getHtmlDocument();
			Text text = doc.createTextNode(str);
			JHTMLControlRange controlRange = rngRes2.getControlRange();
			HTMLElement element = controlRange.item(controlRange
					.getLength() - 1);
			Node nextSibling = element.getNextSibling();
			Node parentNode = element.getParentNode();
			parentNode.insertBefore(text, nextSibling);
		}
		dirty = true;
	}

	/**
	 * With a null parent the text goes to the selection; otherwise a text node is appended as the
	 * parent's last child.
	 */
	public void insertText(HTMLElement parent, String str) {
		if (parent == null) {
			insertTextAtSelection(str);
		}
		else {
			HTMLDocument doc = getHtmlDocument();
			parent.appendChild(doc.createTextNode(str));
			dirty = true;
		}
	}

	/**
	 * Find dialog with its own shell and nested event loop; open blocks until the shell is
	 * disposed. Search state (isFirst, firstRange, currPos) lives across Find clicks and drives
	 * the wrap-around search.
	 */
	private class SearchDialog extends Dialog {
		private static final int FIND_NONE = 0;
		/**
		 * Flags for findText; FIND_MATCHCASE_ENTIREWORD is the bitwise OR of the other two, since
		 * -4 | -6 is -2.
		 */
		private static final int FIND_MATCHCASE = -4;
		private static final int FIND_MATCHENTIREWORD = -6;
		private static final int FIND_MATCHCASE_ENTIREWORD = -2;
		/**
		 * Direction arguments passed to findText.
		 */
		private static final int FIND_FORWARD = 1;
		private static final int FIND_BACKWARD = -1;

		private org.eclipse.swt.widgets.Text textFind;
		private Button chkMatchCase;
		private Button chkEntireWord;
		private Button btFind;

		private String strSearch;
		private boolean isMatchCase;
		private boolean isWrap;
		private boolean isBackwards;
		private boolean isEntireWord;

		private Shell shell;
		private Display display;

		public SearchDialog(Shell parent) {
			super(parent);
			this.display = getParent().getDisplay();
			// The shell is created in the constructor so open only lays it out and runs it.
			this.shell = new Shell(getParent(), SWT.DIALOG_TRIM);
		}

		public void open() {
			shell.setText(RTENLS.rteFindReplace_FindDialog);
			GridLayout layout = new GridLayout(3, true);
			layout.marginTop = 10;
			layout.marginLeft = 10;
			layout.marginRight = 10;
			layout.marginBottom = 5;
			layout.verticalSpacing = 10;
			layout.horizontalSpacing = 20;
			shell.setLayout(layout);

			// first row
			Label lbSearchFor = new Label(shell, SWT.NONE);
			lbSearchFor.setText(RTENLS.rteFindReplace_SearchForValue);

			textFind = new org.eclipse.swt.widgets.Text(shell,
					SWT.SINGLE | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			textFind.setLayoutData(data);
			textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
			textFind.setFocus();
			// Find is enabled only while the search text is non-empty.
			textFind.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					if ("".equals(textFind.getText())) {
						btFind.setEnabled(false);
					}
					else {
						btFind.setEnabled(true);
					}
				}
			});
			// Enter in the search field runs a find.
			textFind.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					beginFind();
				}
			});
			

			// second row
			chkMatchCase = new Button(shell, 50);
			chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);

			Label lbDirection = new Label(shell, SWT.NONE);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			data.verticalAlignment = GridData.CENTER;
			lbDirection.setLayoutData(data);
			lbDirection.setText(RTENLS.rteFindReplace_Directions);

			// third row
			chkEntireWord = new Button(shell, 50);
			chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);
			final Combo cbDirection = new Combo(shell, 2074);
			cbDirection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cbDirection.setItems(new String[] {
					RTENLS.rteFindReplace_SearchDown,
					RTENLS.rteFindReplace_SearchUp,
					RTENLS.rteFindReplace_SearchAll });
			cbDirection.select(0);
			// Down, Up and All map to forward, backward and wrap-around; the two flags are never
			// both true, and All always searches forward.
			cbDirection.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (cbDirection.getSelectionIndex() == 0) {
						isBackwards = false;
						isWrap = false;
					}
					else if (cbDirection.getSelectionIndex() == 1) {
						isBackwards = true;
						isWrap = false;
					}
					else if (cbDirection.getSelectionIndex() == 2) {
						isWrap = true;
						isBackwards = false;
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// Empty label fills the third cell of the row.
			new Label(shell, SWT.NONE);

			// last row
			Composite compAll = new Composite(shell, SWT.NONE);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 3;
			compAll.setLayoutData(data);

			layout = new GridLayout(3, true);
			layout.marginTop = 8;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			compAll.setLayout(layout);

			// last left placeholder
			new Label(compAll, SWT.NONE);

			// last middle button
			btFind = new Button(compAll, SWT.NONE);
			GridData btData = new GridData(GridData.FILL_HORIZONTAL);
			btFind.setLayoutData(btData);
			btFind.setText(RTENLS.rteFindReplace_Find);
			btFind.setEnabled(false);
			btFind.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					beginFind();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// last right button
			Button btCancel = new Button(compAll, SWT.NONE);
			btCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			btCancel.setText(RTENLS.rteFindReplace_Cancel);
			btCancel.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					close();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// The dialog is centred on the primary monitor.
			shell.pack();
			int width = shell.getSize().x;
			int height = shell.getSize().y;
			shell.setLocation(
					(Display.getDefault().getPrimaryMonitor().getBounds().width - width) / 2,
					(Display.getDefault().getPrimaryMonitor().getBounds().height - height) / 2);
			shell.layout();
			shell.open();
			// Blocks the caller until the dialog shell is disposed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}

		/**
		 * Disposes the shell and dispatches one more event so open's loop sees the disposal.
		 */
		public void close() {
			shell.dispose();
			if (!display.readAndDispatch())
				display.sleep();
		}

		/**
		 * A failed search shows the not-found box; focus returns to the search field either way.
		 */
		private void beginFind() {
			if (!FindNext())
				WarningDialog();
			textFind.setFocus();
		}
		
		/**
		 * Non-blocking warning box. OK collapses currPos to its end and selects it, so the next
		 * search starts there; currPos is always set by the FindNext that preceded the warning.
		 */
		private void WarningDialog() {
			final Shell msgShell = new Shell(shell, SWT.CLOSE | SWT.APPLICATION_MODAL
					| SWT.BORDER | SWT.TITLE);
			GridLayout msgLayout = new GridLayout(2, false);
			msgLayout.marginTop = 10;
			msgLayout.marginBottom = 5;
			msgLayout.marginLeft = 10;
			msgLayout.marginRight = 10;
			msgLayout.horizontalSpacing = 20;
			msgLayout.verticalSpacing = 10;

			msgShell.setLayout(msgLayout);
			msgShell.setText(RTENLS.rteFindReplace_AlertTitle);

			Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
			image.setBackground(msgShell.getBackground());
			Label lbWarningImage = new Label(msgShell, SWT.NONE);
			lbWarningImage.setAlignment(SWT.CENTER);
			lbWarningImage.setImage(image);

			Label lbWarningMessage = new Label(msgShell, SWT.NONE);
			lbWarningMessage.setAlignment(SWT.CENTER);
			lbWarningMessage.setText(RTENLS.rteFindReplace_StrNotFound);

			Button btOK = new Button(msgShell, SWT.NONE);
			GridData msgData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			msgData.horizontalSpan = 2;
			msgData.minimumWidth = 70;
			btOK.setLayoutData(msgData);
			btOK.setText(RTENLS.rteFindReplace_OK);
			btOK.setFocus();
			btOK.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					msgShell.dispose();
					currPos.collapse(false);
					currPos.select();						
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					msgShell.dispose();
					currPos.collapse(false);
					currPos.select();						
				}
			});

			msgShell.pack();
			msgShell.layout();
			int width = msgShell.getSize().x;
			int height = msgShell.getSize().y;
			msgShell
					.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - width) / 2,
							(Display.getDefault().getPrimaryMonitor().getBounds().height - height) / 2);
			msgShell.open();
		}

		public String getSearchValue() {
			return strSearch;
		}

		public boolean isMatchCase() {
			return isMatchCase;
		}

		public boolean isWrap() {
			return isWrap;
		}

		public boolean isBackwards() {
			return isBackwards;
		}

		public boolean isEntireWord() {
			return isEntireWord;
		}
		
		/**
		 * isFirst is true until the first match of a wrap cycle is recorded in firstRange;
		 * currentRange is the selection at the start of each wrapped search, and currPos is the
		 * working range that the warning box restores.
		 */
		private boolean isFirst = true;
		private JHTMLTxtRange firstRange = null;
		private JHTMLTxtRange currentRange = null;
		private JHTMLTxtRange currPos = null;
		/**
		 * Reads the options from the widgets, builds the findText flags and searches from the
		 * current selection; returns true after selecting a match.
		 */
		public boolean FindNext() {
			strSearch = textFind.getText();
			isMatchCase = chkMatchCase.getSelection();
			isEntireWord = chkEntireWord.getSelection();
			int findFlag = FIND_NONE;

			currPos = htmlDoc.getSelection().createRange().getTxtRange();
			// Flag examples: whole word only gives 0 | -6 = -6, match case only gives 0 | -4 = -4,
			// both give -2.
			if (isEntireWord) {
				if (isMatchCase) 
					findFlag = FIND_MATCHCASE_ENTIREWORD;
				else 
					findFlag |= FIND_MATCHENTIREWORD;	
			}
			else {
				if (isMatchCase) 
					findFlag |= FIND_MATCHCASE;				
			}
        
			int dir = FIND_FORWARD;
			// A non-empty selection is moved by the search string's length, or by 0 when searching
			// up, before the search. In wrap mode isBackwards is false, so wrapStrartPoint is
			// always -1, the start of the text.
			int directStrartPoint = strSearch.length();
			int wrapStrartPoint = -1;
			if (isBackwards) {
				dir = FIND_BACKWARD;
				directStrartPoint = 0;
				wrapStrartPoint = 1;
			}
			if (currPos.getText() != null) {			
				currPos.move("character", directStrartPoint); //$NON-NLS-1$
			}
			// Wrap mode remembers the first match of the cycle; when the selection returns to it
			// the cycle is complete, isFirst resets and false is returned so the warning appears.
			if (isWrap) {
				if (isFirst) {
					currPos.collapse(false);
					currPos.select();
				}
				currentRange = htmlDoc.getSelection().createRange().getTxtRange();
				findFirstRange(findFlag);
				if (firstRange != null && currentRange.isEqual(firstRange)) {
					isFirst = true;
					return false;
				}
				if (currPos.findText(strSearch, FIND_FORWARD, findFlag)) {
					currPos.select();
					return true;
				}
				else {
					// No match ahead: the range moves to the start of the text and is searched
					// again.
					currPos.move("textedit", wrapStrartPoint); //$NON-NLS-1$
					if (currPos.findText(strSearch, FIND_FORWARD, findFlag)) {
						currPos.select();
						return true;
					}
					else {
						return false;
					}
				}
			}
			else {
				if (currPos.findText(strSearch, dir, findFlag)) {
					currPos.select();
					return true;
				}
				else {
					return false;
				}
			}
		}
		
		/**
		 * Records in firstRange the match that starts a wrap cycle, only while isFirst. If no
		 * match exists firstRange keeps its old value and isFirst stays true.
		 */
		private void findFirstRange(int findFlag) {
			JHTMLTxtRange txtRange = currPos.duplicate();
			if (isFirst) {
				//handle the situation "words.sry" for first find
				JHTMLTxtRange nextTxtRange = txtRange.duplicate();
				// If neither the character before nor the one after the caret is a space, the
				// caret sits inside a word, so the range moves one word on before searching
				// backward.
				nextTxtRange.moveStart("character", -1); //$NON-NLS-1$
				if (nextTxtRange.getText() != null && !" ".equals(nextTxtRange.getText())){ //$NON-NLS-1$
					nextTxtRange.moveStart("character", 1); //$NON-NLS-1$
					nextTxtRange.moveEnd("character", 1); //$NON-NLS-1$
					
					if (nextTxtRange.getText() != null && !" ".equals(nextTxtRange.getText())){ //$NON-NLS-1$
						txtRange.move("word", 1); //$NON-NLS-1$
					}					
				}
				
				boolean isFind = false;
				isFind = txtRange.findText(strSearch, FIND_BACKWARD, findFlag);
				// Nothing behind the caret: the search restarts from the end of the text, still
				// backward.
				if (!isFind) {
					txtRange.move("textedit", 1); //$NON-NLS-1$
					isFind = txtRange.findText(strSearch, FIND_BACKWARD, findFlag);
				}
				if (isFind) {							
					txtRange.select();
					firstRange = txtRange;
					isFirst = false;
				}
			}		
		}
	}

	/**
	 * Opens the find dialog on the browser's shell and returns after it closes.
	 */
	public void find() {
		DOMBrowser browser = webBrowser;
		Shell shell = browser.getShell();
		SearchDialog Search = new SearchDialog(shell);
		Search.open();
	}

	/**
	 * Find and replace dialog with the same search machinery as SearchDialog plus Replace and
	 * Replace All, which paste the replacement over the current selection. Options are reread from
	 * the widgets on every FindNext through getParameterFromUI.
	 */
	private class SearchReplaceDialog extends Dialog {
		private static final int FIND_NONE = 0;
		private static final int FIND_MATCHCASE = -4;
		private static final int FIND_MATCHENTIREWORD = -6;
		private static final int FIND_MATCHCASE_ENTIREWORD = -2;
		private static final int FIND_FORWARD = 1;
		private static final int FIND_BACKWARD = -1;

		private org.eclipse.swt.widgets.Text textFind;
		private org.eclipse.swt.widgets.Text textReplace;
		private Button chkMatchCase;
		private Button chkEntireWord;
		private Button btReplaceAll;
		private Button btReplace;
		private Button btFind;

		private String strSearch;
		private String strReplace;
		private boolean isMatchCase;
		private boolean isWrap;
		private boolean isBackwards;
		private boolean isEntireWord;

		private Shell shell;
		private Display display;

		private boolean isFirst = true;
		private JHTMLTxtRange firstRange = null;
		private JHTMLTxtRange currentRange = null;
		private JHTMLTxtRange currPos = null;

		public SearchReplaceDialog(Shell parent) {
			super(parent);
			this.display = getParent().getDisplay();
			this.shell = new Shell(getParent(), SWT.DIALOG_TRIM);
		}
		
		/**
		 * Each control enables Replace and Replace All on focus only when the document's current
		 * text selection is non-empty, since both act on that selection.
		 */
		private void setReplaceBtnStatus(Control c) {
			c.addFocusListener(new FocusListener() {

				public void focusGained(FocusEvent e) {
					JHTMLTxtRange currPos = htmlDoc.getSelection().createRange().getTxtRange();
					if (currPos.getText() == null) {					
						btReplace.setEnabled(false);
						btReplaceAll.setEnabled(false);
					}
					else {
						btReplace.setEnabled(true);
						btReplaceAll.setEnabled(true);
					}
				}

				public void focusLost(FocusEvent e) {

				}
			});
		}

		public void open() {
			shell.setText(RTENLS.rteFindReplace_FindReplaceDialog);
			GridLayout layout = new GridLayout(3, true);
			layout.marginTop = 10;
			layout.marginLeft = 10;
			layout.marginRight = 10;
			layout.marginBottom = 5;
			layout.verticalSpacing = 10;
			layout.horizontalSpacing = 20;
			shell.setLayout(layout);

			// first row
			Label lbSearchFor = new Label(shell, SWT.NONE);
			lbSearchFor.setText(RTENLS.rteFindReplace_SearchForValue);

			textFind = new org.eclipse.swt.widgets.Text(shell,
					SWT.SINGLE | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			textFind.setLayoutData(data);
			textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
			textFind.setFocus();
			setReplaceBtnStatus(textFind);
			textFind.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					if ("".equals(textFind.getText())) {
						btFind.setEnabled(false);
					}
					else {
						btFind.setEnabled(true);
					}
				}
			});
			textFind.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					beginFind();
				}
			});

			// second row
			Label lbReplace = new Label(shell, SWT.NONE);
			lbReplace.setText(RTENLS.rteFindReplace_ReplaceForValue);

			textReplace = new org.eclipse.swt.widgets.Text(shell, SWT.SINGLE
					| SWT.BORDER);
			// Shares the GridData of the search field, so it also spans two columns.
			textReplace.setLayoutData(data);
			textReplace.setToolTipText(RTENLS.rteFindReplace_StrToReplace);
			setReplaceBtnStatus(textReplace);

			// third row
			chkMatchCase = new Button(shell, 50);
			chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);
			setReplaceBtnStatus(chkMatchCase);

			Label lbDirection = new Label(shell, SWT.NONE);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			data.verticalAlignment = GridData.CENTER;
			lbDirection.setLayoutData(data);
			lbDirection.setText(RTENLS.rteFindReplace_Directions);

			// fourth row
			chkEntireWord = new Button(shell, 50);
			chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);
			setReplaceBtnStatus(chkEntireWord);

			final Combo cbDirection = new Combo(shell, 2074);
			cbDirection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cbDirection.setItems(new String[] {
					RTENLS.rteFindReplace_SearchDown,
					RTENLS.rteFindReplace_SearchUp,
					RTENLS.rteFindReplace_SearchAll });
			cbDirection.select(0);
			setReplaceBtnStatus(cbDirection);
			cbDirection.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (cbDirection.getSelectionIndex() == 0) {
						isBackwards = false;
						isWrap = false;
					}
					else if (cbDirection.getSelectionIndex() == 1) {
						isBackwards = true;
						isWrap = false;
					}
					else if (cbDirection.getSelectionIndex() == 2) {
						isWrap = true;
						isBackwards = false;
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// last row
			Label lbOther = new Label(shell, SWT.NONE);
			Composite compAll = new Composite(shell, SWT.NONE);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 3;
			compAll.setLayoutData(data);

			layout = new GridLayout(4, true);
			layout.marginTop = 8;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			compAll.setLayout(layout);

			btReplace = new Button(compAll, SWT.NONE);
			GridData btData = new GridData(GridData.FILL_HORIZONTAL);
			btReplace.setLayoutData(btData);
			btReplace.setEnabled(false);
			btReplace.setText(RTENLS.rteFindReplace_Replace);
			setReplaceBtnStatus(btReplace);
			btReplace.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					beginReplace();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			btReplaceAll = new Button(compAll, SWT.NONE);
			// All four buttons share one GridData.
			btReplaceAll.setLayoutData(btData);
			btReplaceAll.setEnabled(false);
			btReplaceAll.setText(RTENLS.rteFindReplace_ReplaceAll);
			setReplaceBtnStatus(btReplaceAll);
			btReplaceAll.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					replaceAll();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			btFind = new Button(compAll, SWT.NONE);
			btFind.setLayoutData(btData);
			btFind.setEnabled(false);
			btFind.setText(RTENLS.rteFindReplace_FindNext);
			btFind.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					beginFind();
				}				
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// last right button
			Button btCancel = new Button(compAll, SWT.NONE);
			btCancel.setLayoutData(btData);
			btCancel.setText(RTENLS.rteFindReplace_Cancel);
			btCancel.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					close();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			shell.pack();
			int width = shell.getSize().x;
			int height = shell.getSize().y;
			shell
					.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - width) / 2,
							(Display.getDefault().getPrimaryMonitor().getBounds().height - height) / 2);
			
			shell.layout();
			shell.open();
			
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}

		private void WarningDialog(String warning) {
			final Shell msgShell = new Shell(shell, SWT.CLOSE | SWT.APPLICATION_MODAL
					| SWT.BORDER | SWT.TITLE);
			GridLayout msgLayout = new GridLayout(2, false);
			msgLayout.marginTop = 10;
			msgLayout.marginBottom = 5;
			msgLayout.marginLeft = 10;
			msgLayout.marginRight = 10;
			msgLayout.horizontalSpacing = 20;
			msgLayout.verticalSpacing = 10;

			msgShell.setLayout(msgLayout);
			msgShell.setText(RTENLS.rteFindReplace_AlertTitle);

			Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
			image.setBackground(msgShell.getBackground());
			Label lbWarningImage = new Label(msgShell, SWT.NONE);
			lbWarningImage.setAlignment(SWT.CENTER);
			lbWarningImage.setImage(image);

			Label lbWarningMessage = new Label(msgShell, SWT.NONE);
			lbWarningMessage.setAlignment(SWT.CENTER);
			lbWarningMessage.setText(warning);

			Button btOK = new Button(msgShell, SWT.NONE);
			GridData msgData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			msgData.horizontalSpan = 2;
			msgData.minimumWidth = 70;
			btOK.setLayoutData(msgData);
			btOK.setText(RTENLS.rteFindReplace_OK);
			btOK.setFocus();
			btOK.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					msgShell.dispose();
					currPos.collapse(false);
					currPos.select();						
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					msgShell.dispose();
					currPos.collapse(false);
					currPos.select();						
				}
			});

			msgShell.pack();
			msgShell.layout();
			int width = msgShell.getSize().x;
			int height = msgShell.getSize().y;
			msgShell
					.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - width) / 2,
							(Display.getDefault().getPrimaryMonitor().getBounds().height - height) / 2);
			msgShell.open();
		}

		public void close() {
			shell.dispose();
			if (!display.readAndDispatch())
				display.sleep();
		}

		/**
		 * A successful find enables both replace buttons, since a match is now selected.
		 */
		public void beginFind() {
			if (!FindNext()) {
				showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
			}
			else {
				if(!btReplace.isEnabled())
					btReplace.setEnabled(true);
				if(!btReplaceAll.isEnabled())
					btReplaceAll.setEnabled(true);
			}
			textFind.setFocus();
		}

		/**
		 * Replaces the current selection, if it has text, and then moves to the next match in the
		 * chosen direction. Match options come from the last FindNext, as this method rereads only
		 * the two strings.
		 */
		public void beginReplace() {
			strSearch = textFind.getText();
			strReplace = textReplace.getText();
			currPos = htmlDoc.getSelection().createRange().getTxtRange();
			if (currPos.getText() != null) {
				// pasteHTML interprets markup, so a replacement of <b>x</b> inserts bold text
				// rather than the literal string.
				currPos.pasteHTML(strReplace);
			}
			else {
				return;
			}
			dirty = true;
			
			if (isBackwards) {
				if (!upReplaceFindNext()) {
					showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
				}
			}
			else {
				if (!FindNext()) {
					showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
				}
			}
			textFind.setFocus();
		}

		/**
		 * Replaces the current selection and then every further match in the chosen direction. In
		 * wrap mode the loop ends when doWrapSearch comes back to the first recorded match,
		 * otherwise at the document edge. Without a text selection nothing happens.
		 */
		public void replaceAll() {
			strSearch = textFind.getText();
			strReplace = textReplace.getText();
			currPos = htmlDoc.getSelection().createRange().getTxtRange();

			if (currPos.getText() != null) {
				currPos.pasteHTML(strReplace);
			}
			else {				
				return;
			}
			if (isBackwards) {
				while (upReplaceFindNext()) {
					RichTextEditor.this.htmlDoc.getSelection().createRange().getTxtRange().pasteHTML(strReplace);
				}
			}
			else {
				while (FindNext()) {
					RichTextEditor.this.htmlDoc.getSelection().createRange().getTxtRange().pasteHTML(strReplace);
				}
			}
			textFind.setFocus();
			dirty = true;
			showWarningDialog(RTENLS.rteFindReplace_ReplaceAllFinished);
		}

		/**
		 * Used after a replacement when searching up: moves back over the replacement just pasted,
		 * for example 5 characters for "hello", then searches backward and selects the match.
		 */
		private boolean upReplaceFindNext() {
			boolean bIsFind = false;
			JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange()
					.getTxtRange();
			txtRange.move("character", -strReplace.length()); //$NON-NLS-1$

			if (txtRange.findText(strSearch, FIND_BACKWARD,
					getWordMatchFlags())) {
				bIsFind = true;
				txtRange.select();
			}
			return bIsFind;
		}

		/**
		 * After a wrap cycle's warning the next search starts a new cycle.
		 */
		private void showWarningDialog(String warningMessage) {
			WarningDialog(warningMessage);
			if (isWrap()) {
				isFirst = true;
			} 
		}
		
		public String getSearchValue() {
			return strSearch;
		}

		public boolean isMatchCase() {
			return isMatchCase;
		}

		public boolean isWrap() {
			return isWrap;
		}

		public boolean isBackwards() {
			return isBackwards;
		}

		public boolean isEntireWord() {
			return isEntireWord;
		}

		private void getParameterFromUI() {
			strSearch = textFind.getText();
			strReplace = textReplace.getText();
			isMatchCase = chkMatchCase.getSelection();
			isEntireWord = chkEntireWord.getSelection();
		}

		/**
		 * Same flags as SearchDialog.FindNext: -6 for whole word, -4 for match case, -2 for both.
		 */
		private int getWordMatchFlags() {
			int flag = 0x00000000;
			if (isEntireWord) {
				if (isMatchCase) 
					flag = FIND_MATCHCASE_ENTIREWORD;
				else 
					flag |= FIND_MATCHENTIREWORD;
			} 
			else {
				if (isMatchCase) 
					flag |= FIND_MATCHCASE;
			}
			return flag;
		}
		
		/**
		 * Same logic as SearchDialog.findFirstRange, working on this dialog's fields.
		 */
		private void findFirstRange(int flag) {
			JHTMLTxtRange txtRange = currPos.duplicate();
			if (isFirst) {
				//handle the situation "words.sry" for first find
				JHTMLTxtRange nextTxtRange = txtRange.duplicate();
				// Tests the characters before and after the caret; when neither is a space the
				// range moves one word on before the backward search.
				nextTxtRange.moveStart("character", -1); //$NON-NLS-1$
				if (nextTxtRange.getText() != null && !" ".equals(nextTxtRange.getText())){ //$NON-NLS-1$
					nextTxtRange.moveStart("character", 1); //$NON-NLS-1$
					nextTxtRange.moveEnd("character", 1); //$NON-NLS-1$
					
					if (nextTxtRange.getText() != null && !" ".equals(nextTxtRange.getText())){ //$NON-NLS-1$
						txtRange.move("word", 1); //$NON-NLS-1$
					}					
				}
				
				boolean isFind = false;
				isFind = txtRange.findText(strSearch, FIND_BACKWARD, flag);
				if (!isFind) {
					txtRange.move("textedit", 1); //$NON-NLS-1$
					isFind = txtRange.findText(strSearch, FIND_BACKWARD, flag);
				}
				if (isFind) {							
					txtRange.select();
					firstRange = txtRange;
					isFirst = false;
				}
			}		
		}

		/**
		 * Wrap-around search forward from txtRange. On the first search of a cycle the selection
		 * is collapsed to the range's end so firstRange is found from there; false is returned
		 * once the selection comes back to firstRange.
		 */
		private boolean doWrapSearch(JHTMLTxtRange txtRange, int flag) {
			boolean isFind = false;
			int warpStartPoint = -1;
			if (isFirst) {
				txtRange.collapse(false);
				txtRange.select();
			}
			currentRange = htmlDoc.getSelection()
					.createRange().getTxtRange();
			findFirstRange(flag);
			if (firstRange != null && currentRange.isEqual(firstRange)) {	
				isFirst = true;
				return false;
			}
			isFind = txtRange
					.findText(strSearch, FIND_FORWARD, flag);
			if (isFind) {
				txtRange.select();
				return true;
			}
			else {							
				txtRange
						.move("textedit", warpStartPoint); //$NON-NLS-1$
				isFind = txtRange.findText(strSearch,
						FIND_FORWARD, flag);
				if (isFind) {
					txtRange.select();
					return true;
				}
				else {
					return false;
				}
			}
		}

		/**
		 * Refreshes the options from the widgets each time, so changing a checkbox affects the
		 * next search immediately.
		 */
		public boolean FindNext() {
			getParameterFromUI();

			int flag = getWordMatchFlags();
			int dir = FIND_FORWARD;
			int directStrartPoint = strSearch.length();

			if (isBackwards) {
				dir = FIND_BACKWARD;
				directStrartPoint = 0;
			}

			currPos = htmlDoc.getSelection().createRange().getTxtRange();
			
			if (currPos.getText() != null) {
				currPos.move("character", directStrartPoint); //$NON-NLS-1$
			}

			if (isWrap) {
				return doWrapSearch(currPos, flag);
			}
			else {
				if (currPos.findText(strSearch, dir, flag)) {				
					currPos.select();
					return true;
				}
				return false;
			}
		}
	}

	/**
	 * Opens the find/replace dialog and blocks until it closes.
	 */
	public void replace() {
		DOMBrowser browser = webBrowser;
		Shell shell = browser.getShell();

		SearchReplaceDialog Search = new SearchReplaceDialog(shell);
		Search.open();
	}

	/**
	 * The misspelling rule is taken out of the style sheet while the HTML is read and put back
	 * afterwards; the SPAN markup of misspelled words stays in the returned HTML. On failure the
	 * fault is reported and "Error" is returned.
	 */
	public String getSourceContent() throws RTEException {
		String content = " ";	
		
		if (enableBackgroundSpellchecking) 
			removeMisspellingStyle();
			
		try {
			// Outer HTML of the root element, or of the body when there is no root.
			JHTMLElement html =  (JHTMLElement) getHtmlDocInstance().getDocumentElement();
			
			if (html == null) {
				content = ((JHTMLElement) getHtmlDocInstance().getBody()).getOuterHTML();
			}
			else
				content = html.getOuterHTML();
		}
		catch (Exception e) {
			RTEExceptionHelper
					.handleRTEFault(RTENLS.Err_Msg20, e);
			content = "Error";
		}
	
		if (enableBackgroundSpellchecking) 
			addMisspellingStyle();
		return 	content;
	}

	/**
	 * Replaces the whole document by writing strContent between open and close, and marks it
	 * dirty. With background checking on, the misspelling rule is inserted again for the new
	 * content.
	 */
	public void setSourceContent(String strContent) throws RTEException {
		try {

			htmlDoc.open();
			htmlDoc.write(strContent);
			htmlDoc.close();
			dirty = true;			
				
			if (enableBackgroundSpellchecking) 
				addMisspellingStyle();
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg35, e);
		}
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * The flag is updated first, so key and navigation handlers see the new mode at once, then the
	 * body's contentEditable and the palette. Design mode, switched on by initializeListeners, is
	 * not changed here.
	 */
	public void setReadOnly(boolean isReadOnly) throws RTEException {
		try {
			this.isReadOnly = isReadOnly;
			JHTMLElement body = ((JHTMLElement) htmlDoc.getBody());
			if (body != null) {
				body.setContentEditable(String.valueOf(!isReadOnly));
			}
			if (_toolPalette != null) {
				_toolPalette.setReadOnly(isReadOnly);
			}
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg36, e);
		}
	}

	/**
	 * Ignored in read-only mode; writes the body's bgColor attribute.
	 */
	public void setEditorBackColor(String color) {
		if (isReadOnly())
			return;

		JHTMLElement body = ((JHTMLElement) htmlDoc.getBody());
		if (body != null) {
			body.setAttribute("bgColor", color);
			dirty = true;
		}
	}

	public String getEditorBackColor() {
		String color = "<none>"; //$NON-NLS-1$
		JHTMLElement body = ((JHTMLElement) htmlDoc.getBody());
		if (body != null) {
			color = body.getAttribute("bgColor");
		}
		return color;
	}

	/**
	 * Ignored in read-only mode; writes the body's text attribute, the default text colour.
	 */
	public void setEditorFgColor(String color) {
		if (isReadOnly())
			return;
		JHTMLElement body = ((JHTMLElement) getHtmlDocInstance().getBody());
		if (body != null) {
			body.setAttribute("text", color);
			dirty = true;
		}
	}

	public String getEditorFgColor() {
		String color = "<none>"; //$NON-NLS-1$
		JHTMLElement body = ((JHTMLElement) getHtmlDocInstance().getBody());
		if (body != null) {
			color = body.getAttribute("text");
		}
		return color;
	}

	public void scrollTo(int x, int y) {
		getHtmlDocInstance().getParentWindow().scrollTo(x, y);
	}

	public void scrollToEnd() {
		JHTMLWindow win = getHtmlDocInstance().getParentWindow();
		// A very large y, with the screen width as x, scrolls to the bottom edge.
		win.scrollTo(win.getScreen().getWidth(), 99999999);
	}

	public void scrollToTop() {
		getHtmlDocInstance().getParentWindow().scrollTo(0, 0);
	}

	/**
	 * start is passed to scrollIntoView wrapped in a Variant.
	 */
	public void scrollElementIntoView(HTMLElement element, boolean start) {
		if (element != null) {
			((JHTMLElement) element).scrollIntoView(new Variant2(start));
		}
	}

	/**
	 * Appends plain text as the body's last child, after any markup; ignored in read-only mode.
	 */
	public void appendText(String str) {
		if (isReadOnly())
			return;

		Text text = getHtmlDocInstance().createTextNode(str);
		htmlDoc.getBody().appendChild(text);
		dirty = true;
	}

	/**
	 * Writes an empty document, so the dirty flag is set.
	 */
	public void clear() {
		setSourceContent("");
	}

	/**
	 * Reads attributes whose names contain "rte" from the meta element with id rtedocmeta and
	 * removes the first three characters to form the key. For example, rteauthor="x" becomes
	 * author -> x. The map reused is the one last passed to setMetadata (a new one if none was)
	 * and is cleared first; it stays empty when the meta element is missing.
	 */
	public HashMap getMetadata() throws RTEException {
		String key = null, value = null;
		if (metadata == null)
			metadata = new HashMap();
		HashMap map = metadata;
		map.clear();

		Element meta = getHtmlDocInstance().getElementById("rtedocmeta");
		if (meta == null)
			return map;
		NamedNodeMap tags = meta.getAttributes();
		Node attr = null;
		for (int i = 0; i < tags.getLength(); i++) {
			attr = tags.item(i);
			if (attr.getNodeName() != null
					&& attr.getNodeName().indexOf("rte") != -1) {
				key = attr.getNodeName().substring(3);
				value = attr.getNodeValue();
				// metadata attributes have to be of "rte[name]" format.
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * The caller's map becomes the editor's own: a later getMetadata clears and refills that same
	 * object. Each entry is written as an attribute of the meta element with id rtedocmeta, so
	 * author -> x becomes rteauthor="x"; the element is created in the head when missing.
	 */
	public void setMetadata(HashMap map) {
		this.metadata = map;

		Element meta = getHtmlDocInstance().getElementById("rtedocmeta");
		if (meta == null) {
			// The new meta element is appended to the first head element.
			Element parent = htmlDoc.createElement("meta"); //$NON-NLS-1$
			parent.setAttribute("id", "rtedocmeta");
			final NodeList list = getHtmlDocInstance().getElementsByTagName(
					"head");
			if (list == null) {
				return;
			}
			meta = (Element) list.item(0).appendChild(parent);
		}
		NamedNodeMap tags = meta.getAttributes();

		// Clear old metadata tags
		Node attr = null;
		// The live attribute list is walked backwards, so a removal skips no attribute.
		for (int i = tags.getLength() - 1; i >= 0; i--) {
			attr = tags.item(i);
			if (attr.getNodeName() != null
					&& attr.getNodeName().indexOf("rte") != -1) {
				meta.removeAttribute(attr.getNodeName());
			}
		}

		String value = null;
		// Iterates the field just assigned, so keys and values must both be Strings.
		for (String key : (Set<String>) metadata.keySet()) {
			value = (String) metadata.get(key);
			// metadata attributes have to be in "rte[name]" format.
			meta.setAttribute("rte" + key, value);
		}
	}

	/**
	 * Failures are reported through RTEExceptionHelper rather than thrown.
	 */
	public void insertHTMLElementAtCursor(Element element) {
		try {
			insertElementAtSelection(element);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg37, e);
		}
	}

	/**
	 * Appends element as parent's last child.
	 */
	public void insertHTMLElement(Element parent, Element element)
			throws RTEException {
		try {
			parent.appendChild(element);
			dirty = true;
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg38, e);
		}
	}

	/**
	 * An id with no element is ignored.
	 */
	public void removeHTMLElementByID(String id) {
		Element el = htmlDoc.getElementById(id);
		if (el == null)
			return;

		Node parent = el.getParentNode();
		parent.removeChild(el);
		dirty = true;
	}

	public void insertTableColumnLeft() {
		InsertColumn(true);
	}

	public void insertTableColumnRight() {
		InsertColumn(false);
	}

	/**
	 * Removes every column from the one holding the selection start to the one holding its end, in
	 * every row, then rebalances widths. Each row deletes at startCellIndex repeatedly because
	 * later cells shift left: start 1 and end 2 deletes cell 1 twice. Rows with too few cells are
	 * skipped.
	 */
	public void deleteTableColumn() {
		ColumnInfo index = getCellIndex();
		if (index == null)
			return;
		// The row's parent is the table section, whose parent is the table.
		HTMLTableElement table = (HTMLTableElement) index.getCurrentRow()
				.getParentNode().getParentNode();
		// remove all columns between the selection start and end
		int startCellIndex = getCurrentSelectionColIndex(true);
		int endCellIndex = getCurrentSelectionColIndex(false);
		int k = 0;

		for (int i = 0; i < table.getRows().getLength(); i++) {
			HTMLTableRowElement row = (HTMLTableRowElement) table.getRows()
					.item(i);
			for (k = startCellIndex; k <= endCellIndex; k++) {
				if (row.getCells().getLength() > startCellIndex) {
					row.deleteCell(startCellIndex);
					dirty = true;
				}
			}
		}
		resizeTable();
	}

	/**
	 * Walks up from the collapsed start of the selection to the nearest td and returns null when
	 * there is none. Only td is recognised, and indexes are per row, so a column is identified by
	 * cell position, not by spans.
	 */
	private ColumnInfo getCellIndex() {
		JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange().getTxtRange();
		txtRange.collapse(true);

		JNode currentNode = (JNode)txtRange.parentElement();
		while (!currentNode.getNodeName().equalsIgnoreCase("td")) {
			currentNode = (JNode)currentNode.getParentNode();
			if (null == currentNode) {
				return null;
			}
		}
		return new ColumnInfo((JHTMLTableRowElement)currentNode.getParentNode(),
				((JHTMLTableCellElement)(Object)currentNode).getCellIndex());
	}
	
	/**
	 * In every row long enough, inserts a copy of the cell at the current cell's index: before it
	 * for left, after it for right. Copies carry style and attributes but no content. Widths are
	 * then rebalanced.
	 */
	private void InsertColumn(boolean insertleft) {
		ColumnInfo index = getCellIndex();
		if (index == null)
			return;
		int cellIndex = index.getCurrentCellIndex();
		HTMLTableElement table = (HTMLTableElement) index.getCurrentRow()
				.getParentNode().getParentNode();
		for (int i = 0; i < table.getRows().getLength(); i++) {
			HTMLTableRowElement row = (HTMLTableRowElement) table.getRows()
					.item(i);
			if (row.getCells().getLength() > cellIndex) {	
				HTMLTableCellElement original = (HTMLTableCellElement) row.getCells()
						.item(cellIndex);
				Element newColumn = createNewCell(original);
				if (insertleft) {
					row.insertBefore(newColumn, original);
				}
				else {
					// When the original is the row's last cell there is no next cell to insert
					// before.
					if (row.getCells().getLength() == cellIndex + 1) {
						// last cell
						row.appendChild(newColumn);
					}
					else {
						HTMLTableCellElement nextCell = (HTMLTableCellElement) row
								.getCells().item(cellIndex + 1);
						row.insertBefore(newColumn, nextCell);
					}
				}
			}
		}
		resizeTable();
		dirty = true;
	}

	/**
	 * Row containing the selection and the selection's cell index within it, as found by
	 * getCellIndex.
	 */
	private class ColumnInfo {
		private Node currentRow;
		int currentCellIndex;

		public ColumnInfo(Node currentRow, int currentCellIndex) {
			this.currentRow = currentRow;
			this.currentCellIndex = currentCellIndex;
		}

		public int getCurrentCellIndex() {
			return currentCellIndex;
		}

		public Node getCurrentRow() {
			return currentRow;
		}
	}
	
	/**
	 * Copies the current row's style, attributes and cell structure, without content, and inserts
	 * the copy above it. Ignored outside a table row.
	 */
	public void insertTableRowAbove() {
		HTMLTableRowElement row = getCurrentRow();
		if (row == null)
			return;
		HTMLTableRowElement newRow = (HTMLTableRowElement)createNewRow(row);
		((JNode)row.getParentNode()).insertBefore(newRow, row);
		
		dirty = true;
	}

	/**
	 * Same copy as insertTableRowAbove, placed after the current row or appended when it is the
	 * last.
	 */
	public void insertTableRowBelow() {
		HTMLTableRowElement row = getCurrentRow();
		if (row == null)
			return;
		Element newRow = createNewRow(row);
		Node parent = row.getParentNode();
		Node nextRow = row.getNextSibling();
		if (nextRow != null)
			parent.insertBefore(newRow, nextRow);
		else
			parent.appendChild(newRow);
		dirty = true;
	}

	/**
	 * Deletes the rows from the one containing the selection start to the one containing its end.
	 * Indexes are table-wide, and each pass deletes at startIndex because later rows move up: rows
	 * 2 to 4 means deleteRow(2) three times.
	 */
	public void deleteTableRow() {
		int startIndex = getCurrentSelectionRowIndex(true);
		// one or more row selected, then there has to be start row
		if (startIndex == -1)
			return;
		int endIndex = getCurrentSelectionRowIndex(false);
		if (endIndex == -1)
			return;
		HTMLTableElement table = getCurrentTableElement();
		if (table == null)
			return;

		for (int i = startIndex; i <= endIndex; i++) {
			table.deleteRow(startIndex);
		}
		dirty = true;
	}

	/**
	 * only call this method after call the addCell or deleteCell to make all
	 * cell have the same size
	 */
	private void resizeTable() {
		// Precondition: the selection is inside a table; otherwise table is null.
		HTMLTableElement table = getCurrentTableElement();
		HTMLCollection rowCollection = table.getRows();
		for (int j = 0; j < rowCollection.getLength(); j++) {
			HTMLTableRowElement row = (HTMLTableRowElement) rowCollection
					.item(j);
			HTMLCollection cellCollection = row.getCells();
			// Widths are rebalanced row by row, and the last cell gets the remainder; 4 cells are
			// 25% each, 3 cells are 33%, 33% and 34%. A row left with no cells has none to size.
			if (cellCollection.getLength() == 0)
				continue;
			int tds = 100 / cellCollection.getLength();
			int ltds = tds + 100 % cellCollection.getLength();
			String tstr = tds + "%"; //$NON-NLS-1$
			String Rtstr = ltds + "%"; //$NON-NLS-1$

			for (int i = 0; i < cellCollection.getLength(); ++i) {
				JHTMLElement td = (JHTMLElement) cellCollection.item(i);
				if (i != cellCollection.getLength() - 1)
					td.setAttribute("width", tstr);
				else
					td.setAttribute("width", Rtstr);
			}
		}
	}

	/**
	 * Innermost table around the selection's parent element, or null.
	 */
	private HTMLTableElement getCurrentTableElement() {
		JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange().getTxtRange();
		Node currentNode = txtRange.parentElement();
		while (currentNode != null) {
			if (currentNode instanceof HTMLTableElement)
				return (HTMLTableElement) currentNode;
			currentNode = currentNode.getParentNode();
		}
		return null;
	}

	/**
	 * Cell index of the cell around the selection start (bStart true) or end. It works on a
	 * duplicate so the visible selection is not collapsed. Precondition: that point lies inside a
	 * cell.
	 */
	private int getCurrentSelectionColIndex(boolean bStart) {
		JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange().getTxtRange().duplicate();
		txtRange.collapse(bStart);
		Node currentNode = txtRange.parentElement();
		HTMLTableCellElement cell = null;
		while (currentNode != null) {
			if (currentNode instanceof HTMLTableCellElement) {
				cell = (HTMLTableCellElement) currentNode;
				break;
			}
			currentNode = currentNode.getParentNode();
		}
		return cell.getCellIndex();
	}

	/**
	 * Row index of the row around the selection's start or end, or -1 when that point is not in a
	 * row.
	 */
	private int getCurrentSelectionRowIndex(boolean bStart) {
		JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange().getTxtRange().duplicate();
		txtRange.collapse(bStart);
		Node currentNode = txtRange.parentElement();
		HTMLTableRowElement row = null;
		while (currentNode != null) {
			if (currentNode instanceof HTMLTableRowElement) {
				row = (HTMLTableRowElement) currentNode;
				break;
			}
			currentNode = currentNode.getParentNode();
		}
		if (row == null)
			return -1;
		return row.getRowIndex();
	}

	/**
	 * Nearest tr around the collapsed selection start, or null when there is none.
	 */
	private HTMLTableRowElement getCurrentRow() {
		JHTMLTxtRange txtRange = htmlDoc.getSelection().createRange().getTxtRange();
		txtRange.collapse(true);
		Node currentNode = txtRange.parentElement();
		while (!currentNode.getNodeName().equalsIgnoreCase("tr")) {
			currentNode = currentNode.getParentNode();
			if (null == currentNode) {
				return null;
			}
		}
		return (HTMLTableRowElement) currentNode;
	}

	
	/**
	 * Builds an empty row with the old row's inline style, its attributes and one copied empty
	 * cell per old cell.
	 */
	private Element createNewRow(HTMLTableRowElement oldRow) {
		int index = oldRow.getCells().getLength();
		JHTMLElement newRow = (JHTMLElement) htmlDoc.createElement("tr");
		newRow.getStyle().setCssText(((JHTMLTableRowElement)oldRow).getStyle().getCssText());

		for (int i = 0; i < oldRow.getAttributes().getLength(); i++) {
			JAttr attribute = (JAttr) oldRow.getAttributes().item(i);
			
			// Attributes whose value is empty, "null" or "false" are not copied.
			if (attribute.getValue().length() > 0
					&& !attribute.getValue().equalsIgnoreCase("null") && !attribute.getValue().equalsIgnoreCase("false"))
				newRow.setAttribute(attribute.getName(), attribute.getValue());
		}

		for (int k = 0; k < index; k++) {
			newRow.appendChild(createNewCell((HTMLTableCellElement)oldRow.getCells().item(k)));
		}
		return newRow;
	}
	
	
	/**
	 * New td with the old cell's inline style and attributes, under the same value filter as
	 * createNewRow; the content is not copied.
	 */
	private Element createNewCell(HTMLTableCellElement cellOld) {
		JHTMLElement newCell = (JHTMLElement) htmlDoc.createElement("td");
		newCell.getStyle().setCssText(((JHTMLTableCellElement)cellOld).getStyle().getCssText());

		for (int j = 0; j < cellOld.getAttributes().getLength(); j++) {
			Attr attr = (Attr) cellOld.getAttributes().item(j);
			
			if (attr.getValue().length() > 0
					&& !attr.getValue().equalsIgnoreCase("null") && !attr.getValue().equalsIgnoreCase("false"))
				newCell.setAttribute(attr.getName(), attr
						.getValue());
		}
		
		return newCell;
	}

	/**
	 * Flips between 1 and -1; getDirection returns 1 for a body without dir, so the first call
	 * makes such a document rtl.
	 */
	public void bidi() {
		int dir = this.getDirection();
		dir = -dir;
		this.setDirection(dir);
	}

	/**
	 * Does nothing until the first document has loaded.
	 */
	public void focus() throws RTEException {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.focus();
		}
	}

	public boolean isDirty() { 
		return dirty;
	}

	/**
	 * Element at the caret: the text range's parent element, or the last selected control. Errors
	 * are reported and yield null.
	 */
	protected Node getCursorPositionNode() throws RTEException {
		HTMLElement element = null;
		try {
			JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
			if (rngRes.isTxtRange()) {
				element = rngRes.getTxtRange().parentElement();
			}
			else if (rngRes.isControlRange()) {
				element = rngRes.getControlRange().item
						(rngRes.getControlRange().getLength() - 1);
			}
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg15, e);
		}
		return (Node) element;
	}

	/**
	 * Each drag, drop and cut pass creates one RTEEvent of a fixed type shared by every listener
	 * in that pass.
	 */
	protected void fireDragStart() {
		RTEEvent event = new RTEEvent();
		event.setType(3);
		for (int i = 0; i < dragStartListeners.size(); i++) {
			try {
				((RTEEventListener) dragStartListeners.get(i))
						.handleEvent(event);
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg11, e);
			}
		}
	}

	protected void fireDragOver() {
		RTEEvent event = new RTEEvent();
		event.setType(4);
		for (int i = 0; i < dragOverListeners.size(); i++) {
			try {
				((RTEEventListener) dragOverListeners.get(i)).handleEvent(event);
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg10, e);
			}
		}
	}

	protected void fireDrop() {
		RTEEvent event = new RTEEvent();
		event.setType(5);
		for (int i = 0; i < dropListeners.size(); i++) {
			try {
				((RTEEventListener) dropListeners.get(i)).handleEvent(event);

			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg12, e);
			}
		}
	}

	protected void fireCut() {
		RTEEvent event = new RTEEvent();
		event.setType(6);
		for (int i = 0; i < cutListeners.size(); i++) {
			try {
				((RTEEventListener) cutListeners.get(i)).handleEvent(event);
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg09, e);
			}
		}
	}

	/**
	 * Returns false when a paste listener vetoed the paste.
	 */
	protected boolean firePaste(org.w3c.dom.events.Event evt) {
		// One event object serves all listeners; on the first veto the DOM event is cancelled too
		// and the remaining listeners are skipped.
		RTEEvent event = new RTEEvent();
		event.setType(7);
		for (int i = 0; i < pasteListeners.size(); ++i) {
			try {
				((RTEEventListener) pasteListeners.get(i)).handleEvent(event);
				if (event.doIt == false) {
					evt.stopPropagation();
					evt.preventDefault();
					return false;
				}
			}
			catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg13, e);
			}
		}
		return true;
	}

	public void addDragStartListener(RTEEventListener listener) {
		dragStartListeners.add(listener);
	}

	public void addDragOverListener(RTEEventListener listener) {
		dragOverListeners.add(listener);
	}

	public void addDropListener(RTEEventListener listener) {
		dropListeners.add(listener);
	}

	public void addCutListener(RTEEventListener listener) {
		cutListeners.add(listener);
	}

	public void addPasteListener(RTEEventListener listener) {
		pasteListeners.add(listener);
	}

	/**
	 * With an empty text selection the whole document is selected, read and unselected, so it
	 * returns all the text and leaves nothing selected. A control selection gives "".
	 */
	public String getSelectedText() {
		String strSelection = "";
		JHTMLSelection.CreateRangeResult rngRes  = htmlDoc.getSelection().createRange();
		if (rngRes.isTxtRange()) {
			final boolean selectAll = 
				rngRes.getTxtRange().getText() == null;

			if (selectAll) {
				selectAll();
			}
			JHTMLTxtRange rng = htmlDoc.getSelection().createRange().getTxtRange();

			if (selectAll) {
				unselect(); 
			}
			strSelection = rng.getText();
		}
		return (strSelection != null) ? strSelection : "";
	}

	/**
	 * Text of a range spanning the whole body.
	 */
	public String getDocumentContentInPlainText() {
		return ((JHTMLBodyElement)htmlDoc.getBody()).createTextRange().getText();
	}

	// 1: left to right, -1: right to left
	public void setDirection(int direction) {
		// Only 1 and -1 change the body; any other value still marks dirty and notifies attribute
		// listeners. Does nothing when there is no body.
		JHTMLElement body = ((JHTMLElement)htmlDoc.getBody());
		if( body == null)
			return ;
		if (direction == 1) 
			body.setDir("ltr");
		if (direction == -1) 
			body.setDir("rtl");
		
		dirty = true;
		fireCursorInfoChangedEvent();
	}

	/**
	 * Without a body the composite style decides; a body whose dir is ltr, rtl or unset gives 1,
	 * -1 and 1.
	 */
	public int getDirection() {
		JHTMLElement body = ((JHTMLElement)htmlDoc.getBody());	
		
		if( body == null)
		{
			if(SWT.LEFT_TO_RIGHT == (this.getStyle() & SWT.LEFT_TO_RIGHT))
				return 1;
				
			if(SWT.RIGHT_TO_LEFT == (this.getStyle() & SWT.RIGHT_TO_LEFT))
				return -1;
		}
		String direc = body.getDir();
		if ("ltr".equals(direc))
		{
			return 1;
		}

		if ("rtl".equals(direc))
		{
			return -1;
		}	
		return 1;
	}
	/**
	 * The interactive check runs only when the dictionary accepted the current localeCode.
	 */
	public void doCheckSpelling() {
		if (initRTESpellChecker()) {
			rteSpellChecker.invokeSpellChecker();
		}
	}

	/**
	 * The checker is created once; the locale is reapplied on every call so a changed localeCode
	 * takes effect.
	 */
	private boolean initRTESpellChecker() {
		if (rteSpellChecker == null) {
			rteSpellChecker = new RTESpellChecker(webBrowser.getShell(), localeCode, this);
		}
		// use RTE locale code to invoke RTESpellChecker every time
		return rteSpellChecker.setDictionaryLocaleCode(localeCode);
	}
		
	/**
	 * Returns true with no change when already in the requested state. Otherwise obtains a new
	 * checker and tests localeCode. Enabling marks the whole document and listens for context
	 * menus; disabling disposes the checker and strips all misspelling marks. A failure shows a
	 * message, leaves checking off and returns false.
	 */
	public boolean enableBackgroundSpellchecking(boolean enable) {
		if (this.enableBackgroundSpellchecking == enable) {
			return true;
		}
		this.enableBackgroundSpellchecking = enable;
		
		backgroundSpellChecker=TextAnalyzerFactory.getSpellCheckerInstance();
		
		try
		{
			boolean support = EditorUtil.isLocaleSupported(backgroundSpellChecker,localeCode);
				
			if(!support){
				MessageDialog.openInformation(webBrowser.getShell(),RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_NoNLDirection);
				this.enableBackgroundSpellchecking=false;
				return false;
			}
			if(enable){
				backgroundSpellChecker.setLocale(localeCode);
				// Remembered so that disabling sets this same locale again.
				oldLocaleCode=localeCode;
			}
			else 
				backgroundSpellChecker.setLocale(oldLocaleCode);				
		}
		catch(TextAnalyzerException e){
			// 6: no spell checking engine installed
			if(e.errorCode == 6){
				MessageDialog.openInformation(webBrowser.getShell(),RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_NoEngine);
			}
			
			// 4: locale not supported
			if(e.errorCode == 4){
				MessageDialog.openInformation(webBrowser.getShell(),RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_NoNLDirection);
			}
			this.enableBackgroundSpellchecking = false;
			
			return false;
		}
		
		if (enable) {
			addMisspellingStyle();
			misspellContextMenuListener = new DefaultRTEEventListener();
			// Registered as a caller document listener, so it is re-attached to each newly loaded
			// document.
			addDocumentEventListener("contextmenu", misspellContextMenuListener);			
			markedMisspelledWordsInWholeDocument();
		} else {
			backgroundSpellChecker.dispose();
			backgroundSpellChecker = null;
			
			removeMisspellingStyle();
			removeMisspellInfo();
			if(misspellContextMenuListener != null){
				removeDocumentEventListener("contextmenu",misspellContextMenuListener);
				misspellContextMenuListener = null;
			}
		}
		
		if(_toolPalette != null)
		{
			// keep the toolbar toggle in sync with the current state
			if(_toolPalette instanceof ToolPaletteEX)
			{
				SToolItem si = ((ToolPaletteEX)_toolPalette).getToolitem("backgroundspellchecker");
				if(si != null)
					si.setSelection(enable);
			}
			else if (_toolPalette instanceof ToolPaletteCommon)
			{
				ToolItem si = ((ToolPaletteCommon)_toolPalette).getToolitem("backgroundspellchecker");
				if(si != null)
					si.setSelection(enable);
			}
		}
		
		return true;
	}

	/**
	 * Replaces each SPAN marked misspelled or classed no-misspelling with a text node of its
	 * trimmed text. The live list is walked from the end so removals do not shift unvisited items;
	 * nested markup inside such a SPAN becomes plain text.
	 */
	public void removeMisspellInfo() {
		NodeList ls = htmlDoc.getElementsByTagName("SPAN");
		for (int i =  ls.getLength() - 1; i >= 0;i--) {
			Node node = ls.item(i);
			if (isMisspelledWord(node) || ((JHTMLElement)node).getClassName() != null && "no-misspelling".equalsIgnoreCase(((JHTMLElement)node).getClassName())) {
				Node parent = node.getParentNode();
				String text = getNodeContainedText(node).trim();
				parent.insertBefore(getHtmlDocInstance().createTextNode(text), node);
				parent.removeChild(node);
			}
		}
	}
		
	/**
	 * True only for an element whose MISSPELLED attribute is "1"; the node is cast to
	 * JHTMLElement, so it must be an element.
	 */
	private boolean isMisspelledWord(Node node) {
		if (((JHTMLElement)node).getAttribute("MISSPELLED") != null && "1".equals(((JHTMLElement)node).getAttribute("MISSPELLED"))) 			 
			return true;
		
		return false;
	}
	
	private void markedMisspelledWordsInWholeDocument() {
		markedMispelledWord(htmlDoc.getBody());
	}
	
	/**
	 * Walks the body and replaces every misspelled SPAN holding word with plain text. After a
	 * replacement the loop searches again without advancing; after a match outside such a SPAN it
	 * steps one character on.
	 */
	private void ignoreAll(String word) {
		
		Node node = htmlDoc.getBody();
		if (isMisspelledWord(node))
			return;
		// getDocContent returns "" only when the body holds no text node at all.
		if ("".equals(getDocContent(node)))
			return;
		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		if (rngRes.isTxtRange()) {
			JHTMLTxtRange txtRange = rngRes.getTxtRange();
			txtRange.moveToElementText((JHTMLElement) node);
			String strWord = word;

			while (findText(txtRange, strWord)) {				
				if (isMisspelledWord(txtRange.parentElement())) {					
					Node parent = txtRange.parentElement();
					parent.getParentNode().insertBefore(getHtmlDocInstance().createTextNode(strWord), parent);
					parent.getParentNode().removeChild(parent);
					continue;
				}
				txtRange.move("character", 1); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Same walk as ignoreAll, but misspelled SPANs of origStr become newString, and the first
	 * plain occurrence outside a SPAN is replaced through pasteHTML, after which the loop stops. i
	 * is the length difference: "teh" to "then" gives 1, and the range moves i + 1 characters.
	 */
	private void autoCorrect(String origStr, String newString) {
		
		Node node = htmlDoc.getBody();
		if (isMisspelledWord(node))
			return;
		if ("".equals(getDocContent(node)))
			return;
		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		
		if (rngRes.isTxtRange()) {
			JHTMLTxtRange txtRange = rngRes.getTxtRange();
			txtRange.moveToElementText((JHTMLElement) node);
			int i = 0;					
			while (findText(txtRange, origStr)) {
				i = newString.length() - origStr.length();
				if (isMisspelledWord(txtRange.parentElement())) {					
					Node parent = txtRange.parentElement();
					parent.getParentNode().insertBefore(getHtmlDocInstance().createTextNode(newString), parent);
					parent.getParentNode().removeChild(parent);
					continue;
				}
				txtRange.select();
				txtRange.pasteHTML(newString);
				txtRange.move("character", i + 1); //$NON-NLS-1$				
				break;
			}
		}
	}
	
	/**
	 * Inserts MISSPELLING_STYLE_RULE at index 0 of the first style sheet, creating a sheet when
	 * there is none. Each call adds one copy; getSourceContent pairs each removal with an
	 * addition.
	 */
	private void addMisspellingStyle() {
		JStyleSheetList list = (JStyleSheetList) htmlDoc.getStyleSheets();
		if (list == null || list.getLength() == 0) {
			htmlDoc.createStyleSheet("", 0);

		}

		JCSSStyleSheet sheet = (JCSSStyleSheet) list.item(0);
		try {
			sheet.insertRule(MISSPELLING_STYLE_RULE, 0);
		}
		catch (DOMException e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg04,
					e);
		}
	}

	/**
	 * Deletes rule 0 only if its first 16 characters, the length of span.misspelling, match that
	 * selector ignoring case.
	 */
	private void removeMisspellingStyle() {
		JStyleSheetList list = (JStyleSheetList) htmlDoc.getStyleSheets();
		if (list == null || list.getLength() == 0) {
			return;
		}

		JCSSStyleSheet sheet = (JCSSStyleSheet) list.item(0);
		
		if (sheet == null || sheet.getCssRules() == null
				|| sheet.getCssRules().getLength() == 0)
			return;

		String style = sheet.getCssRules().item(0).getCssText();

		if (style.length() >= 16 && style.substring(0, 16).equalsIgnoreCase("span.misspelling")) {
			sheet.deleteRule(0);
		}
	}

	/**
	 * Document contextmenu listener used while background checking is on. Over a misspelled SPAN
	 * not marked IGNORED it builds a menu of the stored suggestions, Ignore, Ignore All and an
	 * AutoCorrect submenu, and cancels the browser's own menu. Each action reads the caret node
	 * again when chosen.
	 */
	private class DefaultRTEEventListener implements EventListener {

		public void handleEvent(org.w3c.dom.events.Event arg0) {
			Node node = getCursorPositionNode();
			if (((JHTMLElement)node).getAttribute("IGNORED") != null && "1".equals(((JHTMLElement)node).getAttribute("IGNORED"))){
				return ;
			}
			if (isMisspelledWord(node)) {

				Shell shell = webBrowser.getShell();
				// the menu of the last right-click goes, with its submenu
				if (misspellingMenu != null)
					misspellingMenu.dispose();
				Menu menu2 = misspellingMenu = new Menu(shell);

				// markedMispelledWord stores suggestions as "a/b/"; split drops the empty token
				// after the trailing slash, giving [a, b].
				String suggestions = ((JHTMLElement)node).getAttribute("SUGGESTIONS");
				String[] seglls = null;
				if (suggestions == null || "".equals(suggestions))
					seglls = new String[] { MISSPELLING_NO_SUGGESTIONS };

				else
					seglls = split(suggestions, "/"); //$NON-NLS-1$

				for (int i = 0; i < seglls.length; i++) {

					final String sugg = seglls[i];
					MenuItem item = new MenuItem(menu2, SWT.NONE);
					item.setText(sugg);
					if (sugg.equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS )) {
						item.setEnabled(false);
					}
					item.addSelectionListener(new SelectionListener() {

						// Replaces the SPAN at the caret with the chosen suggestion as plain text.
						public void widgetSelected(SelectionEvent arg0) {
							Node misspellingWordNode = getCursorPositionNode();

							invokeBackgroundSpellchecking(misspellingWordNode,
									BACKGROUNDSPELLCHECKING_CORRECT, sugg);
						}

						public void widgetDefaultSelected(SelectionEvent arg0) {
						}
					});
				}
					new MenuItem(menu2, SWT.SEPARATOR);
					
					MenuItem igItem = new MenuItem(menu2, SWT.NONE);
					igItem.setText(RTENLS.rteBgSpellChecker_Ignore);

					igItem.addSelectionListener(new SelectionListener() {

						public void widgetSelected(SelectionEvent arg0) {
							Node misspellingWordNode = getCursorPositionNode();

							invokeBackgroundSpellchecking(misspellingWordNode, BACKGROUNDSPELLCHECKING_CLEAN, "Ignore");
						}

						public void widgetDefaultSelected(SelectionEvent arg0) {
						}
					});

					MenuItem ig2Item = new MenuItem(menu2, SWT.NONE);
					ig2Item.setText(RTENLS.rteBgSpellChecker_IgnoreAll);

					ig2Item.addSelectionListener(new SelectionListener() {

						// Records the word so later checks skip it, unmarks this SPAN, then
						// unmarks every other misspelled occurrence.
						public void widgetSelected(SelectionEvent arg0) {
							Node misspellingWordNode = getCursorPositionNode();
							String strWord = getNodeContainedText(misspellingWordNode);
							BackgroundSpellchecking_Ignore_Words.add(strWord);

							invokeBackgroundSpellchecking(misspellingWordNode, BACKGROUNDSPELLCHECKING_CLEAN, null);
							ignoreAll(strWord);
						}

						public void widgetDefaultSelected(SelectionEvent arg0) {
						}
					});
					new MenuItem(menu2, SWT.SEPARATOR);
					MenuItem acItem = new MenuItem(menu2, SWT.CASCADE);
					acItem.setText(RTENLS.rteBgSpellChecker_AutoCorrect);
					Menu menu3 = new Menu(webBrowser.getShell(), SWT.DROP_DOWN);
					acItem.setMenu(menu3);

					for (int i = 0; i < seglls.length; i++) {
						final String sugg = seglls[i];
						MenuItem item = new MenuItem(menu3, SWT.NONE);
						item.setText(sugg);
						if (sugg.equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS)) {
							item.setEnabled(false);
						}

						item.addSelectionListener(new SelectionListener() {

							// Records the correction for later checks, replaces this SPAN, then
							// corrects further occurrences through autoCorrect.
							public void widgetSelected(SelectionEvent arg0) {
								Node misspellingWordNode = getCursorPositionNode();
								String strWord = getNodeContainedText(misspellingWordNode);
								BackgroundSpellchecking_Auto_Correct.put(strWord, sugg);       
								invokeBackgroundSpellchecking(misspellingWordNode,BACKGROUNDSPELLCHECKING_CORRECT, sugg);
																
								autoCorrect(strWord, sugg);
							}
				
							public void widgetDefaultSelected(SelectionEvent arg0) {
							}
						});
					}
					menu2.setVisible(true);
					arg0.stopPropagation();
					arg0.preventDefault();
			}
		}

	}
	
	// checks the word at the cursor unless a letter follows it
	private void fireBGSpellChecker() {
		// A selection, or nothing after the caret, yields '\0', which also lets the check run.
		char rightchar = getRightCharacterAtCursor();
		if (rightchar == '\0' || !Character.isLetter(rightchar)) {
			int flag = BACKGROUNDSPELLCHECKING_CHECK;

			Node node  = getCursorPositionNode();
			if(node != null)
				invokeBackgroundSpellchecking(node, flag, null);
		}
	}

	/**
	 * Returns '\0' when a selection exists or no character follows the caret; otherwise extends
	 * the range by one character and returns its first character.
	 */
	private char getRightCharacterAtCursor() {
		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		if (rngRes != null && rngRes.isTxtRange()) {
			JHTMLTxtRange rng = rngRes.getTxtRange();
			// if selection exists, then directly return
				String str = rng.getText();
				if (str != null && str.length() > 0) {
					return '\0';
				}
			
			rng.moveEnd("character", 1); //$NON-NLS-1$

			str = rng.getText();		
			if (str != null && !str.equalsIgnoreCase("")) //$NON-NLS-1$
				return str.charAt(0);
		}
		
		return '\0';
	}

	/**
	 * Applies one background operation to node. A null node is ignored and any exception is
	 * reported, so a failed step never escapes into the key handler.
	 */
	private void invokeBackgroundSpellchecking(Node node, int flag, String str) {
		if (node == null)
			return;
		try {
			Node parent = null;
			switch (flag) {
			case BACKGROUNDSPELLCHECKING_UPDATE:
				// The SPAN is being edited: it loses its mark and takes the class no-misspelling
				// until it is checked again.
				if(isMisspelledWord(node)){
					((JHTMLElement)node).setClassName("no-misspelling");
					((JHTMLElement)node).removeAttribute("MISSPELLED");
					((JHTMLElement)node).removeAttribute("SUGGESTIONS");
				}
				break;
			case BACKGROUNDSPELLCHECKING_CLEAN:
				if(isMisspelledWord(node)){
					if (str != null && str.equalsIgnoreCase("Ignore")) {
						((JHTMLElement)node).setAttribute("IGNORED", "1");
						String elementStr = ((JHTMLElement)node).getOuterHTML();
						// Keeps the first six characters of the element's HTML, assumed to be the
						// opening "<SPAN ", and drops everything up to the MISSPELLED attribute,
						// whatever the case the document writes it in. This removes the class so
						// the underline goes.
						String replacementStr = ((elementStr.substring(0,6)).concat(elementStr.substring((elementStr.toLowerCase().indexOf("misspelled")))));
						((JHTMLElement)node).setOuterHTML(replacementStr);
					}
					else {
						((JHTMLElement)node).setClassName("no-misspelling");
						((JHTMLElement)node).removeAttribute("MISSPELLED");
						((JHTMLElement)node).removeAttribute("SUGGESTIONS");
					}
				}
				break;
			case BACKGROUNDSPELLCHECKING_CLEAN_ALL:
				removeMisspellInfo();
				break;
			// Replaces the SPAN with str as plain text; of these operations only this one marks
			// the document dirty.
			case BACKGROUNDSPELLCHECKING_CORRECT:
				parent = node.getParentNode();
				parent.insertBefore(
						getHtmlDocInstance().createTextNode(str), node);
				parent.removeChild(node);
				dirty = true;
				break;
			case BACKGROUNDSPELLCHECKING_CHECK:
				markedMispelledWord(node);
				break;
			default:
				break;
			}
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg29,
					e);
		}
	}
	

	/**
	 * Checks the text of one element and wraps each misspelled word in a SPAN of class misspelling
	 * with MISSPELLED="1" and up to MAX_SUGGESTION_NUM suggestions, or pastes the recorded
	 * correction for words in the auto-correct map. Text nodes, already marked SPANs and nodes
	 * without text are skipped. The selection's range is moved over the element and advanced as
	 * words are handled.
	 */
	private void markedMispelledWord(Node node) {
		int finishPoint = 1;
		
		if (node.getNodeType() == Node.TEXT_NODE)
			return; 
		if (node instanceof JHTMLElement && isMisspelledWord(node)) {
			return;
		}
		if ("".equals(getDocContent(node)))
			return;
		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		if (rngRes.isTxtRange()) {
			JHTMLTxtRange txtRange = rngRes.getTxtRange();
			txtRange.moveToElementText((JHTMLElement) node);	
			String strContent = txtRange.getText();

			MisspelledWord[] misspells = getMisSpelledWords(strContent);	
			if (misspells == null) 
				return;
			int i =0;
			while (i < misspells.length) { 
			String strContainWords = misspells[i].getWord();//have punctuation
				String[] suggions = null;
				// Ignored words are stepped over by one character.
				if (BackgroundSpellchecking_Ignore_Words.contains(strContainWords)){
					txtRange.move("character", 1);
					i++;
					continue;
				}
				if (!BackgroundSpellchecking_Auto_Correct.containsKey(strContainWords)) {
					suggions = misspells[i].getSuggestions();
					// A word without a suggestion array ends the whole pass, so later words stay
					// unchecked.
					if (suggions == null)
						return;
					int length = suggions.length;
					if (suggions.length < MAX_SUGGESTION_NUM)			
						length = suggions.length;
					else 
						length = MAX_SUGGESTION_NUM; 

					// Each suggestion is followed by a slash: [the, then] gives "the/then/".
					StringBuilder suggionsString = new StringBuilder(length * 12); 
					for (int k = 0; k < length; k++) {
						suggionsString.append(suggions[k]).append("/");
					}
					String attribute = suggionsString.toString();
					boolean findEntireWord = findEntiredText(txtRange, misspells[i], strContent);
					if (findEntireWord) {
						// Already marked: only its suggestions are refreshed.
						if(isMisspelledWord(txtRange.parentElement())) {
							((JHTMLElement)txtRange.parentElement()).setAttribute("SUGGESTIONS", attribute);
							txtRange.move("character", finishPoint);
							i++;
							continue;
						}
						JHTMLElement element = (JHTMLElement)getHtmlDocInstance().createElement("span");
						element.setAttribute("CLASS", "misspelling");
						element.setAttribute("MISSPELLED", "1");
						element.setAttribute("SUGGESTIONS", attribute);
						element.appendChild(getHtmlDocInstance().createTextNode(strContainWords));
						// The found word is replaced by the SPAN's HTML, then the range moves on
						// past it.
						txtRange.pasteHTML(element.getOuterHTML());
						txtRange.move("character", finishPoint);		
					}
				}
				else {
					boolean findEntireWord = findEntiredText(txtRange, misspells[i], strContent);
					if (findEntireWord) {
						String correct = (String) BackgroundSpellchecking_Auto_Correct.get(strContainWords);																										
						// The length difference moves the range past the correction, for example 1
						// for "teh" to "then", plus finishPoint.
						int j = correct.length() - strContainWords.length();
						txtRange.pasteHTML(correct);
						txtRange.move("character", j + finishPoint);	
					}
				}
				i++;

			}
		}	
	}
	
	/**
	 * Moves txtRange onto the occurrence of the misspelled word whose surroundings match the
	 * checked text, so the right occurrence is marked. The expected string is the word plus one
	 * character on each side where one exists, trimmed; in "a teh, b" with begin 2 and end 5 it is
	 * "teh,". endIndex is used as an exclusive end.
	 */
	private boolean findEntiredText(JHTMLTxtRange txtRange, MisspelledWord misspell, String strContent) {
		int beginIndex = misspell.getBeginIndex();
		int endIndex = misspell.getEndIndex();
		int j = 0;
		int right = 0;		
		if (beginIndex == 0)// hit start boundary
			j = 0;
		else
			j = -1;						
		if (endIndex == strContent.length())
			right = 0;
		else 
			right = 1;
		
		String contentWithPunct = strContent.substring(beginIndex + j, endIndex + right).trim();				
		
		boolean findText = false;
		boolean entiredText = false;	
		// Each candidate is widened by j and right and compared ignoring case; a mismatch steps
		// one character on and searches again.
		findText = txtRange.findText(misspell.getWord(), 1, 6);
		
		if (findText) {
			String strText;
			JHTMLTxtRange txtRange2;
			while (findText && !entiredText) {								
				txtRange2 = txtRange.duplicate();
				txtRange2.moveStart("character", j);								
				txtRange2.moveEnd("character", right);
				strText = txtRange2.getText().trim();
				entiredText = strText.equalsIgnoreCase(contentWithPunct);
				if (!entiredText) {
					txtRange.move("character", 1);
					findText = txtRange.findText(misspell.getWord(), 1, 6);
				} 
			}
		}
		else {
			// the word may be surrounded by punctuation, so retry with other flags
			findText = txtRange.findText(misspell.getWord(), 1, -4);		
			String strText;
			JHTMLTxtRange txtRange2;
			
			while (findText && !entiredText) {											
				txtRange2 = txtRange.duplicate();
				txtRange2.moveStart("character", j);				
				txtRange2.moveEnd("character", right);
				strText = txtRange2.getText().trim();								
				entiredText = strText.equalsIgnoreCase(contentWithPunct);
				if (!entiredText) {
					txtRange.move("character", 1); //$NON-NLS-1$
					findText = txtRange.findText(misspell.getWord(), 1, -4);		
				} 
			}
		}
		return entiredText;
	}
	
	/**
	 * Finds the word forward, also accepting it when it is preceded or
	 * followed by an apostrophe.
	 */
	private boolean findText(JHTMLTxtRange txtRange, String word) {
		boolean findText = false;

		// If the match with flag -4 is neither preceded nor followed by an apostrophe, the range
		// steps one character on and false is returned, which ends the loops of ignoreAll and
		// autoCorrect.
		findText = txtRange.findText(word, 1, 6);
		
		if (!findText) {
			boolean findText2 = txtRange.findText(word, 1, -4);
			if (findText2) {
				//handle word like this 'word
				JHTMLTxtRange txtRange3 = txtRange.duplicate();
				txtRange3.moveStart("character", -1); //$NON-NLS-1$
				findText = txtRange3.getText().equalsIgnoreCase("'" + word); //$NON-NLS-1$
				if (!findText) {
					//handle the situation "word'"
					txtRange3.moveStart("character", 1); //$NON-NLS-1$
					txtRange3.moveEnd("character", 1);
					findText = txtRange3.getText().equalsIgnoreCase(word + "'"); //$NON-NLS-1$
					if (!findText) {
						txtRange.move("character", 1); //$NON-NLS-1$
					}
				}
			} else {
				txtRange.move("character", 1); //$NON-NLS-1$
			}
		}	
		
		return findText;
	}

	private MisspelledWord[] getMisSpelledWords(String str) {
		// Works only while backgroundSpellChecker is set, that is, while background checking is
		// enabled.
		return backgroundSpellChecker.checkSpelling(str, 5, false);
		}
	
	/**
	 * Only stored: the interactive checker picks it up on its next run, the background checker
	 * only when it is next enabled.
	 */
	public void setSpellCheckerLocale(String localeCode) {
		this.localeCode = localeCode;
	}
	/**
	 * Installs a hook that sees key messages before the browser: Ctrl+V is routed to paste,
	 * Ctrl+Tab and Shift+Tab leave the editor, Tab inserts spaces, and Tab or read-only Delete
	 * releases reach the SWT key listeners. Returning true consumes the message.
	 */
	private void addTranslateAcceleratorListener() {
		try {
			// key states: 17 = Ctrl, 16 = Shift; messages: 256 = key down, 257 = key up
			TranslateAcceleratorListener taListener = new TranslateAcceleratorListener() {
				public boolean translateAccelerator(IEMSG msg) {
					short status = IEOS.GetKeyState(17);
					// 0x56 and 0x76 are the character codes of V and v, and Ctrl is tested with
					// mask 0x100. Both the down and up messages are consumed but paste runs only
					// on key down, so the browser's own paste never runs for Ctrl+V.
					if ((msg.wParam == 0x56 || msg.wParam == 0x76) && ((status & 0x100) != 0)) {
						if (msg.message == 256) {
							paste();
						}
						return true;
					}
					// Ctrl is checked before Shift, so Ctrl+Shift+Tab moves to the next control of
					// the shell.
					if (msg.wParam == 9 && msg.message == 256 && 
							((IEOS.GetKeyState(17) & 0x100) != 0)) {
						return getShell().traverse(SWT.TRAVERSE_TAB_NEXT);
					}
					if (msg.wParam == 9 && msg.message == 256 && 
							((IEOS.GetKeyState(16) & 0x100) != 0)) {
						return webBrowser.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
					}
					
					// Plain Tab down: in editable mode spaces replace the selection and the key is
					// consumed; in read-only mode false leaves Tab to the browser. Key listeners
					// get a synthetic keyPressed without modifiers, except when the selection is a
					// control range, which returns early.
					if (msg.wParam == 9 && msg.message == 256) {
						boolean ret = false;
						if (!isReadOnly) {
							JHTMLDocument doc = (JHTMLDocument)webBrowser.getDocument();
							JHTMLSelection.CreateRangeResult rngRes = doc.getSelection().createRange();
							if (!rngRes.isTxtRange())
								return false;
							
							// a tab is inserted as four spaces
							rngRes.getTxtRange().setText("    ");
							ret = true;
						}

						for (int i = 0; i < keylisteners.size(); ++i) {
							KeyListener listener = (KeyListener) keylisteners.elementAt(i);
							Event event = new Event();

							event.character = '\t';
							event.keyCode = 9;
							event.stateMask = 0;
							event.widget = webBrowser;

							listener.keyPressed(new KeyEvent(event));
						}
						return ret;
					}
					if (msg.wParam == 9 && msg.message == 257) {
						for (int i = 0; i < keylisteners.size(); ++i) {
							KeyListener l = (KeyListener) keylisteners.elementAt(i);
							Event event = new Event();
							event.character = '\t';
							event.keyCode = 9;
							event.stateMask = 0;
							event.widget = webBrowser;
							l.keyReleased(new KeyEvent(event));
						}
						return true;
					}
					
					// In read-only mode the Delete release is consumed and reported to key
					// listeners as SWT.DEL.
					if(isReadOnly && msg.wParam == 46 && msg.message == 257) {
						for (int i = 0; i < keylisteners.size(); ++i) {
							KeyListener l = (KeyListener) keylisteners.elementAt(i);
							Event event = new Event();
							event.keyCode = SWT.DEL;
							event.stateMask = 0;
							event.widget = webBrowser;
							l.keyReleased(new KeyEvent(event));
						}
						return true;					
					}
					return false;
				}
			};
			webBrowser.setTranslateAcceleratorListener(taListener);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg26, e);
		}
	}

	/**
	 * Feeds DOM keydown and keyup to the listeners in keylisteners, and on keyup also refreshes
	 * attribute listeners and drives background spell checking. Both are recorded as system
	 * listeners and rebuilt for each document.
	 */
	private void initEventTransfer() throws RTEException {
		try {				
			addSystemDocumentEventListener("keydown", new EventListener() { //$NON-NLS-1$
				public void handleEvent(org.w3c.dom.events.Event event) {					
					if (!"keydown".equals(event.getType())) { //$NON-NLS-1$
						return;
					}
					for (int i = 0; i < keylisteners.size(); i++) {
						KeyListener l = (KeyListener) keylisteners.elementAt(i);
						Event swtev = new Event();
						int keyCode = ((JEvent)event).getKeyCode();
						// character is the key code cast to char, not the typed character, and
						// stateMask carries only Ctrl, Shift and Alt.
						swtev.character = (char) keyCode;
						swtev.keyCode = keyCode;
						swtev.stateMask = 0;						
						if (((JEvent)event).getCtrlKey())
							swtev.stateMask |= SWT.CTRL;
						if (((JEvent)event).getShiftKey())
							swtev.stateMask |= SWT.SHIFT;
						if (((JEvent)event).getAltKey())
							swtev.stateMask |= SWT.ALT;
						swtev.widget = webBrowser;
						final KeyEvent ke = new KeyEvent(swtev);
						l.keyPressed(ke);
						// Any listener setting doit false cancels the browser's default action;
						// each listener gets its own event, so a veto is not seen by the next
						// listener.
						if (ke.doit == false) {
							event.preventDefault();
							event.stopPropagation();
						}
					}
				}
			});
			
			addSystemDocumentEventListener("keyup", new EventListener() { //$NON-NLS-1$
		
				public void handleEvent(org.w3c.dom.events.Event event) {				
					if ("keyup".equals(event.getType())) { //$NON-NLS-1$			
						for (int i = 0; i < keylisteners.size(); i++) {
							KeyListener l = (KeyListener) keylisteners.elementAt(i);
							Event swtev = new Event();
							swtev.character = (char) ((JEvent)event).getKeyCode();
							swtev.keyCode = ((JEvent)event).getKeyCode();
							swtev.stateMask = 0;
							
							if (((JEvent)event).getCtrlKey())
								swtev.stateMask |= SWT.CTRL;
							if (((JEvent)event).getShiftKey())
								swtev.stateMask |= SWT.SHIFT;
							if (((JEvent)event).getAltKey())
								swtev.stateMask |= SWT.ALT;
							swtev.widget = webBrowser;
							l.keyReleased(new KeyEvent(swtev));
						}
					}
					
					if (!isReadOnly && cursorInfoChangedListeners != null
							&& cursorInfoChangedListeners.size() > 0) {
						switch (((JEvent)event).getKeyCode()) {
						case 33: // page up
						case 34: // page down
						case 35: // end
						case 36: // home
						case 37: // left
						case 38: // up
						case 39: // right
						case 40: // down
						case 8: // backspace
						case 46: // delete
							fireCursorInfoChangedEvent();
						default:
							break;
						}
						// Ctrl with U, B, I, X or V changes formatting or content, so attributes
						// are refreshed.
						if (((JEvent)event).getCtrlKey()) {
							switch ((char) ((JEvent)event).getKeyCode()) {
							case 'u':
							case 'U':
							case 'b':
							case 'B':
							case 'i':
							case 'I':
							case 'x':
							case 'X':
							case 'v':
							case 'V':
								fireCursorInfoChangedEvent();
								break;
							default:
								break;
							}
						}
					}

					if (!isReadOnly && enableBackgroundSpellchecking) {
						int orgKeyCode = ((JEvent)event).getKeyCode();
						switch (((JEvent)event).getKeyCode()) {
						case 33:
						case 34:
						case 35:
						case 36:
						case 37:
						case 38:
						case 39:
						case 40:
							fireBGSpellChecker();
							break;
						default:
							break;
						}

						// tab, space, enter and punctuation keys end a word
						if (orgKeyCode == 9
								|| orgKeyCode == 32 || orgKeyCode == 13
								|| orgKeyCode >= 186 && orgKeyCode <= 192
								|| orgKeyCode >= 218 && orgKeyCode <= 222) {
							// The element at the caret is checked; after Enter the paragraph just
							// left, the previous sibling of the caret's paragraph, is checked as
							// well.
							int flag = BACKGROUNDSPELLCHECKING_CHECK;

							Node node  = getCursorPositionNode();
							// A null caret node ends the handler, skipping the update and
							// Backspace steps below.
							if(node == null) return;
							invokeBackgroundSpellchecking(node,
									flag, null);
							if (orgKeyCode == 13) {
								Node parentNode  = getcurrentParagraphNode(node);
								if (parentNode.getPreviousSibling() != null) {
									flag = BACKGROUNDSPELLCHECKING_CHECK;
									parentNode  = parentNode.getPreviousSibling();
									invokeBackgroundSpellchecking(
											parentNode, flag, null);
								}
							}
						}
				
						// Letters, Delete, space, Enter and punctuation change the word at the
						// caret, so its SPAN loses the misspelled mark until checked again.
						char ch = (char) ((JEvent)event).getKeyCode();
						if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
								|| orgKeyCode == 46
								|| orgKeyCode == 32
								|| orgKeyCode == 13
								|| (orgKeyCode >= 186 && orgKeyCode <= 192)
								|| (orgKeyCode >= 218 && orgKeyCode <= 222)) {
							int flag = BACKGROUNDSPELLCHECKING_UPDATE;
							Node node  = getCursorPositionNode();
							invokeBackgroundSpellchecking(node,
									flag, null);
						}
						
						// After Backspace both the caret element and its next sibling, when that
						// sibling is an element, are unmarked.
						if (orgKeyCode == 8) {
							int flag = BACKGROUNDSPELLCHECKING_CLEAN;
							Node node  = getCursorPositionNode();
							if(node != null && node.getNextSibling() != null){
								Node nextSibling = node.getNextSibling();
								if(nextSibling instanceof JHTMLElement)
									invokeBackgroundSpellchecking(nextSibling, flag, null);
							}
							invokeBackgroundSpellchecking(node,
									flag, null);
						}
					}
				}
			});
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg26, e);
		}
	}
	
	/**
	 * Returns the nearest P ancestor of currNode, or currNode itself when the body or the document
	 * root is reached first.
	 */
	protected Node getcurrentParagraphNode(Node currNode) {
		Node sourceNode  = currNode;
		Node parentNode = null;
		while (true) {
			if(currNode.getParentNode()  != null) {
				parentNode = currNode.getParentNode();
			} else {
				return sourceNode;
			}
			if (parentNode instanceof JHTMLParagraphElement) {
				return parentNode;
			}
			if (parentNode instanceof JHTMLBodyElement) {
				return sourceNode;
			}
			currNode = parentNode;
		}		
	}
	
	/**
	 * Depth-first walk that applies flag to each element marked MISSPELLED="1" without descending
	 * into it, and searches other nodes recursively.
	 */
	private void recursionUpdateMisspelledWord(Node node, int flag) {
		
		if(node.getChildNodes() == null || node.getChildNodes().getLength() == 0){
			if (node.getNodeType() != Node.TEXT_NODE && ((JHTMLElement)node).getAttribute("MISSPELLED") != null && "1".equals(((JHTMLElement)node).getAttribute("MISSPELLED")))
				invokeBackgroundSpellchecking(node, flag, null);
			
			return;
		}
		
		for(int i = 0;i < node.getChildNodes().getLength();i++){
			Node item = node.getChildNodes().item(i);
			if(item != null)
			{
				if(item.getNodeType() != Node.TEXT_NODE && ((JHTMLElement)item).getAttribute("MISSPELLED") != null && "1".equals(((JHTMLElement)item).getAttribute("MISSPELLED")))
					invokeBackgroundSpellchecking(item,flag,null); 
				else
					recursionUpdateMisspelledWord(item,flag);
			}
		}
	}
	
	/**
	 * Overrides Control.addKeyListener: listeners go into keylisteners, fed by the DOM bridge and
	 * the accelerator hook, and a listener already present is not added twice.
	 */
	public void addKeyListener(KeyListener listener) {
		if (keylisteners == null)
			keylisteners = new Vector();
		if (!keylisteners.contains(listener))
			keylisteners.addElement(listener);
	}

	public void removeKeyListener(KeyListener listener) {
		if (keylisteners != null && keylisteners.contains(listener))
			keylisteners.removeElement(listener);
	}

	/**
	 * True for a control selection, or a text selection whose HTML text is non-null; any other
	 * selection type gives false.
	 */
	public boolean doesSelectionExists() {
		boolean blnSelection = false;
		String type = htmlDoc.getSelection().getType();
		if (type.equalsIgnoreCase("control"))
			blnSelection = true;
		else if (type.equalsIgnoreCase("text")) {
			JHTMLTxtRange rng = htmlDoc.getSelection().createRange().getTxtRange().duplicate();
			String html = rng.getHtmlText();			
			blnSelection = (html != null);
		}
		return blnSelection;
	}
	
	/**
	 * With a text selection the element's outer HTML is pasted over it, so a copy is inserted and
	 * the element object itself is not; with a control selection the element itself goes after the
	 * last selected control.
	 */
	private void insertElementAtSelection(Element element) {
		JHTMLSelection.CreateRangeResult rngRes2;
		rngRes2 = htmlDoc.getSelection().createRange();

		if (rngRes2.isTxtRange()) {
			JHTMLTxtRange textRange = rngRes2.getTxtRange();
			textRange = textRange.duplicate();
			textRange.pasteHTML(((JHTMLElement) element).getOuterHTML());
		}
		else {
			JHTMLControlRange controlRange = rngRes2.getControlRange();
			HTMLElement htmlelement = controlRange.item(controlRange
					.getLength() - 1);
			Node nextSibling = htmlelement.getNextSibling();
			Node parentNode = htmlelement.getParentNode();
			parentNode.insertBefore(element, nextSibling);
		}
		dirty = true;
	}
	
	/**
	 * Cancels the default dragenter and dragover actions on the body through the window's current
	 * event; runs after every completed load and does nothing without a body.
	 */
	public void disableDefaultDropHandler() {
		JHTMLElement elem = (JHTMLElement) webBrowser.getDocument().getBody();
		if (elem==null)
			return ;
		elem.addEventListener("dragenter", new EventListener(){
			public void handleEvent(org.w3c.dom.events.Event event) {
				webBrowser.getHTMLWindow().getEvent().preventDefault();
			}
			}, true);		
		
		elem.addEventListener("dragover", new EventListener(){
			public void handleEvent(org.w3c.dom.events.Event event) {
				webBrowser.getHTMLWindow().getEvent().preventDefault();
			}
		},true);
	}
	
	/**
	 * Concatenates all text under node with a space before each text node and each child element:
	 * a P holding "ab" and a B holding "c" gives " ab  c". Used for the emptiness checks, which
	 * trim or compare with "", and by getAllTextString.
	 */
	private String getDocContent(Node node) {
		if(node == null) return "";
		StringBuilder sb = new StringBuilder(128);
		if(node.getChildNodes() == null || node.getChildNodes().getLength() == 0){
			if(node.getNodeType() == Node.TEXT_NODE){
				sb.append(" ");
				sb.append(node.getNodeValue());
			}
			return sb.toString();
		}

		for(int i = 0;i < node.getChildNodes().getLength();i ++){
			if(node.getChildNodes().item(i) != null){
				if(node.getChildNodes().item(i).getNodeType() == Node.TEXT_NODE){
					try{
						sb.append(" ");
						sb.append(node.getChildNodes().item(i).getNodeValue());
					}catch(DOMException domExp){
						RTEExceptionHelper.handleRTEException(Level.INFO,
								RTENLS.Err_Msg16, domExp);
					}
				}else {
					sb.append(" ");
					sb.append(getDocContent(node.getChildNodes().item(i)));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Text under node joined without separators, each BR read as one space; a SPAN holding "te"
	 * and "h" gives "teh".
	 */
	private String getNodeContainedText(Node node) {
		StringBuilder sb = new StringBuilder(128);
		if(node.getChildNodes() == null) return sb.toString();
		for(int i = 0;i < node.getChildNodes().getLength();i ++){
			if(node.getChildNodes().item(i) != null){
				if(node.getChildNodes().item(i).getNodeType() == Node.TEXT_NODE){
					try{
						sb.append(node.getChildNodes().item(i).getNodeValue());
					}catch(DOMException domExp){
						RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg19,
								domExp);
					}
				}else if(node.getChildNodes().item(i) instanceof JHTMLBRElement){
					sb.append(" ");
				}else{
					sb.append(getNodeContainedText(node.getChildNodes().item(i)));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits on any separator character; empty tokens are dropped, and null input gives an empty
	 * array.
	 */
	private String[] split( String original,String separator) {  
		if(original == null || separator == null){
			return new String[0];
		}
		StringTokenizer tokens= new StringTokenizer(original,separator);  
		Vector v= new Vector();  
		int i= 0;  
		while(tokens.hasMoreTokens()) {  
			v.add(i, tokens.nextToken());  
			i++;  
		}
		String[]result= new String[i];  
		for(int j=0;j<i;j++) {  
			result[j]=(String)v.get(j);  
		}
		return result;  
	}
	
	/**
	 * Searches forward for findWord and selects it. fromStart begins at the document start;
	 * otherwise the start moves one character on so repeated calls find the next occurrence.
	 * Returns false for a control selection.
	 */
	public boolean makeSelection(String findWord, boolean fromStart) {

		JHTMLTxtRange currPos = null;
		boolean isFind = false;

		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		if (rngRes.isTxtRange())
			currPos = rngRes.getTxtRange();	
		else
			return false;
		
		if(fromStart)			
			currPos.moveStart("textedit", -1); //$NON-NLS-1$
		else
		 	currPos.moveStart("character", 1);
		
		// 6: match whole word and case
		isFind = currPos.findText(findWord, 1, 6);	 	
		if (isFind) {
			currPos.select();
		}
		
		return isFind;	
	}
	
	/**
	 * Pastes replacement as HTML over the current text selection; control selections are ignored.
	 * With background checking on, the caret's SPAN is then unmarked.
	 */
	public void replace(String replacement) {
		JHTMLTxtRange currPos = null;
		JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
		if (rngRes.isTxtRange())
			currPos = rngRes.getTxtRange();	
		else
			return;
		currPos.pasteHTML(replacement);
		dirty = true;
		if (enableBackgroundSpellchecking) {
			invokeBackgroundSpellchecking(getCursorPositionNode(),
					BACKGROUNDSPELLCHECKING_UPDATE, null);
		}
	}
	
	/**
	 * Text with the separators of getDocContent, such as " ab  c".
	 */
	public String getAllTextString() {
		return getDocContent(htmlDoc.getBody());
	}

	public Element createHTMLElement(String tagName) {
		return getHtmlDocInstance().createElement(tagName);		
	}
	
	public Element queryHTMLElementByID(String elementId){
		return getHtmlDocInstance().getElementById(elementId);
	}
	
	public void removeHTMLElement(Element element) {
		Node parent = element.getParentNode();
		parent.removeChild(element);
		dirty = true;
	}
	
	/**
	 * Loads url and blocks, pumping UI events, until the load completes or 1000 slices of 5 ms
	 * have run. Null or blank becomes about:blank, as do ftp URLs; a string that is not a URL is
	 * kept only as an existing file path, so C:\doc.html fails URL parsing and is kept when that
	 * file exists.
	 */
	public void setUrl(String url) {
		if (url == null || url.trim().length() == 0)
			url = "about:blank";
		if (!url.equalsIgnoreCase("about:blank")) {
			try {
				if (new URL(url).getProtocol().equalsIgnoreCase("ftp"))
					url = "about:blank";
			} catch (Exception e) {

				try {	
					if (!new File(url).exists())
						url = "about:blank";
				} catch (Exception e2) {					
					url = "about:blank";
				}
			}
		}
		// Cleared here and set by initializeListeners on the completed load; isUrlSetting tells
		// the location listener that this navigation is the editor's own.
		isLoadCompleted = false;
		isUrlSetting = true;
		// Native exception dumping is switched on only while this load is awaited.
		OS.setEnableDumpNativeException(true);
		webBrowser.setUrl(url);
		int timeout = 0;
		while (!isLoadCompleted && timeout < 1000) {
			Shell shell;
			try {
				// A failing getShell still counts toward the limit, so the loop always ends.
				shell = this.getShell();
			} catch (Exception e) {
				timeout++;
				continue;
			}
			runLoopTimer(shell, 5);
			timeout++;
		}
		OS.setEnableDumpNativeException(false);
	}

	/**
	 * Wraps listener in a ProgressListener that sends it an RTEEvent of type 8 on each completed
	 * load. Registering the same listener twice replaces its map entry, so only the later wrapper
	 * can be removed. A null listener or missing browser is ignored.
	 */
	public void addCompletedListener(final RTEEventListener listener) {
		if (webBrowser == null || listener == null)
			return;
		final ProgressListener progressListener = new ProgressListener() {
			public void changed(ProgressEvent event) {
			}
			public void completed(ProgressEvent event) {
				try {
					RTEEvent evt = new RTEEvent();
					evt.setType(8);
					listener.handleEvent(evt);
				}
				catch (Exception e) {
					RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg31, e);
				}
			}
		};
		completedListener.put(listener, progressListener);
		webBrowser.addProgressListener(progressListener);
	}
	
	public void removeCompletedListener(RTEEventListener listener) {
		if (webBrowser == null || listener == null)
			return;
		final ProgressListener progressListener = (ProgressListener) completedListener
				.remove(listener);
		if (progressListener != null)
			webBrowser.removeProgressListener(progressListener);
	}
	
	/**
	 * Capture phase; removeListener must be given the same element, event name and listener.
	 */
	public void addListener(Element element, String method,
			EventListener listener) {
		((JHTMLElement) element).addEventListener(method, listener, true);
	}

	public void removeListener(Element element, String method,
			EventListener listener) {
		((JHTMLElement) element).removeEventListener(method, listener, true);
	}
	
	/**
	 * Attaches to the current document and records the listener under the event name so each later
	 * document gets it too. Before the first load it returns without recording, so the listener is
	 * never attached. A listener added twice is recorded twice.
	 */
	public void addDocumentEventListener(String event, EventListener listener) throws RTEException {
		if (htmlDoc == null) {
			return ;
		}
		try {
			htmlDoc.addEventListener(event, listener, true);
			ArrayList listeners = (ArrayList)documentEventListeners.remove(event);
			if(listeners == null){
				listeners = new ArrayList();
			}
			listeners.add(listener);
			documentEventListeners.put(event, listeners);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
		}
	}
	
	/**
	 * Detaches from the current document and removes one recorded occurrence; an empty list stays
	 * under the name.
	 */
	public void removeDocumentEventListener(String event, EventListener listener) throws RTEException {
		if (htmlDoc == null) {
			return;
		}
		try {
			htmlDoc.removeEventListener(event, listener, true);
			ArrayList listeners = (ArrayList)documentEventListeners.remove(event);
			if(listeners == null){
				listeners = new ArrayList();
			}
			listeners.remove(listener);
			documentEventListeners.put(event, listeners);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
	}
	
	/**
	 * Detaches recorded listeners but keeps the record for the next document.
	 */
	private void removeAllDocEventListenerFromCurrentDoc() throws RTEException {
		String error = "removeAllDocEventListenerFromCurrentDoc";
		if (htmlDoc == null) {
			return;
		}
		try {
			for(String event : (Set<String>)documentEventListeners.keySet())
			{
				ArrayList listeners = (ArrayList)documentEventListeners.get(event);
				for(ListIterator iterator = listeners.listIterator(); iterator.hasNext();){
					EventListener listener = (EventListener)iterator.next();
					htmlDoc.removeEventListener(event, listener, true);						
				}				
			}			
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
	}
	
	/**
	 * Attaches every recorded listener to htmlDoc; setupListeners calls it at the end of each
	 * load.
	 */
	private void addAllDocEventListenerToCurrentDoc() throws RTEException {
		String error = "addAllDocEventListenerToCurrentDoc";
		if (htmlDoc == null) {
			return;
		}
		try {
			for(String event : (Set<String>)documentEventListeners.keySet())
			{
				ArrayList listeners = (ArrayList)documentEventListeners.get(event);
				for(ListIterator iterator = listeners.listIterator(); iterator.hasNext();){
					EventListener listener = (EventListener)iterator.next();
					htmlDoc.addEventListener(event, listener, true);						
				}				
			}			
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
	}
	
	/**
	 * Removes all document event listeners from the current document and
	 * forgets them.
	 */
	public void removeAllDocumentEventListener() throws RTEException {
		String error = "removeAllDocumentEventListener";
		if (htmlDoc == null) {
			return;
		}
		try {
			for(String event : (Set<String>)documentEventListeners.keySet())
			{
				ArrayList listeners = (ArrayList)documentEventListeners.get(event);
				for(ListIterator iterator = listeners.listIterator(); iterator.hasNext();){
					EventListener listener = (EventListener)iterator.next();
					htmlDoc.removeEventListener(event, listener, true);						
				}				
			}
			documentEventListeners.clear();
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
	}	



	/**
	 * Internal counterpart of addDocumentEventListener, recorded in systemDocumentEventListeners,
	 * which clearListeners empties on each reload.
	 */
	protected void addSystemDocumentEventListener(String event, EventListener listener) throws RTEException {
		if (htmlDoc == null) {
			return ;
		}
		try {
			htmlDoc.addEventListener(event, listener, true);
			ArrayList listeners = (ArrayList)systemDocumentEventListeners.remove(event);
			if(listeners == null){
				listeners = new ArrayList();
			}
			listeners.add(listener);
			systemDocumentEventListeners.put(event, listeners);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
		}
	}
	
	
	
	/**
	 * Detaches and forgets all internal listeners.
	 */
	private void removeAllSystemDocumentEventListener() throws RTEException {
		String error = "removeAllSystemDocumentEventListener";
		if (htmlDoc == null) {
			return;
		}
		try {
			for(String event : (Set<String>)systemDocumentEventListeners.keySet())
			{
				ArrayList listeners = (ArrayList)systemDocumentEventListeners.get(event);
				for(ListIterator iterator = listeners.listIterator(); iterator.hasNext();){
					EventListener listener = (EventListener)iterator.next();
					htmlDoc.removeEventListener(event, listener, true);						
				}				
			}
			systemDocumentEventListeners.clear();
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
	}
	
	/**
	 * The browser's value converted to a String; other variant types or conversion errors give
	 * null.
	 */
	public String queryCommandValue(String command) {
		return getCommandValue(getHtmlDocInstance().queryCommandValue(command));
	}
	
	public boolean queryCommandSupported(String command) {
		return getHtmlDocInstance().queryCommandSupported(command);
	}
	
	public boolean queryCommandState(String command) {
		return getHtmlDocInstance().queryCommandState(command);
	}
	
	public boolean queryCommandIndeterm(String command) {
		return getHtmlDocInstance().queryCommandIndeterm(command);
	}
	
	public boolean queryCommandEnabled(String command) {
		return getHtmlDocInstance().queryCommandEnabled(command);
	}
	
	/**
	 * Converts the browser's variant result to text; any type not listed, and any exception, gives
	 * null.
	 */
	private String getCommandValue(Variant2 value) {
		try {
			switch (value.getType()) {
				case 2: { // VT_I2
					return String.valueOf(value.getShort());
				}
				case 3: { // VT_I4
					return String.valueOf(value.getInt());
				}
				case 4: { // VT_R4
					return String.valueOf(value.getFloat());

				}
				case 8: { // VT_BSTR
					return value.getString();
				}
				case 11: { // VT_BOOL
					return value.getBoolean() ? "true" : "false";
				}
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Only seven-character "#rrggbb" strings apply: "#FF8000" parses to 0xFF8000 and becomes
	 * RGB(255, 128, 0). Other lengths are ignored and parse errors swallowed. The editor is marked
	 * dirty even though only the palette changes.
	 */
	public void setToolBarBackColor(String toolbarbkcolor) {
		try {
			if (_toolPalette != null) {
				if (toolbarbkcolor.length() == 7) {
					int color = Integer.parseInt(toolbarbkcolor.substring(1, 7), 16);
					RGB rgb = new RGB((color & 0x00ff0000) >> 16,(color & 0x0000ff00) >> 8,color & 0x000000ff);
					Color bkc = new Color(Display.getCurrent(),rgb);
					_toolPalette.setBarBackGround(bkc);
					((Composite)_toolPalette).setBackground(bkc);
					dirty = true;
				}
			}
		}catch(Exception e){
		}
	}
	
	public boolean isBackgroundSpellcheckingEnabled(){
		return enableBackgroundSpellchecking;
	}
	
	public void addNavigationListener(NavigationEventListener listener) {
		navigationListeners.add(listener);
	}
	
	public void removeNavigationListener(NavigationEventListener listener) {
		navigationListeners.remove(listener);
	}
	
	/**
	 * Every listener sees the same event, so the doit left by the last one decides; an exception
	 * from a listener is not caught here.
	 */
	private void fireNavigationEvent(NavigationEvent event) {
		for (int i = 0; i < navigationListeners.size(); ++i) {
			NavigationEventListener listener = (NavigationEventListener) navigationListeners.get(i);
			listener.navigate(event);
		}
	}
	
	/**
	 * Ignored when there is no palette.
	 */
	public void lockToolBar(boolean bl)
	{
		if(_toolPalette != null)
		{
			_toolPalette.setLocked(bl);
		}
	}
	
	public boolean isToolBarLocked(){
		if(_toolPalette != null)
		{
			return _toolPalette.getLocked();
		}
		return false;
	}

	/**
	 * Initializes listeners to the underlying DOM document and to the browser.
	 */
	protected void initializeListeners() {
		// Runs on every completed load: old listeners are cleared from the previous document
		// before htmlDoc and htmlWin are replaced, then the new document gets its listeners and,
		// when editable, design mode.
		try {
			clearListeners();
			htmlDoc = (JHTMLDocument) webBrowser.getDocument();
			htmlWin = webBrowser.getHTMLWindow();
			setupListeners();
			if (!isReadOnly) {
				htmlDoc.setDesignMode("On");
			}
			// Applies contentEditable and the palette state to the new body.
			setReadOnly(isReadOnly);
			isLoadCompleted = true;
			isLoading = false;
		}
		catch (RTEException e) {
			RTEExceptionHelper.handleRTEException(Level.WARNING, RTENLS.Err_Msg01, e);
		}
		catch (Exception e) {
			RTEExceptionHelper.handleRTEException(Level.WARNING, RTENLS.Err_Msg01, e);
		}
		finally {
			// Set in finally so setUrl's wait loop ends even when setup failed.
			isLoadCompleted = true;
			isLoading = false;
		}
	}

	/**
	 * When the editor is disposed, detaches document listeners, every completed-listener wrapper
	 * and the accelerator hook from the browser.
	 */
	public void widgetDisposed(DisposeEvent event) {

		if (webBrowser != null) {
			clearListeners();
			for (Map.Entry iterator : (Set<Map.Entry>)this.completedListener.entrySet())
					webBrowser.removeProgressListener((ProgressListener)iterator.getValue());
			completedListener.clear();
			webBrowser.setTranslateAcceleratorListener(null);
		}
	}

	public DOMBrowser getWebBrowser() {
		return webBrowser;
	}

}
