/*
 * Provides a rich text editor as an SWT composite that hosts an EdgeBrowser, with an optional tool
 * palette above it that drives the editor through setEditAPI. Every completed page load runs
 * initializeListeners, which takes the browser's new document into htmlDoc, moves the DOM
 * listeners onto it, injects the page scripts and turns on design mode unless the editor is
 * read-only. Most editing, table and spell-checking methods then work on htmlDoc and its selection
 * ranges, so they need a loaded page. Page scripts call back through the javaRightClick and
 * rteCallJava browser functions, whose work is queued onto the UI thread to show context menus,
 * paste, handle Tab and drive cursor-info events and background spell checking. A location
 * listener lets the editor's own loads through by consuming one-shot flags set by setUrl and
 * setSourceContent, refuses other about:, javascript:, edge: and data: loads, and in read-only
 * mode hands outside URLs to navigation listeners.
 */
package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RTEException;
import com.ibm.rcp.rte.internal.spellchecker.EDGERTESpellChecker;
import com.ibm.rcp.swt.swidgets.SToolItem;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.EdgeBrowser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.browser.ie.dom.JAttr;
import org.eclipse.swt.browser.ie.dom.JNode;
import org.eclipse.swt.browser.ie.dom.css.JCSSStyleSheet;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.OLE;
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
 * Implementation class of RichTextEditor interface. It is implemented based on
 * SWT EdgeBrowser.
 */
public class EdgeRichTextEditor extends Composite implements com.ibm.rcp.rte.RichTextEditor, DisposeListener {

    public static final int IDM_ATOMICSELECTION = 2399;

    public static final int MSOCMDEXECOPT_DODEFAULT = 0x00000000;

    public static final int IDM_PRINTPREVIEW = 2003;
    public static final int IDM_SHOWPAGESETUP = 2004;
    /**
     * Clipboard type name that containNotesTable looks for; it is matched as a suffix of the
     * offered type names.
     */
    private static final String NOTESTYPE = "Notes Editor Internal";
    /**
     * The RTF cell control word, a backslash followed by cell; CONVERTEDCELL is the same word with
     * its backslash doubled, and an occurrence preceded by that extra backslash does not count as
     * a Notes cell.
     */
    private static final String NOTESCELL = "\\cell";
    private static final String CONVERTEDCELL = "\\\\cell";

    /**
     * Null when the toolbar style asks for no palette; otherwise a ToolPaletteEX or
     * ToolPaletteCommon chosen in createControls, so every use checks for null first.
     */
    protected ToolPalette _toolPalette;
    protected EdgeBrowser webBrowser;
    /**
     * Document of the currently loaded page; null until the first completed load runs
     * initializeListeners, and replaced on each later load. Most DOM-based methods dereference it
     * directly.
     */
    protected JHTMLDocument htmlDoc;
    private JHTMLElement docElem;

    private JHTMLWindow htmlWin;

    /**
     * Platform locale with hyphens instead of underscores; used by both spell checkers and
     * replaceable through setSpellCheckerLocale.
     */
    protected String localeCode;
    /**
     * Locale given to the background checker when checking was last enabled; it is handed back to
     * the checker when checking is turned off.
     */
    private String oldLocaleCode;
    /**
     * Read from the lowest bit of richTextEditorStyle in the constructor; setReadOnly changes it
     * later.
     */
    protected boolean isReadOnly = false;
    /**
     * Map handed out by getMetadata and replaced by setMetadata.
     */
    private HashMap metadata;
    /**
     * Set by the editing methods and by the key, cut and paste handlers; no method in this class
     * sets it back to false.
     */
    protected boolean dirty = false;

    /**
     * Set by setUrl so the location listener accepts that load; the load listener clears it again
     * on each completed load.
     */
    protected boolean isUrlSetting = false;
    /**
     * True from an accepted editor load until its location change completes; while true, read-only
     * navigations are not offered to the navigation listeners.
     */
    protected boolean isLoading = false;
    /**
     * Polled by setUrl while it waits for its load; set by the load listener and by
     * initializeListeners.
     */
    protected boolean isLoadCompleted = false;
    /**
     * Listener lists for the RTE drag, drop, cut and paste events; each fire method walks its list
     * by index.
     */
    protected ArrayList dragStartListeners = new ArrayList();
    protected ArrayList dragOverListeners = new ArrayList();
    protected ArrayList dropListeners = new ArrayList();
    protected ArrayList cutListeners = new ArrayList();
    protected ArrayList pasteListeners = new ArrayList();
    /**
     * Maps each DOM event type to an ArrayList of user listeners, kept so they can be attached
     * again to every newly loaded document.
     */
    protected HashMap documentEventListeners = new HashMap();
    /**
     * Same structure for the internal listeners added by setupListeners; it is emptied and rebuilt
     * for each new document.
     */
    protected HashMap systemDocumentEventListeners = new HashMap();
    /**
     * SWT key listeners registered through the overridden addKeyListener and fed from the
     * browser's key events.
     */
    protected Vector keylisteners = new Vector();

    /**
     * Receive type 9 events carrying the text attributes at the caret.
     */
    private ArrayList cursorInfoChangedListeners = new ArrayList();
    // Will not work in multi thread call scenario, no need to handle now but
    // need to pay attention to this.
    protected ArrayList navigationListeners = new ArrayList();
    /**
     * Reused map filled by getTextAttributes and cleared after every cursor-info dispatch.
     */
    protected HashMap textAttribute = new HashMap();
    /**
     * Maps each completed listener to the ProgressListener wrapping it, so removeCompletedListener
     * and widgetDisposed can find the wrapper.
     */
    protected HashMap completedListener = new HashMap();
    /**
     * Created on first use by initRTESpellChecker and kept afterwards.
     */
    private EDGERTESpellChecker rteSpellChecker;
    /**
     * Replaced from TextAnalyzerFactory on each change of the background setting; disabling
     * disposes it and sets it to null.
     */
    private SpellChecker backgroundSpellChecker;
    private boolean enableBackgroundSpellchecking;
    /**
     * Modes understood by invokeBackgroundSpellchecking.
     */
    private static final int BACKGROUNDSPELLCHECKING_UPDATE = 1;
    private static final int BACKGROUNDSPELLCHECKING_CLEAN = 2;
    private static final int BACKGROUNDSPELLCHECKING_CLEAN_ALL = 3;
    private static final int BACKGROUNDSPELLCHECKING_CORRECT = 4;
    private static final int BACKGROUNDSPELLCHECKING_CHECK = 5;
    /**
     * Words chosen with Ignore All; later checks step past them instead of marking them.
     */
    private ArrayList BackgroundSpellchecking_Ignore_Words = new ArrayList();
    /**
     * Misspelling-to-correction pairs chosen through Auto Correct; later checks replace matching
     * words automatically.
     */
    private Map BackgroundSpellchecking_Auto_Correct = new HashMap();
    /**
     * Red bottom border for spans of class misspelling, the class markedMispelledWord gives to the
     * spans it creates.
     */
    private static final String MISSPELLING_STYLE_RULE = "SPAN.misspelling {border-bottom-style: solid;border-bottom-width: thin;border-bottom-color: red }";
    /**
     * Disabled menu entry shown when a marked word carries no suggestions.
     */
    private final String MISSPELLING_NO_SUGGESTIONS = RTENLS.rteBgSpellChecker_NoSuggestions;

    /**
     * Context-menu listener for marked words while background checking is on; null otherwise.
     */
    protected DefaultRTEEventListener misspellContextMenuListener = null;
    /**
     * Cap on the suggestions stored for each marked word.
     */
    public static final int MAX_SUGGESTION_NUM = 5;

    /**
     * Builds the palette and browser before initEvent registers listeners on webBrowser, so the
     * browser exists when they are added. Only the lowest bit of richTextEditorStyle is read: a
     * style of 1 or 3 makes the editor read-only, 2 leaves it editable.
     */
    public EdgeRichTextEditor(Composite parent, int style,
            int toolBarStyle, int richTextEditorStyle) throws RTEException {
        super(parent, style);
        cachedSourceHtml = "";

        isReadOnly = (richTextEditorStyle & 1) == 1;
        createControls(style, toolBarStyle);
        initEvent();
        RTEExceptionHelper.setStatus((short) 2);
        // The platform locale is rewritten with hyphens, so en_US becomes en-US, the form both
        // spell checkers receive.
        localeCode = Platform.getNL();
        localeCode = localeCode.replace('_', '-');
        // widgetDisposed then detaches the DOM listeners and the completed-listener wrappers when
        // the editor goes away.
        this.addDisposeListener(this);

    }

    /**
     * Prepares a browser for right clicks: it gets an empty SWT menu, a javaRightClick function
     * the page can call, and a contextmenu hook that cancels the page menu and forwards the
     * click's client coordinates. It runs on the main browser once, after its first completed
     * load, and on each pop-up browser a read-only editor creates.
     */
    private void attachContextMenuSupport(EdgeBrowser browser) {

        browser.setMenu(new Menu(browser));

        new BrowserFunction(browser, "javaRightClick") {
            public Object function(Object[] args) {

                // The page passes clientX and clientY; casting through Number accepts whichever
                // numeric type the bridge delivers.
                int x = ((Number) args[0]).intValue();
                int y = ((Number) args[1]).intValue();

                fireSwtMenuEvent(x, y);
                return null;
            }
        };

        // the completed listener of createControls adds the same hook: a document gets one
        browser.execute(
                "if (!window.__rteContextMenu) {" +
                "window.__rteContextMenu = true;" +
                "document.addEventListener('contextmenu', function(e) {" +
                        "    e.preventDefault();" +
                        "    if (window.javaRightClick) {" +
                        "        window.javaRightClick(e.clientX, e.clientY);" +
                        "    }" +
                        "});}");

        browser.addListener(SWT.MenuDetect, event -> {
        });
    }

    /**
     * Used for initializing event.
     */
    protected void initEvent() {
        // Registers the load, pop-up and navigation listeners that keep htmlDoc and the loading
        // flags in step with the browser, then a completed listener that prepares each new
        // document. Failures are reported through RTEExceptionHelper instead of being thrown.
        try {

            // On every completed load the document and DOM listeners are rebound through
            // initializeListeners; isUrlSetting is cleared here too, so a flag left over from
            // setUrl cannot let a later navigation through.
            webBrowser.addProgressListener(new ProgressListener() {
                public void changed(ProgressEvent event) {

                }

                public void completed(ProgressEvent event) {
                    isLoadCompleted = true;
                    isUrlSetting = false;
                    initializeListeners();
                    edgeInitialized = true;

                    // HTML queued by setSourceContent before the first load finished is set once
                    // more; returning here leaves the context-menu step to the completed load that
                    // this setText causes.
                    if (pendingMailHtml != null) {
                        // Marks the coming navigation as the editor's own so the location listener
                        // lets it through.
                        isInternalNavigation = true;
                        webBrowser.setText(pendingMailHtml);

                        // Cleared so the next completed load does not set the same HTML again.
                        pendingMailHtml = null;
                        return;
                    }

                    // The flag keeps the context-menu setup to a single run per editor; asyncExec
                    // defers it until this listener has returned, and the disposal check runs at
                    // that later time.
                    if (!contextMenuInitialized) {
                        contextMenuInitialized = true;
                        webBrowser.getDisplay().asyncExec(() -> {
                            if (!webBrowser.isDisposed()) {
                                attachContextMenuSupport(webBrowser);
                            }
                        });
                    }
                }
            });

            // Only a read-only editor supplies a browser for window-open requests. That pop-up
            // browser reports its first navigation to the navigation listeners as a type 2 event,
            // applies their doit decision to it, and then removes its listener and disposes
            // itself.
            webBrowser.addOpenWindowListener(new OpenWindowListener() {
                public void open(WindowEvent event) {

                    if (isReadOnly) {
                        EdgeBrowser browser = new EdgeBrowser(webBrowser, 262144);
                        event.browser = browser;

                        attachContextMenuSupport(browser);
                        browser.setSkipAccelerator(true);
                        browser.addLocationListener(new LocationListener() {

                            public void changing(LocationEvent event) {
                                if (isReadOnly) {
                                    NavigationEvent navEvent = null;
                                    String url = event.location;
                                    navEvent = new NavigationEvent();
                                    navEvent.type = 2;
                                    navEvent.url = url;
                                    fireNavigationEvent(navEvent);

                                    // A navigation listener may set doit to false on the shared
                                    // event to cancel the load.
                                    event.doit = navEvent.doit;
                                    EdgeBrowser eb = (EdgeBrowser) event.widget;
                                    eb.removeLocationListener(this);
                                    eb.dispose();
                                }
                            }

                            public void changed(LocationEvent event) {

                            }
                        });
                    }
                }
            });

            // Decides for each navigation of the main browser whether it proceeds, checking in
            // order: the one-shot internal flag, the one-shot URL flag, the refused schemes, then
            // outside URLs in read-only mode.
            webBrowser.addLocationListener(new LocationListener() {

                public void changing(LocationEvent event) {
                    String location = event.location;

                    // Set just before setText or setUrl; consuming it here lets exactly one
                    // navigation through and marks that load as in progress.
                    if (isInternalNavigation) {
                        isInternalNavigation = false;
                        isLoading = true;
                        return;
                    }

                    // 记录载入状态
                    if (isUrlSetting) {
                        // setUrl sets both this flag and isInternalNavigation, so the branch above
                        // normally takes that load and this flag is cleared later by the load
                        // listener.
                        isUrlSetting = false;
                        isLoading = true;
                        return;
                    }

                    // Other loads of about:, javascript:, edge: and data: pages are refused; the
                    // editor's own loads (setText shows as about:blank here) passed above.
                    if (location == null
                            || location.startsWith("about:")
                            || location.startsWith("javascript:")
                            || location.startsWith("edge:")
                            || location.startsWith("data:")
                            || location.equalsIgnoreCase("http:///")) {
                        event.doit = false;
                        return;
                    }

                    // 处理ReadOnly模式下的外部 URL 等导航事件
                    if (isReadOnly && !isLoading) {
                        NavigationEvent navEvent = new NavigationEvent();
                        navEvent.type = 1;
                        navEvent.url = location;
                        fireNavigationEvent(navEvent);

                        event.doit = navEvent.doit;
                    }
                }

                public void changed(LocationEvent event) {
                    // Ends the in-progress state, so later read-only navigations go to the
                    // navigation listeners again.
                    isLoading = false;
                }

            });
        } catch (NullPointerException npe) {
            String message = RTENLS.Err_Msg21;
            if (webBrowser == null) {
                message += RTENLS.Err_Msg22;
                RTEExceptionHelper.handleRTEFault(message, npe);
            } else if (htmlDoc == null) {
                message += RTENLS.Err_Msg23;
                RTEExceptionHelper.handleRTEFault(message, npe);
            } else if (htmlWin == null) {
                message += RTENLS.Err_Msg24;
                RTEExceptionHelper.handleRTEFault(message, npe);
            }
        } catch (ClassCastException cce) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg25, cce);
        } catch (Exception ex) {
            RTEExceptionHelper.handleRTEFault(ex);
        }

        try {
            // Runs on every completed load as a type 8 event: the browser's default drop handling
            // is disabled, a RIGHT_TO_LEFT editor style turns the new body right to left, and the
            // palette starts its update listener. It is registered after the load listener above
            // that refreshes htmlDoc.
            addCompletedListener(new RTEEventListener() {

                public void handleEvent(RTEEvent rteEvent) throws RTEException {
                    if (rteEvent.getType() == 8) {
                        disableDefaultDropHandler();

                        int editorStyle = EdgeRichTextEditor.this.getStyle();

                        if ((editorStyle & SWT.RIGHT_TO_LEFT) > 0) {
                            // setDirection(-1) sets the body's dir to rtl, marks the document
                            // dirty and fires a cursor-info event.
                            setDirection(-1);
                        }
                        if (_toolPalette != null) {
                            _toolPalette.startUpdateListener();
                        }

                    }

                }
            });
        } catch (Exception ex) {
            RTEExceptionHelper.handleRTEFault(RTENLS.rte_failed_create_rte, ex);
        }
    }

    /**
     * Turns page coordinates from the context-menu hook into an SWT MenuDetect event on the
     * browser's parent composite, so a menu attached there opens at the click. The work is queued
     * with asyncExec, and the disposal checks run at that later time.
     */
    private void fireSwtMenuEvent(int x, int y) {

        Display.getDefault().asyncExec(() -> {

            if (webBrowser == null || webBrowser.isDisposed())
                return;

            // Edge(webBrowser) 相对坐标 -> Display 绝对坐标
            Point local = new Point(x, y);
            // toDisplay adds the browser's screen origin: a click at (10, 20) in a browser whose
            // client area starts at (300, 150) on screen gives (310, 170).
            Point abs = webBrowser.toDisplay(local);

            // 菜单事件发送到父容器
            Composite host = webBrowser.getParent();
            if (host == null || host.isDisposed())
                return;

            Event e = new Event();
            e.x = abs.x;
            e.y = abs.y;
            e.display = Display.getDefault();
            // The event names the host composite as its widget because the notified listeners are
            // the host's.
            e.widget = host;

            host.notifyListeners(SWT.MenuDetect, e);
        });
    }

    /**
     * Used for creating gui stuff.
     * 
     * @param style
     *                the virtual style of this widget
     * @param toolBarStyle
     *                the style of the inner toolbar
     */
    private void createControls(int style, int toolBarStyle) {
        // Lays out a one-column grid holding the optional palette above the browser, then creates
        // the browser with its key forwarding, context-menu hook and the rteCallJava entry point
        // used by the injected scripts.
        boolean swtex = false;
        // The presence of the com.ibm.rcp.swtex bundle selects the ToolPaletteEX palette and a
        // zero vertical gap; otherwise ToolPaletteCommon is used.
        if (Platform.getBundle("com.ibm.rcp.swtex") != null) {
            swtex = true;
        }

        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.numColumns = 1;
        layout.marginLeft = 0;

        // Both branches set the same layout; only the swtex case first removes the vertical
        // spacing between palette and browser.
        if (swtex) {
            layout.verticalSpacing = 0;
            setLayout(layout);
        } else {
            setLayout(layout);

            setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        }
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        // Any of the low 13 toolbar-style bits asks for a palette; a style of 0x2000 alone gives
        // none, and _toolPalette stays null.
        if ((toolBarStyle & 0x1fff) != 0) {
            if (swtex) {
                _toolPalette = new ToolPaletteEX(this, SWT.NONE, toolBarStyle);
            } else {
                _toolPalette = new ToolPaletteCommon(this, SWT.NONE, toolBarStyle);
            }

            GridData gdata = new GridData(GridData.VERTICAL_ALIGN_FILL
                    | GridData.FILL_HORIZONTAL);

            ((Composite) _toolPalette).setLayoutData(gdata);
            // The palette receives this editor so its buttons can call the editing methods.
            _toolPalette.setEditAPI(this);
        }

        try {
            webBrowser = new EdgeBrowser(this, style);
            // The browser's SWT key events feed the listeners kept in keylisteners; the page's own
            // key reports reach handleCallJava instead.
            webBrowser.addListener(SWT.KeyDown, event -> dispatchToRTEKeyListeners(event, true));
            webBrowser.addListener(SWT.KeyUp, event -> dispatchToRTEKeyListeners(event, false));
            webBrowser.setSkipAccelerator(true);
            // After each completed load in an Edge-type browser the hook is injected into the new
            // page, whose fresh window starts without the guard flag.
            webBrowser.addProgressListener(new ProgressAdapter() {
                @Override
                public void completed(ProgressEvent event) {
                    if ("edge".equals(webBrowser.getBrowserType())) {
                        // attachContextMenuSupport adds the same hook: a document gets one
                        webBrowser.execute(
                                "if (!window.__rteContextMenu) {" +
                                "window.__rteContextMenu = true;" +
                                "document.addEventListener('contextmenu', function(e) {" +
                                        "    e.preventDefault();" +
                                        "    if (typeof javaRightClick === 'function') {" +
                                        "        javaRightClick(e.clientX, e.clientY);" +
                                        "    }" +
                                        "});}");
                    }
                }
            });
            webBrowser.addListener(SWT.MenuDetect, new Listener() {
                @Override
                public void handleEvent(Event event) {
                }
            });

            // Exposes window.javaRightClick to page scripts; SWT makes a BrowserFunction available
            // to pages loaded later, so it is created once here.
            new BrowserFunction(webBrowser, "javaRightClick") {
                public Object function(Object[] args) {
                    int x = ((Number) args[0]).intValue();
                    int y = ((Number) args[1]).intValue();
                    fireSwtMenuEvent(x, y);
                    return null;
                }
            };

            // The page scripts report keys through rteCallJava(type, args): the engine's own
            // BrowserFunction glue is window.callJava. WebKit cannot answer evaluate while the
            // page waits in this call, so the handling runs after it returns.
            new BrowserFunction(webBrowser, "rteCallJava") {
                // args[0] carries the message type and args[1] its details array, which arrives as
                // Object[].
                public Object function(Object[] args) {
                    getDisplay().asyncExec(() -> {
                        // The browser may have been disposed by the time the queued work runs.
                        if (!webBrowser.isDisposed()) {
                            handleCallJava((String) args[0], (Object[]) args[1]);
                        }
                    });
                    return null;
                }
            };

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg06, e);
        }
        // The browser takes all the space the palette leaves.
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalIndent = 0;
        webBrowser.setLayoutData(data);
    }

    // 当 EdgeBrowser 的 KeyDown/KeyUp 事件触发时，按原始 SWT KeyListener 逻辑回调
    private void dispatchToRTEKeyListeners(org.eclipse.swt.widgets.Event event, boolean press) {
        // Each listener gets a fresh Event and KeyEvent carrying the key code, character and
        // modifiers, with the browser as widget, so a change one listener makes to its event does
        // not reach the next.
        for (int i = 0; i < keylisteners.size(); i++) {
            KeyListener listener = (KeyListener) keylisteners.elementAt(i);
            org.eclipse.swt.widgets.Event temp = new org.eclipse.swt.widgets.Event();
            temp.keyCode = event.keyCode;
            temp.character = event.character;
            temp.stateMask = event.stateMask;
            temp.widget = webBrowser;
            temp.display = webBrowser.getDisplay();
            KeyEvent keyEvent = new KeyEvent(temp);
            if (press) {
                listener.keyPressed(keyEvent);
            } else {
                listener.keyReleased(keyEvent);
            }
        }
    }

    private volatile boolean exitLoopTimer = false;

    /**
     * Held between calls so the listener added for one document can be removed when the next
     * document is set up.
     */
    private KeyListener dirtyKeyListener;

    /**
     * The menu built for the latest right click on a misspelled word; it is disposed when the next
     * such menu is built.
     */
    private Menu misspellingMenu;

    /**
     * This spins the UI event loop on the calling thread until a helper thread flips exitLoopTimer
     * after the given delay and wakes the display, or until the shell is disposed. The flag is
     * volatile because it is written by that other thread and read by this loop.
     */
    protected void runLoopTimer(final Shell shell, final int milliSeconds) {
        // Cleared before the timer thread starts, so a true left over from an earlier call cannot
        // end this loop at once.
        exitLoopTimer = false;
        final Display display = Display.getCurrent();
        new Thread() {
            public void run() {
                try {
                    // An interrupted sleep still sets the flag below, so the loop then ends early
                    // rather than never.
                    Thread.sleep(milliSeconds);
                } catch (Exception e) {
                }
                exitLoopTimer = true;
                // wake makes a display.sleep below return, so the loop sees the flag without
                // waiting for another event.
                display.wake();
            }
        }.start();
        while (!exitLoopTimer && !shell.isDisposed()) {
            try {
                if (!display.readAndDispatch())
                    display.sleep();
            } catch (Exception e) {
                // Errors thrown while dispatching events are logged at FINEST and the loop keeps
                // running.
                RTEExceptionHelper.handleRTEException(Level.FINEST,
                        "", e); //$NON-NLS-1$
            } catch (Throwable e) {
                RTEExceptionHelper.handleRTEException(Level.FINEST,
                        "", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * If the cursor info changed, it will fire a event to the listeners
     * registered.
     * 
     * @param listener
     *                a RTEEventListener
     */
    public void addCursorInfoChangedListener(RTEEventListener listener) {
        // In an editable editor every registered listener, not only the new one, gets a
        // cursor-info event right away.
        this.cursorInfoChangedListeners.add(listener);
        if (!isReadOnly) {
            fireCursorInfoChangedEvent();
        }
    }

    /**
     * Remove a event when cursor info has been changed.
     * 
     * @param listener
     *                a RTEEventListener
     */
    public void removeCursorInfoChangedListener(RTEEventListener listener) {
        cursorInfoChangedListeners.remove(listener);
    }

    private void fireCursorInfoChangedEvent() {
        // Nothing is fired while the body's text, as gathered by getAllTextString, is empty or
        // whitespace.
        if (getAllTextString().trim().equals("")) {
            return;
        }
        // The map is the shared textAttribute field, not a copy.
        HashMap textAttributes = getTextAttributes();

        if (textAttributes != null) {
            for (int i = 0; i < cursorInfoChangedListeners.size(); i++) {
                try {
                    // Each listener gets its own type 9 event, but all of them point at the same
                    // attribute map.
                    RTEEvent event = new RTEEvent();
                    event.setTextAttributes(textAttributes);
                    event.setType(9);
                    RTEEventListener listener = (RTEEventListener) cursorInfoChangedListeners
                            .get(i);
                    listener.handleEvent(event);
                } catch (Exception e) {
                    RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg08, e);
                }
            }
            // Clearing after dispatch empties the map every listener received, so a listener that
            // keeps the map sees it empty later.
            textAttributes.clear();
        }
    }

    /**
     * Get the current text attributes that you are using.
     * 
     * @return HashMap that contains all the attributes
     * 
     */
    private HashMap getTextAttributes() {
        // Fills and returns the shared textAttribute map; in read-only mode only the two direction
        // entries are written.
        int direction = getDirection();
        // The "ltr" and "rtl" entries are derived from getDirection, where 1 means left to right,
        // so exactly one of them is "TRUE". Unless read-only, the other commands are read from the
        // document: the font and colour commands give their values, the rest "TRUE" or "FALSE".
        for (int i = 0; i < RTEEvent.TEXT_ATTRIBUTE_COMMANDS.length; i++) {
            if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "ltr") {
                textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], direction == 1 ? "TRUE"
                        : "FALSE");
            } else if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "rtl") {
                textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], direction == 1 ? "FALSE"
                        : "TRUE");
            } else if (!isReadOnly) {
                String cmd = RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i];
                // A command such as fontname or forecolor stores queryCommandValue's string, which
                // is null for an unconverted value type, while one such as bold stores TRUE or
                // FALSE.
                textAttribute.put(cmd, cmd.startsWith("font") || cmd.endsWith("color")
                        ? queryCommandValue(cmd) : queryCommandState(cmd) ? "TRUE" : "FALSE");
            }
        }
        return textAttribute;
    }

    private boolean containNotesTable(Clipboard clipboard) {
        // Returns true only when the clipboard offers a type whose name ends with NOTESTYPE and
        // its RTF text holds a cell control word that is not escaped.
        String[] types = clipboard.getAvailableTypeNames();
        boolean isNotesType = false;
        for (int i = 0; i < types.length; i++) {
            // GTK puts its clipboard's name before the type name
            if (types[i].endsWith(NOTESTYPE)) {
                isNotesType = true;
                break;
            }
        }
        if (!isNotesType) {
            return false;
        }
        Object oRTF = clipboard.getContents(RTFTransfer.getInstance());
        // No RTF form on the clipboard means no Notes table.
        if (oRTF == null) {
            return false;
        }

        String rtfHTML = (String) oRTF;
        boolean isNotesTable = false;
        // Trace: for the text a\cell the match is at index 1 and is preceded by a, so it counts;
        // for a\\cell with two backslashes the match is at index 2, the text from index 1 starts
        // with CONVERTEDCELL, and the search moves on. A match at index 0 has no preceding
        // character and is skipped.
        int idx = rtfHTML.indexOf(NOTESCELL);
        while (idx != -1) {
            if (idx > 0) {
                String notesCell = rtfHTML.substring(idx - 1);
                if (!notesCell.startsWith(CONVERTEDCELL)) {
                    isNotesTable = true;
                    break;
                }
            }
            idx = rtfHTML.indexOf(NOTESCELL, idx + 1);
        }
        return isNotesTable;
    }

    private void clearListeners() {
        // Detaches the internal and user DOM listeners from the document still held in htmlDoc
        // before it is replaced; the user listeners stay cached for the next document. Errors are
        // ignored so the reload continues.
        try {
            removeAllSystemDocumentEventListener();
            removeAllDocEventListenerFromCurrentDoc();
        } catch (Exception e) {
        }
    }

    protected void setupListeners() throws RTEException {
        // Wires a freshly loaded document: the browser key listener that marks edits, internal DOM
        // listeners for drag, drop, mouse, cut and paste, the injected key and HTML scripts, and
        // finally the cached user document listeners.
        try {
            // One key listener marks the document dirty, whatever document is loaded.
            if (dirtyKeyListener != null) {
                webBrowser.removeKeyListener(dirtyKeyListener);
            }
            webBrowser.addKeyListener(dirtyKeyListener = new KeyListener() {
                public void keyReleased(KeyEvent event) {
                    // Unless read-only, Backspace and key code 46 mark the document dirty on
                    // release, and every key press but the caret keys also marks it dirty.
                    if (!isReadOnly && (event.keyCode == SWT.BS || event.keyCode == 46)) {
                        dirty = true;
                    }
                    event.doit = true;
                }

                // A modifier pressed alone, such as Shift, has a key code outside the caret range,
                // so it marks the document dirty too.
                public void keyPressed(KeyEvent event) {
                    event.doit = true;
                    if (!isReadOnly && (event.keyCode < SWT.ARROW_UP || event.keyCode > SWT.END)) {
                        dirty = true;
                    }
                }
            });

            // Each internal listener is also recorded in systemDocumentEventListeners so
            // clearListeners can remove it from this document later.
            addSystemDocumentEventListener("dragstart", event -> fireDragStart());
            addSystemDocumentEventListener("mouseup", event -> {
                // A mouse release in the document sends cursor listeners a fresh event, in
                // editable mode only.
                if (!isReadOnly && cursorInfoChangedListeners.size() > 0) {
                    fireCursorInfoChangedEvent();
                }
            });
            addSystemDocumentEventListener("dragover", event -> fireDragOver());
            addSystemDocumentEventListener("drop", event -> fireDrop());
            addSystemDocumentEventListener("cut", event -> {
                // A cut in the page marks the document dirty before the cut listeners run.
                dirty = true;
                fireCut();
            });
            // Unless a paste listener vetoed the paste, a Notes table is inserted as its plain text
            // instead of the native paste.
            addSystemDocumentEventListener("paste", event -> {
                dirty = true;
                // firePaste returns false, after cancelling the event itself, when a listener
                // vetoes; the && then skips the Notes check.
                if (firePaste(event) && HandleNotesTablePaste()) {
                    event.preventDefault();
                }
            });

            // Both scripts run in the new page: one forwards keys to Java and defines the HTML
            // getter, the other intercepts Ctrl+V and Tab.
            initEventTransfer();
            addTranslateAcceleratorListener();

            // User listeners registered earlier through addDocumentEventListener are attached to
            // this document again.
            addAllDocEventListenerToCurrentDoc();

        } catch (Exception e) {
            // Failures are logged at WARNING and not rethrown, so initializeListeners goes on to
            // enable editing.
            RTEExceptionHelper.handleRTEException(Level.WARNING, RTENLS.Err_Msg33, e);
        }
    }

    /**
     * Only changed through setEdgeBrowserFocused; volatile makes a value set on another thread
     * visible to readers.
     */
    private volatile boolean edgeBrowserFocused = false;

    /**
     * 同步 EdgeBrowser 的焦点状态
     * 
     * @param v
     *                EdgeBrowser 是否获得焦点
     */
    public void setEdgeBrowserFocused(boolean v) {
        edgeBrowserFocused = v;
    }

    /**
     * 判断 EdgeBrowser 是否已获焦点
     * 
     * @return Whether the edge focused.
     */
    public boolean isEdgeBrowserFocused() {
        return edgeBrowserFocused;
    }

    /**
     * Get HTML document element .
     * 
     * @return the HTML document.
     * @exception RTEException
     *                    RTEException if you encounter any errors
     */
    public HTMLDocument getHtmlDocument() throws RTEException {
        // Before the first completed load htmlDoc is null, which is reported through throwX
        // instead of returning null.
        if (htmlDoc == null) {
            RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg18);
        }
        return (HTMLDocument) this.htmlDoc;
    }

    protected JHTMLDocument getHtmlDocInstance() throws RTEException {
        // Same check as getHtmlDocument with its own message, returning the implementation type
        // the DOM helpers need.
        if (htmlDoc == null) {
            RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg17);
        }
        return this.htmlDoc;
    }

    /**
     * Run the command to edit document. You can refer to {@link RTEEvent} for
     * the commands list.
     * 
     * @param pCommandId
     *                command name
     * @param showUI
     *                showUI boolean
     * @param pValue
     *                entry value for some command
     * @return operation result
     * 
     */
    public boolean executeCommand(String pCommandId, boolean showUI, String pValue) {
        // Select-all and copy run as page scripts instead of through htmlDoc, and both return true
        // without checking the result or firing a cursor event. The names compare ignoring case,
        // so copy() with Copy takes the script path. Every other command goes through
        // getHtmlDocInstance, which fails before a page has loaded.
        if (pCommandId.compareToIgnoreCase("selectall") == 0) {
            return selectAll_menu();
        } else if ("copy".equalsIgnoreCase(pCommandId)) {

            webBrowser.execute("document.execCommand('copy');");

            return true;
        }

        // The boolean is the document's answer for the command.
        boolean blnRetVal = getHtmlDocInstance().execCommand(pCommandId, showUI, pValue);

        // In an editable editor the cursor listeners are told about formatting that may have
        // changed.
        if (isReadOnly == false) {
            if (cursorInfoChangedListeners != null && cursorInfoChangedListeners.size() > 0) {
                fireCursorInfoChangedEvent();
            }
        }
        return blnRetVal;
    }

    /**
     * execute the cmd to selectAll for the all editor.
     *
     */
    /*
     * 全选：注入脚本
     */

    public boolean selectAll_menu() {
        // Clears the selection, then selects the contents of the body with a DOM range, so the
        // whole document becomes the only selected range.
        webBrowser.execute(
                "window.getSelection().removeAllRanges();" +
                        "var range = document.createRange();" +
                        "range.selectNodeContents(document.body);" +
                        "window.getSelection().addRange(range);");

        return true;
    }

    /**
     * Sets the color of the text background.
     * 
     * @param colorName
     *                the color
     */
    public void setBackColor(String colorName) {
        // Like the other formatting wrappers, this marks the document dirty whatever
        // executeCommand returns, and nothing in it checks read-only mode.
        executeCommand("backcolor", false, colorName);
        dirty = true;
    }

    /**
     * Sets bold on the selected text or at the current insertion point.
     */
    public void bold() {
        executeCommand("bold", false, null);
        dirty = true;
    }

    /**
     * Copies the selected text or image to the clipboard.
     * 
     */
    public void copy() {
        // Goes to the copy script in executeCommand and leaves dirty unchanged.
        executeCommand("Copy", false, null);
    }

    /**
     * Creates a link from the selected text or image to a URL.
     * 
     */
    public void createLink() {
        // Passes showUI as true, unlike the other wrappers, and no URL value.
        executeCommand("createlink", true, null);
        dirty = true;
    }

    /**
     * Cuts the selected text or image to the clipboard.
     * 
     */
    public void cut() {
        // Does not set dirty itself; the cut listener from setupListeners does so when the page
        // reports a cut.
        executeCommand("Cut", false, null);
    }

    /**
     * delete the cmd at the selected content.
     *
     */
    public void delete() {
        executeCommand("delete", false, null);
        dirty = true;
    }

    /**
     * Sets the name of the font for the selected text or at the current
     * insertion point.
     * 
     * @param fontName
     *                the name of the font
     */
    public void setFontName(String fontName) {
        executeCommand("fontname", false, fontName);
        dirty = true;
    }

    /**
     * Sets the size of the font for the selected text or at the current
     * insertion point.
     * 
     * @param fontSize
     *                the size of the font.Can be 1 to 7, greater values are
     *                interpreted as 7
     */
    public void setFontSize(String fontSize) {
        executeCommand("fontsize", false, fontSize);
        dirty = true;
    }

    /**
     * Sets the color of the text either of the selected text or at the current
     * insertion point.
     * 
     * @param color
     *                the color
     */
    public void setForeColor(String color) {
        executeCommand("forecolor", false, color);
        dirty = true;
    }

    /**
     * Formats the paragraph the text or the current insertion point is in.
     * 
     * @param tag
     *                the html tag
     */
    public void formatBlock(String tag) {
        // Display names map to block tags ignoring case, so Heading 2 becomes <h2> and normal
        // becomes <p>; any other value, such as <pre>, is passed on unchanged.
        String _tag = tag;
        if (tag.equalsIgnoreCase("Normal")) {
            _tag = "<p>";
        } else if (tag.equalsIgnoreCase("Heading 1")) {
            _tag = "<h1>";
        } else if (tag.equalsIgnoreCase("Heading 2")) {
            _tag = "<h2>";
        } else if (tag.equalsIgnoreCase("Heading 3")) {
            _tag = "<h3>";
        } else if (tag.equalsIgnoreCase("Heading 4")) {
            _tag = "<h4>";
        } else if (tag.equalsIgnoreCase("Heading 5")) {
            _tag = "<h5>";
        } else if (tag.equalsIgnoreCase("Heading 6")) {
            _tag = "<h6>";
        }

        executeCommand("formatblock", false, _tag);
        dirty = true;
    }

    /**
     * Applies a heading to a block of text.
     * 
     * @param level
     *                the level of the heading.Can be 1 to 6
     */
    public void heading(String level) {
        executeCommand("heading", false, level);
        dirty = true;
    }

    /**
     * Increases the indentation at the current insertion point or for the
     * selected text.
     * 
     */
    public void indent() {
        executeCommand("indent", false, null);
        dirty = true;
    }

    /**
     * Inserts a horizontal rule at the current insertion point.
     * 
     */
    public void insertHorizontalRule() {
        executeCommand("inserthorizontalrule", false, null);
        dirty = true;
    }

    /**
     * Inserts a numbered list at the current insertion point or applies the
     * numbered list format to the selection.
     * 
     */
    public void insertOrderedList() {
        executeCommand("insertorderedlist", false, null);
        dirty = true;
    }

    /**
     * Inserts a bulleted list at the current insertion point or applies the
     * bulleted list format to the selection.
     * 
     */
    public void insertBulletList() {
        executeCommand("insertunorderedlist", false, null);
        dirty = true;
    }

    /**
     * 
     * Italic property Allows changing text properties to italic property.
     * Toggles the italic property of the selection.
     * 
     */
    public void italic() {
        executeCommand("italic", false, null);
        dirty = true;
    }

    /**
     * Applies alignment to text.
     * 
     * @param align
     *                the alignment: 0 center, 1 full, 2 left, 3 right.
     */
    public void setJustifyStyle(int align) {
        // Any value outside 0 to 3 runs no command but still marks the document dirty.
        switch (align) {
        case 0:
            executeCommand("justifycenter", false, null);
            break;
        case 1:
            executeCommand("justifyfull", false, null);
            break;
        case 2:
            executeCommand("justifyleft", false, null);
            break;
        case 3:
            executeCommand("justifyright", false, null);
            break;
        }
        dirty = true;
    }

    /**
     * Decreases the indentation at the current insertion point or for the
     * selected text.
     * 
     */
    public void outdent() {
        executeCommand("outdent", false, null);
        dirty = true;
    }

    /**
     * Pastes the contents of the Clipboard at the current insertion point.
     * 
     */
    public void paste() {
        // A Notes table on the clipboard is offered to the paste listeners and then inserted as
        // plain text; anything else goes straight to the document's Paste command, without a
        // cursor-info event. The clipboard is disposed on every path.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        boolean isNotesTable = containNotesTable(clipboard);

        if (isNotesTable) {
            RTEEvent event = new RTEEvent();
            event.setType(7);
            // The listeners share one type 7 event; the first one that clears doIt stops the loop
            // and the paste.
            for (int j = 0; j < pasteListeners.size(); j++) {
                try {
                    RTEEventListener listener = (RTEEventListener) pasteListeners
                            .get(j);
                    listener.handleEvent(event);
                    if (!event.doIt) {
                        clipboard.dispose();
                        return;
                    }
                } catch (Exception e) {
                    // An exception from one listener is reported and the remaining listeners still
                    // run.
                    RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg05, e);
                }
            }
            // TextTransfer gives the plain-text form of the table, which insertText puts in as
            // text, not markup.
            String html = (String) clipboard.getContents(TextTransfer
                    .getInstance());
            insertText(null, html);

        } else {

            // Paste formatted content
            htmlDoc.execCommand("Paste");
        }
        clipboard.dispose();

        // With background checking on, a space is inserted at the caret and then the whole body is
        // checked again.
        if (enableBackgroundSpellchecking) {
            insertText(null, " ");
            // recheck after paste
            invokeBackgroundSpellchecking(htmlDoc.getBody(),
                    BACKGROUNDSPELLCHECKING_CHECK, null);
        }

    }

    private boolean HandleNotesTablePaste() {
        // Used by the page's paste event: when the clipboard holds a Notes table its plain text is
        // inserted here, and true tells the caller to cancel the native paste.
        boolean blExec = false;
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        if (containNotesTable(clipboard)) {
            String html = (String) clipboard.getContents(TextTransfer
                    .getInstance());
            insertText(null, html);
            blExec = true;
        }
        clipboard.dispose();
        return blExec;
    }

    /**
     * Print the content of HTML web page.
     * 
     */
    public void print() {
        // printPreview and pageSetup below make this same call.
        webBrowser.print();
    }

    /**
     * Preview the print layout of HTML web page.
     * 
     */
    public void printPreview() {
        webBrowser.print();
    }

    /**
     * Set page format info, for example, the header and footer.
     * 
     */
    public void pageSetup() {
        webBrowser.print();
    }

    /**
     * Redo undone the command.
     * 
     */
    public void redo() {
        executeCommand("Redo", false, null);
    }

    /**
     * refresh the current web browser page.
     *
     */
    public void refresh() {
        // Reloading fires a completed load, which rebinds htmlDoc and the listeners through
        // initializeListeners.
        webBrowser.refresh();
    }

    /**
     * Removes formatting from the selected text.
     * 
     */
    public void removeFormat() {
        executeCommand("removeformat", false, null);
        dirty = true;
    }

    /**
     * selectAll the all text content.
     * 
     */
    public void selectAll() {
        // executeCommand routes this name to selectAll_menu.
        executeCommand("selectall", false, null);
    }

    /**
     * Applies or removes a strikethrough from the selected text or a word.
     * 
     */
    public void strikeThrough() {
        executeCommand("strikethrough", false, null);
        dirty = true;
    }

    /**
     * Applies or removes a underline from the selected text or at the current
     * insertion point.
     * 
     */
    public void underline() {
        executeCommand("underline", false, null);
        dirty = true;
    }

    /**
     * Undo the previous command.
     * 
     */
    public void undo() {
        executeCommand("Undo", false, null);
    }

    /**
     * Removes a link from the selected text.
     * 
     */
    public void unlink() {
        executeCommand("unlink", false, null);
        dirty = true;
    }

    /**
     * Cancel the currently selected text.
     * 
     */
    public void unselect() {
        executeCommand("Unselect", false, null);
    }

    /**
     * Exposes the insertion of the HTML \<table\> element.
     * 
     * @param selectedObject
     *                the parent element, or null to insert at the selection
     * @param rows
     *                the rows count
     * @param columns
     *                the columns count
     * @see com.ibm.rcp.rte.RichTextEditor#insertTable(HTMLElement, int, int)
     */
    public void insertTable(HTMLElement selectedObject, int rows, int columns) {
        // With a parent element the new table is appended as its last child; with null it goes in
        // at the selection through the private overload.
        if (selectedObject == null) {
            insertTable(rows, columns);
        } else {
            HTMLTableElement table = (HTMLTableElement) getHtmlDocInstance()
                    .createElement("table");
            table.setAttribute("border", "1");
            table.setAttribute("cellpadding", "0");
            table.setAttribute("cellspacing", "0");
            table.setAttribute("bordercolor", "#111111");

            table.setAttribute("width", "100%");
            // columns must be at least 1, since 100 is divided by it. The remainder goes to the
            // last cell so the widths add up to 100: 3 columns give 33%, 33% and 34%, and 6 give
            // five at 16% with 20% for the last.
            final int wcell = 100 / columns;
            final int fcell = wcell + 100 % columns;

            String smallCellStr = wcell + "%";
            String lastCellStr = fcell + "%";
            for (int r = 0; r < rows; r++) {
                HTMLTableRowElement tr = (HTMLTableRowElement) table
                        .insertRow(r);
                for (int c = 0; c < columns; c++) {
                    JHTMLElement td = (JHTMLElement) tr.insertCell(c);
                    // Every cell gets WORD-BREAK: break-all, so long words can break inside the
                    // cell.
                    td.getStyle().setCssText("WORD-BREAK: break-all");
                    if (c != columns - 1) {
                        td.setAttribute("width", smallCellStr);
                    } else {
                        td.setAttribute("width", lastCellStr);
                    }
                }
            }
            // The table node itself is appended, unlike the selection path, which pastes its HTML.
            selectedObject.appendChild(table);

        }
        dirty = true;
    }

    private void insertTable(int rows, int columns) {
        // Builds the same table as the public overload, with the same width split, and places it
        // at the selection.
        HTMLTableElement table = (HTMLTableElement) getHtmlDocInstance()
                .createElement("table");
        table.setAttribute("border", "1");
        table.setAttribute("cellpadding", "0");
        table.setAttribute("cellspacing", "0");
        table.setAttribute("bordercolor", "#111111");

        table.setAttribute("width", "100%");
        final int wcell = 100 / columns;
        final int fcell = wcell + 100 % columns;

        String smallCellStr = wcell + "%";
        String lastCellStr = fcell + "%";
        for (int r = 0; r < rows; r++) {
            HTMLTableRowElement tr = (HTMLTableRowElement) table.insertRow(r);
            for (int c = 0; c < columns; c++) {
                JHTMLElement td = (JHTMLElement) tr.insertCell(c);
                td.getStyle().setCssText("WORD-BREAK: break-all");
                if (c != columns - 1) {
                    td.setAttribute("width", smallCellStr);
                } else {
                    td.setAttribute("width", lastCellStr);
                }
            }
        }
        // For a text selection this pastes the table's outer HTML, so the page receives a copy of
        // the markup rather than this node.
        insertElementAtSelection(table);

        dirty = true;
    }

    private void insertTextAtSelection(String text) {
        // A text selection is replaced by the text through a duplicate range; a control selection
        // gets a new text node after its last selected control.
        JHTMLSelection.CreateRangeResult cRangeRes;
        cRangeRes = htmlDoc.getSelection().createRange();
        if (cRangeRes.isTxtRange()) {
            JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
            JHTMLTxtRange cloneTextRange = txtRange.duplicate();
            cloneTextRange.setText(text);
        } else {
            Text col = getHtmlDocument().createTextNode(text);
            JHTMLControlRange controlRange = cRangeRes.getControlRange();
            HTMLElement element = controlRange.item(controlRange.getLength() - 1);

            Node nextSibling = element.getNextSibling();
            // insertBefore with a null next sibling appends at the end of the parent, as the DOM
            // defines.
            element.getParentNode().insertBefore(col, nextSibling);
        }
        dirty = true;
    }
    
    /**
     * Inserts text or HTML to a supplied element.
     * 
     * @param selectedObject
     *                the target element, or null to insert at the selection
     * @param text
     *                the text or HTML
     * @see com.ibm.rcp.rte.RichTextEditor#insertText(HTMLElement, String)
     */
    public void insertText(HTMLElement selectedObject, String text) {

        // With an element the text becomes its last child as a text node, so any markup in it
        // shows literally.
        if (selectedObject == null) {

            insertTextAtSelection(text);
        } else {

            Text textNode = getHtmlDocument().createTextNode(text);
            selectedObject.appendChild(textNode);

        }
        dirty = true;
    }

    /**
     * Find-only dialog: it searches the page with window.find and runs its own event loop while
     * open. find() keeps the single instance in searchDialog.
     */
    private class SearchDialog extends Dialog {
        private static final int FIND_NONE = 0;
        private static final int FIND_MATCHCASE = -4;
        private static final int FIND_MATCHENTIREWORD = -6;
        private static final int FIND_MATCHCASE_ENTIREWORD = -2;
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

        /**
         * The shell is created here, before open(), so find() can check and reactivate it while
         * the dialog is showing.
         */
        public SearchDialog(Shell parent) {
            super(parent);

            display = this.getParent().getDisplay();
            shell = new Shell(this.getParent(), SWT.DIALOG_TRIM);
        }

        /**
         * Builds a three-column grid of field, option boxes, direction combo and buttons, centers
         * the shell on the primary monitor, then runs a read-and-dispatch loop until the shell is
         * disposed.
         */
        public void open() {

            shell.setText(RTENLS.rteFindReplace_FindDialog);

            GridLayout gridlayout = new GridLayout(3, true);
            gridlayout.marginTop = 10;
            gridlayout.marginLeft = 10;
            gridlayout.marginRight = 10;
            gridlayout.marginBottom = 5;
            gridlayout.verticalSpacing = 10;
            gridlayout.horizontalSpacing = 20;
            shell.setLayout(gridlayout);

            // Search For Value lable
            Label label = new Label(shell, SWT.NONE);
            label.setText(RTENLS.rteFindReplace_SearchForValue);
            textFind = new org.eclipse.swt.widgets.Text(shell, SWT.SINGLE
                    | SWT.BORDER);
            GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 2;
            textFind.setLayoutData(griddata);
            textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
            textFind.setFocus();
            // Find stays disabled while the field is empty.
            textFind.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    if ("".equals(textFind.getText())) {
                        btFind.setEnabled(false);
                    } else {
                        btFind.setEnabled(true);
                    }
                }

            });
            textFind.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                }

                // Pressing Enter in the field runs the same search as the Find button.
                public void widgetDefaultSelected(SelectionEvent e) {
                    beginFind();
                }

            });

            // Match Case check button
            chkMatchCase = new Button(shell, 50);
            chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);
            label = new Label(shell, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 2;
            griddata.verticalAlignment = GridData.CENTER;
            label.setLayoutData(griddata);
            label.setText(RTENLS.rteFindReplace_Directions);

            // Match Entire Work Only check button
            chkEntireWord = new Button(shell, 50);
            chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);

            // Direction combo task box
            final Combo cbDirection = new Combo(shell, 2074);
            cbDirection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            cbDirection.setItems(new String[] {
                    RTENLS.rteFindReplace_SearchDown,
                    RTENLS.rteFindReplace_SearchUp,
                    RTENLS.rteFindReplace_SearchAll });
            // Index 0, search down, matches the initial false values of isBackwards and isWrap.
            cbDirection.select(0);
            cbDirection.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    // Index 0 searches forward without wrap, 1 backward without wrap, and 2
                    // forward with wrap around the document.
                    if (cbDirection.getSelectionIndex() == 0) {
                        isBackwards = false;
                        isWrap = false;
                    } else if (cbDirection.getSelectionIndex() == 1) {
                        isBackwards = true;
                        isWrap = false;
                    } else if (cbDirection.getSelectionIndex() == 2) {
                        isWrap = true;
                        isBackwards = false;
                    }
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                }

            });

            // place holder &button
            new Label(shell, SWT.NONE);

            // add three button
            Composite comp = new Composite(shell, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 3;
            comp.setLayoutData(griddata);
            GridLayout grid = new GridLayout(3, true);
            grid.marginTop = 8;
            grid.marginLeft = 0;
            grid.marginRight = 0;
            grid.marginWidth = 0;
            grid.marginHeight = 0;
            comp.setLayout(grid);

            // Empty first column, so Find and Cancel take the second and third.
            new Label(comp, SWT.NONE);
            // Find Button
            btFind = new Button(comp, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            btFind.setLayoutData(griddata);
            btFind.setText(RTENLS.rteFindReplace_Find);
            btFind.setEnabled(false);
            btFind.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    beginFind();
                }

                public void widgetDefaultSelected(SelectionEvent e) {

                }

            });

            // Cancel Button
            Button btCancel = new Button(comp, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            btCancel.setLayoutData(griddata);
            btCancel.setText(RTENLS.rteFindReplace_Cancel);
            btCancel.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    close();
                }

                public void widgetDefaultSelected(SelectionEvent e) {

                }

            });

            shell.pack();

            int x = shell.getSize().x;
            int y = shell.getSize().y;

            // Centers on the primary monitor: for a 1920 by 1080 monitor and a 400 by 200 shell
            // the origin is (760, 440).
            shell.setLocation(
                    (Display.getDefault().getPrimaryMonitor().getBounds().width - x) / 2,
                    (Display.getDefault().getPrimaryMonitor().getBounds().height - y) / 2);
            shell.layout();
            shell.open();

            // open() does not return until the shell is disposed, so find() waits while the dialog
            // is up.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }

        public void close() {
            // After disposal one pending event is dispatched, or the thread sleeps until one
            // arrives, then searchDialog is cleared so the next find() builds a new dialog.
            shell.dispose();

            if (!display.readAndDispatch()) {
                display.sleep();
            }
            searchDialog = null;
        }

        private void beginFind() {

            // Focus returns to the search field whether or not the text was found.
            if (!FindNext()) {
                WarningDialog();
            }
            textFind.setFocus();
        }

        private void WarningDialog() {
            // Application-modal message shell whose open() returns at once; its OK handlers
            // dispose it and restore the caret from currPos.
            final Shell msgShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginTop = 10;
            gridLayout.marginBottom = 5;
            gridLayout.marginLeft = 10;
            gridLayout.marginRight = 10;
            gridLayout.horizontalSpacing = 20;
            gridLayout.verticalSpacing = 10;
            msgShell.setLayout(gridLayout);

            // Title
            msgShell.setText(RTENLS.rteFindReplace_AlertTitle);

            // Icon, set it be a warning icon
            Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
            image.setBackground(msgShell.getBackground());
            Label lbIcon = new Label(msgShell, SWT.NONE);
            lbIcon.setAlignment(SWT.CENTER);
            lbIcon.setImage(image);
            Label lbMsg = new Label(msgShell, SWT.NONE);
            lbMsg.setAlignment(SWT.CENTER);
            lbMsg.setText(RTENLS.rteFindReplace_StrNotFound);

            // OK Button
            Button btOk = new Button(msgShell, SWT.NONE);
            GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true,
                    false);
            gridData.horizontalSpan = 2;
            gridData.minimumWidth = 70;
            btOk.setLayoutData(gridData);
            btOk.setText(RTENLS.rteFindReplace_OK);
            btOk.setFocus();
            btOk.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    msgShell.dispose();
                    // Collapsing with false moves the range to its end before it is selected.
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

            int x = msgShell.getSize().x;
            int y = msgShell.getSize().y;

            msgShell.setLocation(
                    (Display.getDefault().getPrimaryMonitor().getBounds().width - x) / 2,
                    (Display.getDefault().getPrimaryMonitor().getBounds().height - y) / 2);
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
         * isFirst and firstRange are only touched by findFirstRange; FindNext here sets currPos
         * alone.
         */
        private boolean isFirst = true;
        private JHTMLTxtRange firstRange = null;
        private JHTMLTxtRange currentRange = null;
        private JHTMLTxtRange currPos = null;

        /**
         * Searches for the next occurrence of strSearch.
         */
        public boolean FindNext() {
            // Reads the options from the controls on every call, so changing a box applies to the
            // next search.
            strSearch = textFind.getText();
            isMatchCase = chkMatchCase.getSelection();
            isEntireWord = chkEntireWord.getSelection();

            // the "not found" message puts the caret after this selection
            currPos = htmlDoc.getSelection().createRange().getTxtRange();
            // Nothing is searched for an empty string. The result of the page's search is returned.
            if (strSearch == null || strSearch.length() == 0)
                return false;

            // EDGE: 使用 window.find 进行搜索
            // 注意转义单引号和反斜杠
            String safeSearch = strSearch.replace("\\", "\\\\").replace("'", "\\'");

            // window.find(string, caseSensitive, backwards, wrapAround,
            // wholeWord, searchInFrames, showDialog)
            String script = "window.find('" + safeSearch + "',"
                    + isMatchCase + ","
                    + isBackwards + ","
                    + isWrap + ","
                    + isEntireWord + ",false,false);";

            // SWT evaluate returns the value of a return statement; anything but Boolean true,
            // such as null, counts as not found. A search for it's is sent as 'it\'s'.
            return Boolean.TRUE.equals(webBrowser.evaluate("return " + script));
        }

        private void findFirstRange(int flag) {
            // When the caret is inside a word, with neither neighbouring character a single space,
            // the range first skips to the next word. It then searches with count -1, the value
            // the dialog names FIND_BACKWARD, and failing that searches again after moving one
            // textedit unit forward, selecting the first match and keeping it as firstRange.
            JHTMLTxtRange range = currPos.duplicate();
            if (isFirst) {
                JHTMLTxtRange cloneRange = range.duplicate();
                cloneRange.moveStart("character", +(-1));
                String word = cloneRange.getText();
                if (word != null && !" ".equals(word)) {
                    cloneRange.moveStart("character", +(+1));
                    cloneRange.moveEnd("character", +(+1));
                    word = cloneRange.getText();
                    if (word != null && !" ".equals(word))
                        range.move("word", +(+1));
                }
                int stop = 0;
                boolean bR = range.findText(strSearch, +(-1), flag);
                if (!bR) {
                    range.move("textedit", +(+1));
                    bR = range.findText(strSearch, +(-1), flag);
                }
                if (bR) {
                    range.select();
                    firstRange = range;
                    isFirst = false;
                    return;
                }
            }
            return;
        }

    }

    /**
     * Search and highlight a piece of text in the document.
     * 
     */

    private SearchDialog searchDialog;

    /**
     * Brings an open dialog to the front instead of opening a second one; otherwise a new dialog
     * is created and open() waits until it closes.
     */
    public void find() {

        if (searchDialog != null) {
            Shell searchDialogShell = searchDialog.shell;
            if (searchDialogShell != null && !searchDialogShell.isDisposed()) {
                searchDialogShell.forceActive();
                searchDialogShell.setFocus();
                return;
            }
        }
        searchDialog = new SearchDialog(webBrowser.getShell());
        searchDialog.open();
    }

    /**
     * Find-and-replace dialog that searches with the document's text-range findText and the flag
     * values below, so Match case and Entire word map to findText flags. Each call of replace()
     * creates a new one.
     */
    private class SearchReplaceDialog extends Dialog {
        /**
         * Flag and direction values passed to findText; getWordMatchFlags picks one of the four
         * flag values.
         */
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

        public SearchReplaceDialog(Shell parent) {
            super(parent);

            display = this.getParent().getDisplay();
            shell = new Shell(this.getParent(), SWT.DIALOG_TRIM);
        }

        /**
         * Whenever the given control gains focus, Replace and Replace All are enabled only when
         * the document's current text range holds text.
         */
        private void setReplaceBtnStatus(final Control widget) {
            widget.addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent e) {
                    JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                            .getSelection().createRange();
                    JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
                    // A null text means nothing is selected.
                    if (txtRange.getText() == null) {
                        btReplace.setEnabled(false);
                        btReplaceAll.setEnabled(false);
                    } else {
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

            GridLayout gridlayout = new GridLayout(3, true);
            gridlayout.marginTop = 10;
            gridlayout.marginLeft = 10;
            gridlayout.marginRight = 10;
            gridlayout.marginBottom = 5;
            gridlayout.verticalSpacing = 10;
            gridlayout.horizontalSpacing = 20;
            shell.setLayout(gridlayout);

            // Search For Value lable
            Label label = new Label(shell, SWT.NONE);
            label.setText(RTENLS.rteFindReplace_SearchForValue);
            textFind = new org.eclipse.swt.widgets.Text(shell, SWT.SINGLE
                    | SWT.BORDER);
            GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 2;
            textFind.setLayoutData(griddata);
            textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
            textFind.setFocus();
            setReplaceBtnStatus(textFind);
            textFind.addModifyListener(new ModifyListener() {

                public void modifyText(ModifyEvent e) {
                    if ("".equals(textFind.getText())) {
                        btFind.setEnabled(false);
                    } else {
                        btFind.setEnabled(true);
                    }
                }

            });
            textFind.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {

                }

                public void widgetDefaultSelected(SelectionEvent e) {
                    beginFind();
                }

            });

            // Replace For Value label
            label = new Label(shell, SWT.NONE);
            label.setText(RTENLS.rteFindReplace_ReplaceForValue);
            textReplace = new org.eclipse.swt.widgets.Text(shell, SWT.SINGLE
                    | SWT.BORDER);
            textReplace.setLayoutData(griddata);
            textReplace.setToolTipText(RTENLS.rteFindReplace_StrToReplace);
            setReplaceBtnStatus(textReplace);

            // Match Case check button
            chkMatchCase = new Button(shell, 50);
            chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);
            setReplaceBtnStatus(chkMatchCase);
            label = new Label(shell, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 2;
            griddata.verticalAlignment = GridData.CENTER;
            label.setLayoutData(griddata);
            label.setText(RTENLS.rteFindReplace_Directions);

            // Match Entire Work Only check button
            chkEntireWord = new Button(shell, 50);
            chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);
            setReplaceBtnStatus(chkEntireWord);

            // Direction combo task box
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
                    } else if (cbDirection.getSelectionIndex() == 1) {
                        isBackwards = true;
                        isWrap = false;
                    } else if (cbDirection.getSelectionIndex() == 2) {
                        isWrap = true;
                        isBackwards = false;
                    }
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                }

            });

            // place holder &button
            new Label(shell, SWT.NONE);

            // add four button
            Composite comp = new Composite(shell, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            griddata.horizontalSpan = 3;
            comp.setLayoutData(griddata);
            // Four equal columns: Replace, Replace All, Find Next and Cancel.
            GridLayout grid = new GridLayout(4, true);
            grid.marginTop = 8;
            grid.marginLeft = 0;
            grid.marginRight = 0;
            grid.marginWidth = 0;
            grid.marginHeight = 0;
            comp.setLayout(grid);

            // Replace Button
            btReplace = new Button(comp, SWT.NONE);
            griddata = new GridData(GridData.FILL_HORIZONTAL);
            btReplace.setLayoutData(griddata);
            // Replace buttons start disabled and are enabled by a successful find or by focus
            // while text is selected.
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

            // Replace All Button
            btReplaceAll = new Button(comp, SWT.NONE);
            btReplaceAll.setLayoutData(griddata);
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

            // Find Button
            btFind = new Button(comp, SWT.NONE);
            btFind.setLayoutData(griddata);
            btFind.setEnabled(false);
            btFind.setText(RTENLS.rteFindReplace_FindNext);
            btFind.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    beginFind();
                }

                public void widgetDefaultSelected(SelectionEvent e) {

                }

            });

            // Cancel Button
            Button btCancel = new Button(comp, SWT.NONE);
            btCancel.setLayoutData(griddata);
            btCancel.setText(RTENLS.rteFindReplace_Cancel);
            btCancel.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    close();
                }

                public void widgetDefaultSelected(SelectionEvent e) {

                }

            });

            shell.pack();

            int x = shell.getSize().x;
            int y = shell.getSize().y;

            shell.setLocation(
                    (Display.getDefault().getPrimaryMonitor().getBounds().width - x) / 2,
                    (Display.getDefault().getPrimaryMonitor().getBounds().height - y) / 2);
            shell.layout();
            shell.open();

            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

        }

        /**
         * Same message shell as the find dialog's, with the text passed in; open() returns at
         * once.
         */
        private void WarningDialog(String message) {

            final Shell msgShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginTop = 10;
            gridLayout.marginBottom = 5;
            gridLayout.marginLeft = 10;
            gridLayout.marginRight = 10;
            gridLayout.horizontalSpacing = 20;
            gridLayout.verticalSpacing = 10;
            msgShell.setLayout(gridLayout);

            // Title
            msgShell.setText(RTENLS.rteFindReplace_AlertTitle);

            // Icon, set it be a warning icon
            Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
            image.setBackground(msgShell.getBackground());
            Label lbIcon = new Label(msgShell, SWT.NONE);
            lbIcon.setAlignment(SWT.CENTER);
            lbIcon.setImage(image);
            Label lbMsg = new Label(msgShell, SWT.NONE);
            lbMsg.setAlignment(SWT.CENTER);
            lbMsg.setText(message);

            // OK Button
            Button btOk = new Button(msgShell, SWT.NONE);
            GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true,
                    false);
            gridData.horizontalSpan = 2;
            gridData.minimumWidth = 70;
            btOk.setLayoutData(gridData);
            btOk.setText(RTENLS.rteFindReplace_OK);
            btOk.setFocus();
            btOk.addSelectionListener(new SelectionListener() {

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

            int x = msgShell.getSize().x;
            int y = msgShell.getSize().y;

            msgShell.setLocation(
                    (Display.getDefault().getPrimaryMonitor().getBounds().width - x) / 2,
                    (Display.getDefault().getPrimaryMonitor().getBounds().height - y) / 2);
            msgShell.open();
        }

        /**
         * Close the dialog.
         */
        public void close() {
            // Unlike the find dialog, no field holds this instance, so nothing is cleared.
            shell.dispose();

            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        public void beginFind() {

            // A successful find leaves the match selected and enables both replace buttons.
            if (!FindNext()) {
                showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
            } else {
                if (!btReplace.isEnabled()) {
                    btReplace.setEnabled(true);
                }

                if (!btReplaceAll.isEnabled()) {
                    btReplaceAll.setEnabled(true);
                }
            }
            textFind.setFocus();
        }

        public void beginReplace() {
            // Replaces the selected text through pasteHTML, so the replacement is parsed as HTML,
            // marks the document dirty, then looks for the next match in the chosen direction.
            // With nothing selected it does nothing.
            strSearch = textFind.getText();
            strReplace = textReplace.getText();
            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            currPos = cRangeRes.getTxtRange();

            if (currPos.getText() == null) {
                return;
            }
            currPos.pasteHTML(strReplace);
            dirty = true;
            if (isBackwards) {
                if (!upReplaceFindNext()) {
                    showWarningDialog(RTENLS.rteFindReplace_StrNotFound);

                }
            } else {
                if (!FindNext()) {
                    showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
                }
            }

            textFind.setFocus();
        }

        public void replaceAll() {
            // Replaces the current selection, then keeps finding and replacing until a search
            // fails, and reports completion in the message shell. In wrap mode FindNext stops when
            // the search comes back to firstRange.
            strSearch = textFind.getText();
            strReplace = textReplace.getText();

            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            currPos = cRangeRes.getTxtRange();

            if (currPos.getText() == null) {
                return;
            }
            currPos.pasteHTML(strReplace);
            if (isBackwards) {
                while (upReplaceFindNext()) {
                    cRangeRes = htmlDoc.getSelection().createRange();
                    // Each successful search leaves the match selected, so the new selection range
                    // is the text to replace.
                    cRangeRes.getTxtRange().pasteHTML(strReplace);
                }

            } else {
                while (FindNext()) {
                    cRangeRes = htmlDoc.getSelection().createRange();
                    cRangeRes.getTxtRange().pasteHTML(strReplace);
                }
            }

            textFind.setFocus();
            dirty = true;
            showWarningDialog(RTENLS.rteFindReplace_ReplaceAllFinished);
        }

        private boolean upReplaceFindNext() {
            // Backward search used after a replacement; a match is selected and true returned.
            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
            // Moves the range back by the length of the replacement, 3 characters for dog, so the
            // backward search with count -1 begins before the text just inserted.
            txtRange.move("character", -strReplace.length());

            if (txtRange.findText(strSearch, -1, getWordMatchFlags())) {
                txtRange.select();
                return true;
            }
            return false;
        }

        private void showWarningDialog(String strWarning) {
            // In wrap mode the wrap state is reset, so the next search records a new first match.
            WarningDialog(strWarning);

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
            // Reads search and replace text and the two option boxes; the direction comes from the
            // combo listener instead.
            strSearch = textFind.getText();
            strReplace = textReplace.getText();
            isMatchCase = chkMatchCase.getSelection();
            isEntireWord = chkEntireWord.getSelection();
        }

        private int getWordMatchFlags() {
            // Neither option gives FIND_NONE (0), match case alone -4, entire word alone -6, and
            // both -2.
            int tempFlag = FIND_NONE;
            if (isEntireWord) {
                if (isMatchCase)
                    tempFlag = FIND_MATCHCASE_ENTIREWORD;
                else
                    tempFlag = FIND_MATCHENTIREWORD;
            } else {
                if (isMatchCase)
                    tempFlag = FIND_MATCHCASE;
                else
                    tempFlag = FIND_NONE;
            }
            return tempFlag;
        }

        /**
         * Wrap-mode state: isFirst marks that no first match is recorded yet, firstRange holds it,
         * currentRange the selection before each wrap search, and currPos the range FindNext and
         * the replace methods work on.
         */
        private boolean isFirst = true;
        private JHTMLTxtRange firstRange = null;
        private JHTMLTxtRange currentRange = null;
        private JHTMLTxtRange currPos = null;

        private void findFirstRange(int flag) {
            // Same start-of-wrap logic as the find dialog's findFirstRange: skip the word the
            // caret is in, search with count -1, retry after a textedit move, and keep the match
            // as firstRange.
            JHTMLTxtRange obj = currPos.duplicate();
            if (isFirst) {
                JHTMLTxtRange txtRange = obj.duplicate();
                txtRange.moveStart("character", +(-1));
                String word = txtRange.getText();
                if (word != null && " ".equals(word) == false) {
                    txtRange.moveStart("character", +(1));
                    txtRange.moveEnd("character", +(1));
                    word = txtRange.getText();
                    if (word == null || " ".equals(word)) {
                    } else {
                        obj.move("word", +(+1));
                    }
                }
                int stop = 0;
                boolean bR = obj.findText(strSearch, +(-1), flag);
                if (!bR) {
                    obj.move("textedit", +(+1));
                    bR = obj.findText(strSearch, +(-1), flag);
                }
                if (bR) {
                    obj.select();
                    firstRange = obj;
                    isFirst = false;
                }
            }
        }

        private boolean doWrapSearch(JHTMLTxtRange range, int flag) {
            // Wrap-mode search. On the first round the range collapses to its end and is selected;
            // the first match is then recorded, and when the selection equals that first match the
            // search has gone all the way around, so isFirst is reset and false returned.
            // Otherwise it searches forward, and if that fails, again from the document start.
            if (isFirst) {
                range.collapse(false);
                range.select();
            }

            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            currentRange = cRangeRes.getTxtRange();

            findFirstRange(flag);
            if (firstRange != null) {
                if (currentRange.isEqual(firstRange)) {
                    isFirst = true;

                    return false;
                }
            }

            if (range.findText(strSearch, FIND_FORWARD, flag)) {
                range.select();
                return true;
            }
            // Moving one textedit unit with FIND_BACKWARD places the range for the second forward
            // search.
            range.move("textedit", FIND_BACKWARD);
            if (range.findText(strSearch, FIND_FORWARD, flag)) {
                range.select();
                return true;
            }

            return false;
        }

        /**
         * Searches for the next occurrence of strSearch.
         */
        public boolean FindNext() {
            // Settings are read from the controls on every call. A forward search first moves the
            // range by the search length, 5 characters for hello, so the current match is not
            // found again; a backward search moves 0.
            getParameterFromUI();
            int flag = getWordMatchFlags();
            int findDirection = FIND_FORWARD;
            int step = strSearch.length();
            if (isBackwards) {
                findDirection = FIND_BACKWARD;
                step = 0;
            }

            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            currPos = cRangeRes.getTxtRange();

            if (currPos.getText() != null) {
                currPos.move("character", step);
            }

            // Whole-document mode goes through doWrapSearch, which searches forward.
            if (isWrap) {
                return doWrapSearch(currPos, flag);
            }

            else if (currPos.findText(strSearch, findDirection, flag)) {
                currPos.select();
                return true;
            }

            return false;
        }

    }

    /**
     * Search and replace a word in the document.
     * 
     */
    public void replace() {
        (new SearchReplaceDialog(webBrowser.getShell())).open();
    }

    public String getSourceContent() throws RTEException {
        // Asks the page for its current HTML and returns the cached copy, which holds the last
        // HTML set or read; if the getter is missing or fails, the previous cache is returned. An
        // exception here is reported and the literal string Error returned.
        try {

            updateCachedHtmlFromBrowser();

            if (cachedSourceHtml == null)
                return "";

            return cachedSourceHtml;

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg20, e);
            return "Error";
        }
    }

    private void updateCachedHtmlFromBrowser() {
        try {
            // The guard returns undefined when the getter is not installed, and only a String
            // result replaces the cache.
            Object result = webBrowser.evaluate(
                    "return window.__rte_getHtml && window.__rte_getHtml();");

            if (result instanceof String) {
                cachedSourceHtml = (String) result;
            }
        } catch (Exception ignore) {
            // 页面未加载完不致影响
        }
    }

    /**
     * Volatile copy of the HTML last set through setSourceContent or read from the page.
     */
    private volatile String cachedSourceHtml = "";
    /**
     * HTML set before the browser finished its first load; the load listener sets it once more and
     * clears it.
     */
    private String pendingMailHtml;
    /**
     * Becomes true after the first completed load and never goes back.
     */
    private boolean edgeInitialized = false;
    /**
     * One-shot flag: the location listener lets the next navigation through and clears it.
     */
    private boolean isInternalNavigation = false;
    /**
     * Makes the context-menu setup run once per editor.
     */
    private boolean contextMenuInitialized = false;

    /**
     * Sets content to be displayed in the 'Content Source Viewer'.
     * 
     * @param sourceContent
     *                the content
     */
    public void setSourceContent(String sourceContent) throws RTEException {
        // Loads the HTML into the browser and caches it for getSourceContent. Null becomes an
        // empty document, and dirty is set even for clear().
        try {

            if (sourceContent == null)
                sourceContent = "";

            // 缓存给 getSourceContent()
            this.cachedSourceHtml = sourceContent;

            // 标准化 HTML（补 html/body）
            String html = normalizeHtml(sourceContent);
            // Until the browser is initialized, the normalized HTML is kept as pending in addition
            // to being set now. The progress listener sets it again after the next completed load,
            // in case the browser was not ready for the first setText.
            if (!edgeInitialized) {
                pendingMailHtml = html;
            }

            // 加载到浏览器
            if (!webBrowser.isDisposed()) {
                isInternalNavigation = true; // 告诉 LocationListener 避免拦截
                webBrowser.setText(html);
            }

            // 更新编辑状态
            dirty = true;

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg35, e);
        }
    }

    private String normalizeHtml(String html) {
        // The test ignores case: <p>Hi</p> becomes <html><body><p>Hi</p></body></html>, while text
        // containing <HTML anywhere is kept as it is.
        if (!html.toLowerCase().contains("<html")) {
            return "<html><body>" + html + "</body></html>";
        }
        return html;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) throws RTEException {
        // Sets the flag, makes the body contenteditable false or true, and updates the palette.
        // Before a page loads htmlDoc is null and the exception goes to handleRTEFault, while the
        // flag change stands.
        try {
            this.isReadOnly = readOnly;

            // 设置 contenteditable
            final JHTMLElement body = (JHTMLElement) htmlDoc.getBody();
            if (body != null) {
                body.setContentEditable(String.valueOf(!readOnly));
            }

            if (_toolPalette != null) {
                _toolPalette.setReadOnly(readOnly);
            }

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg36, e);
        }
    }

    /**
     * Set the background color of the editor body. If the editor is readonly,
     * it will be ignore.
     * 
     * @param color
     *                the color
     */
    public void setEditorBackColor(String color) {
        // Ignored when read-only; otherwise writes the body's bgColor attribute and marks the
        // document dirty.
        if (isReadOnly()) {
            return;
        }
        JHTMLElement body = (JHTMLElement) htmlDoc.getBody();
        if (body != null) {
            body.setAttribute("bgColor", color);
            dirty = true;
        }
    }

    /**
     * Get the background color of the editor body.
     * 
     * @return the color
     */
    public String getEditorBackColor() {
        String result = "<none>";
        JHTMLElement body = (JHTMLElement) htmlDoc.getBody();
        if (body != null) {
            result = body.getAttribute("bgColor");
        }
        return result;
    }

    /**
     * Set the foreground color of the editor body. If the editor is readonly,
     * it will be ignore.
     * 
     * @param color
     *                the color
     */
    public void setEditorFgColor(String color) {
        // Same as setEditorBackColor, but for the body's text attribute.
        if (isReadOnly()) {
            return;
        }
        JHTMLElement body = (JHTMLElement) getHtmlDocInstance().getBody();
        if (body != null) {
            body.setAttribute("text", color);
            dirty = true;
        }
    }

    /**
     * Get the foreground color of the editor body.
     * 
     * @return the color
     */
    public String getEditorFgColor() {
        String result = "<none>";
        JHTMLElement body = (JHTMLElement) getHtmlDocInstance().getBody();
        if (body != null) {
            result = body.getAttribute("text");
        }
        return result;
    }

    /**
     * Scrolls to a given coordinate in the document.
     * 
     * @param x
     *                left/right
     * @param y
     *                top/bottom
     */
    public void scrollTo(int x, int y) {
        getHtmlDocInstance().getParentWindow().scrollTo(x, y);
    }

    /**
     * Scrolls to the end of this document.
     */
    public void scrollToEnd() {
        JHTMLWindow window = getHtmlDocInstance().getParentWindow();
        // Scrolls horizontally by the screen width and vertically by 99999999, far past normal
        // document heights, so the view ends at the bottom.
        window.scrollTo(window.getScreen().getWidth(), 99999999);
    }

    /**
     * Scrolls to the top of this document.
     */
    public void scrollToTop() {
        getHtmlDocInstance().getParentWindow().scrollTo(0, 0);
    }

    /**
     * Scroll element into the view.
     * 
     * @param elementRef
     *                the element reference need scroll
     * @param flag
     *                <code>true</code> will scroll the element's top to the
     *                editor view's top. <code>false</code> will scroll the
     *                element's bottom.
     */
    public void scrollElementIntoView(HTMLElement elementRef, boolean flag) {
        // A null element is ignored; the flag is wrapped in a Variant2 for the element's
        // scrollIntoView.
        if (elementRef != null) {
            ((JHTMLElement) elementRef).scrollIntoView(new Variant2(flag));
        }
    }

    /**
     * Append text at the end of html body.
     * 
     * @param text
     *                test
     */
    public void appendText(String text) {
        // Text is appended as a plain text node at the end of the body, so markup shows literally;
        // read-only editors ignore the call.
        if (isReadOnly()) {
            return;
        }
        Text textNode = getHtmlDocInstance().createTextNode(text);
        htmlDoc.getBody().appendChild(textNode);
        dirty = true;
    }

    /**
     * Clear all text in the rich text field.
     * 
     */
    public void clear() {
        // Goes through setSourceContent, which loads an empty html and body and marks the document
        // dirty.
        setSourceContent("");
    }

    /**
     * Returns the RTE Metadata Hashmap.
     * 
     * @return hashmap
     * @exception RTEException
     *                    RTEException if you encounter any errors
     */
    public HashMap getMetadata() throws RTEException {
        // The map is the one given to setMetadata (a new one if none was), reused and cleared;
        // it stays empty when the meta element is missing.
        if (metadata == null) {
            metadata = new HashMap();
        }
        // Only attributes whose names contain rte are read, and the first three characters are cut
        // off for the key, so rteauthor="x" gives author mapped to x.
        metadata.clear();
        Element element = getHtmlDocInstance().getElementById("rtedocmeta");
        if (element == null) {
            return metadata;
        }
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node node = map.item(i);
            if (node.getNodeName() != null
                    && node.getNodeName().indexOf("rte") != -1) {
                metadata.put(node.getNodeName().substring(3), node
                        .getNodeValue());
            }
        }
        return metadata;
    }

    /**
     * Set RTE Metadata Hashmap.
     * 
     * @param hm
     *                hashmap
     */
    public void setMetadata(HashMap hm) {
        // The given map becomes the metadata field, and getMetadata later clears and refills that
        // same object, so the caller's map changes with it.
        this.metadata = hm;
        Element element = getHtmlDocInstance().getElementById("rtedocmeta");
        if (element == null) {
            // A missing meta element is created with id rtedocmeta and appended to the first head
            // element.
            Element newElement = htmlDoc.createElement("meta");
            newElement.setAttribute("id", "rtedocmeta");
            NodeList elements = getHtmlDocInstance().getElementsByTagName(
                    "head");
            if (elements == null)
                return;
            element = (Element) elements.item(0).appendChild(newElement);
        }

        // Old rte attributes are removed before the new ones are written, so keys missing from the
        // new map do not survive. The live list is walked backwards, so a removal skips none.
        NamedNodeMap map = element.getAttributes();
        for (int i = map.getLength() - 1; i >= 0; i--) {
            Node node = map.item(i);
            if (node.getNodeName() != null
                    && node.getNodeName().indexOf("rte") != -1) {
                element.removeAttribute(node.getNodeName());
            }
        }

        // Each key is written as rte plus the key, so author becomes attribute rteauthor; keys and
        // values must be Strings because of the casts.
        for (Iterator iter = metadata.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String value = (String) metadata.get(key);
            element.setAttribute("rte" + key, value);
        }
    }

    /**
     * Insert the HTML element at the current cursor.
     * 
     * @param elementObject
     *                the Element cannot be null.
     */
    public void insertHTMLElementAtCursor(Element elementObject) {
        // Errors, including a null element, are reported through handleRTEFault instead of being
        // thrown.
        try {
            insertElementAtSelection(elementObject);
        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg37, e);
        }
    }

    /**
     * Insert the HTML element to the parent element.
     * 
     * @param parentObject
     *                the parent Element can not be null.
     * @param childObject
     *                the child Element can not be null.
     * @exception RTEException
     *                    RTEException if you encounter any errors
     */
    public void insertHTMLElement(Element parentObject, Element childObject)
            throws RTEException {
        try {
            // The child is appended as the parent's last child; failures are reported, not thrown.
            parentObject.appendChild(childObject);
            dirty = true;
        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg38, e);
        }
    }

    /**
     * Remove the HTML element with a initialized unique id.
     * 
     * @param id
     *                the element's id
     * 
     */
    public void removeHTMLElementByID(String id) {
        // An unknown id is a no-op and leaves dirty unchanged.
        Element element = htmlDoc.getElementById(id);
        if (element == null) {
            return;
        }
        element.getParentNode().removeChild(element);
        dirty = true;
    }

    /*
     * For table operators
     */
    /**
     * 
     * Insert rows or columns Allows inserting columns to the left or right of
     * the column with a selected cell.
     * 
     */
    public void insertTableColumnLeft() {
        // The new column copies the style and attributes of the cell at the caret's index in each
        // row.
        InsertColumn(true);
    }

    /**
     * Insert rows or columns Allows inserting columns to the left or right of
     * the column with a selected cell.
     * 
     */
    public void insertTableColumnRight() {
        InsertColumn(false);
    }

    /**
     * Delete rows or columns Allows deleting columns and insert columns
     * according to the column with a selected cell.
     * 
     */
    public void deleteTableColumn() {
        // Deletes every column from the selection's start cell to its end cell in each row.
        // Deleting always at index left works because each deletion shifts the later cells down:
        // for left 1 and right 2, deleteCell(1) runs twice. Rows too short to have cell left are
        // skipped, and widths are recomputed afterwards.
        ColumnInfo cellInfo = getCellIndex();
        if (cellInfo == null) {
            return;
        }
        // Climbs from the row through its section element to the table.
        HTMLTableElement table = (HTMLTableElement) cellInfo.getCurrentRow()
                .getParentNode().getParentNode();
        // Both ends of the selection must lie in a table cell.
        int left = getCurrentSelectionColIndex(true);// JHTMLTxtRange start
        int right = getCurrentSelectionColIndex(false);// JHTMLTxtRange end

        for (int r = 0; r < table.getRows().getLength(); r++) {
            HTMLTableRowElement row = (HTMLTableRowElement) table.getRows()
                    .item(r);
            for (int c = left; c <= right; c++) {
                if (row.getCells().getLength() > left) {
                    row.deleteCell(left);
                    dirty = true;
                }
            }
        }
        resizeTable();
    }

    private ColumnInfo getCellIndex() {
        // Collapses the selection range to its start and climbs to the nearest td, returning its
        // row and index, or null when the caret is not in a cell.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
        txtRange.collapse(true);
        JNode node = (JNode) txtRange.parentElement();
        String name = node.getNodeName();

        while (!name.equalsIgnoreCase("td")) {
            node = (JNode) node.getParentNode();
            if (node == null) {
                return null;
            }
            name = node.getNodeName();
        }
        JHTMLTableCellElement td = (JHTMLTableCellElement) (Object) node;
        JHTMLTableRowElement row = (JHTMLTableRowElement) node.getParentNode();
        return new ColumnInfo(row, td.getCellIndex());
    }

    private void InsertColumn(boolean isLeft) {
        // For every row long enough to have a cell at the caret's index, a copy of that cell's
        // style and attributes goes before it for left or after it for right. Widths are then
        // recomputed and the document marked dirty.
        ColumnInfo cellInfo = getCellIndex();
        if (cellInfo == null) {
            return;
        }
        int index = cellInfo.getCurrentCellIndex();
        HTMLTableElement table = (HTMLTableElement) cellInfo.getCurrentRow()
                .getParentNode().getParentNode();

        for (int r = 0; r < table.getRows().getLength(); r++) {
            HTMLTableRowElement row = (HTMLTableRowElement) table.getRows()
                    .item(r);
            if (row.getCells().getLength() > index) {
                HTMLTableCellElement cell = (HTMLTableCellElement) row
                        .getCells().item(index);
                Element newCell = createNewCell(cell);
                if (isLeft) {
                    row.insertBefore(newCell, cell);
                } else {
                    // When the cell is the last one there is no following cell to insert before,
                    // so the new cell is appended.
                    if (row.getCells().getLength() == index + 1) {
                        row.appendChild(newCell);
                    } else {
                        HTMLTableCellElement after = (HTMLTableCellElement) row
                                .getCells().item(index + 1);
                        row.insertBefore(newCell, after);
                    }
                }
            }
        }
        resizeTable();
        dirty = true;

    }

    /**
     * Pairs the row holding the caret's cell with that cell's index.
     */
    private class ColumnInfo {

        private Node currentRow;
        int currentCellIndex;

        public ColumnInfo(Node row, int index) {
            this.currentRow = row;
            this.currentCellIndex = index;
        }

        public int getCurrentCellIndex() {
            return currentCellIndex;
        }

        public Node getCurrentRow() {
            return currentRow;
        }
    }

    /*
     * For row
     */
    /**
     * Insert a row above the cursor.
     * 
     */
    public void insertTableRowAbove() {
        // The new row has as many empty cells as the current one, with copied style and
        // attributes, and goes directly above it.
        HTMLTableRowElement currRow = getCurrentRow();
        if (currRow == null) {
            return;
        }
        HTMLTableRowElement newRow = (HTMLTableRowElement) createNewRow(currRow);
        ((JNode) currRow.getParentNode()).insertBefore(newRow, currRow);
        dirty = true;
    }

    /**
     * Insert a row below the cursor.
     * 
     */
    public void insertTableRowBelow() {
        // Inserted after the current row, or appended when it is its parent's last child.
        HTMLTableRowElement currRow = getCurrentRow();
        if (currRow == null) {
            return;
        }
        Element newRow = createNewRow(currRow);
        Node parent = currRow.getParentNode();
        Node nextElement = currRow.getNextSibling();
        if (nextElement != null) {
            parent.insertBefore(newRow, nextElement);
        } else {
            parent.appendChild(newRow);
        }
        dirty = true;
    }

    /**
     * Delete the row at the cursor.
     * 
     */
    public void deleteTableRow() {
        // Deletes the rows from the selection's start row to its end row. Indexes come from
        // getRowIndex, counted across the whole table, and deleteRow(top) repeats because each
        // deletion moves the next row up: top 2 and bottom 4 delete index 2 three times. An end
        // outside a row, or no table, cancels the call.
        int top = getCurrentSelectionRowIndex(true);// JHTMLTxtRange start
        if (top == -1) {
            return;
        }
        int bottom = getCurrentSelectionRowIndex(false);// JHTMLTxtRange end
        if (bottom == -1) {
            return;
        }

        HTMLTableElement table = getCurrentTableElement();
        if (table == null) {
            return;
        }
        for (int i = top; i <= bottom; i++) {
            table.deleteRow(top);
        }
        dirty = true;
    }

    /**
     * Adjust all td in layout table in the current of the width.
     * 
     */
    private void resizeTable() {
        // Needs the selection inside a table, which is found from the current selection.
        HTMLTableElement table = getCurrentTableElement();
        HTMLCollection rows = table.getRows();
        for (int r = 0; r < rows.getLength(); r++) {
            HTMLTableRowElement row = (HTMLTableRowElement) rows.item(r);
            HTMLCollection cells = row.getCells();
            int cellCount = cells.getLength();
            // Widths are recomputed per row from that row's own cell count. This keeps rows with
            // different cell counts at 100 percent each. For example, 4 cells give 25% each. A row
            // left with no cells has none to size.
            if (cellCount == 0) {
                continue;
            }
            // 3 cells give 33%, 33% and 34%, and 7 cells give six at 14% with 16% for the last.
            final int wcell = 100 / cellCount;
            final int fcell = wcell + 100 % cellCount;

            String smallCellStr = wcell + "%";
            String lastCellStr = fcell + "%";
            for (int c = 0; c < cellCount; c++) {
                JHTMLElement cell = (JHTMLElement) cells.item(c);
                if (c != cellCount - 1) {
                    cell.setAttribute("width", smallCellStr);
                } else {
                    cell.setAttribute("width", lastCellStr);
                }
            }
        }
    }

    private HTMLTableElement getCurrentTableElement() {
        // Climbs from the selection's parent element to the nearest table, or returns null when
        // there is none.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
        Node node = txtRange.parentElement();

        HTMLTableElement table = null;
        while (node != null) {
            if (node instanceof HTMLTableElement) {
                table = (HTMLTableElement) node;
                break;
            }
            node = node.getParentNode();
        }
        return table;
    }

    private int getCurrentSelectionColIndex(boolean isStart) {
        // Works on a duplicate of the selection range, collapsed to its start or end, and returns
        // the index of the nearest enclosing cell; that end must lie in a cell.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange().duplicate();
        txtRange.collapse(isStart);
        Node node = txtRange.parentElement();

        HTMLTableCellElement cell = null;
        while (node != null) {
            if (node instanceof HTMLTableCellElement) {
                cell = (HTMLTableCellElement) node;
                break;
            }
            node = node.getParentNode();
        }
        return cell.getCellIndex();
    }

    private int getCurrentSelectionRowIndex(boolean isStart) {
        // Same climb as the column lookup, but to the nearest row, returning -1 when there is
        // none.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange().duplicate();
        txtRange.collapse(isStart);
        Node node = txtRange.parentElement();

        HTMLTableRowElement row = null;
        while (node != null) {
            if (node instanceof HTMLTableRowElement) {
                row = (HTMLTableRowElement) node;
                break;
            }
            node = node.getParentNode();
        }
        if (row == null) {
            return -1;
        }

        return row.getRowIndex();
    }

    private HTMLTableRowElement getCurrentRow() {
        // Collapses the selection range to its start and climbs by node name to the nearest tr;
        // null when the caret is outside a row.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
        txtRange.collapse(true);
        Node node = txtRange.parentElement();
        String name = node.getNodeName();

        while (!name.equalsIgnoreCase("tr")) {
            node = node.getParentNode();
            if (node == null) {
                return null;
            }
            name = node.getNodeName();
        }
        return (HTMLTableRowElement) node;
    }

    private Element createNewRow(HTMLTableRowElement currRow) {
        // Copies the row's inline style and attributes, skipping values that are empty or read
        // null or false in any case, then adds one new cell per existing cell built the same way;
        // cell contents are not copied.
        int count = currRow.getCells().getLength();
        JHTMLElement newTR = (JHTMLElement) htmlDoc.createElement("tr");

        String cssText = ((JHTMLTableRowElement) currRow).getStyle()
                .getCssText();
        newTR.getStyle().setCssText(cssText);

        for (int i = 0; i < currRow.getAttributes().getLength(); i++) {
            JAttr attr = (JAttr) currRow.getAttributes().item(i);
            if (attr.getValue().length() <= 0
                    || attr.getValue().equalsIgnoreCase("null")
                    || attr.getValue().equalsIgnoreCase("false")) {
                continue;
            }

            newTR.setAttribute(attr.getName(), attr.getValue());

        }
        for (int i = 0; i < count; i++) {
            Element newTD = createNewCell((HTMLTableCellElement) currRow
                    .getCells().item(i));
            newTR.appendChild(newTD);
        }
        return newTR;
    }

    private Element createNewCell(HTMLTableCellElement cell) {
        // Copies only inline style and filtered attributes; the new cell is empty.
        JHTMLElement newTD = (JHTMLElement) htmlDoc.createElement("td");
        String cssText = ((JHTMLTableCellElement) cell).getStyle().getCssText();
        newTD.getStyle().setCssText(cssText);

        for (int i = 0; i < cell.getAttributes().getLength(); i++) {
            Attr attr = (Attr) cell.getAttributes().item(i);
            if (attr.getValue().length() <= 0
                    || attr.getValue().equalsIgnoreCase("null")
                    || attr.getValue().equalsIgnoreCase("false")) {
                continue;
            }

            newTD.setAttribute(attr.getName(), attr.getValue());

        }

        return newTD;
    }

    public void bidi() {
        // getDirection returns only 1 or -1, so negating always flips the direction.
        setDirection(-getDirection());
    }

    public void focus() throws RTEException {
        // Focuses the page window only after a document has loaded; otherwise nothing happens.
        if (htmlWin != null && htmlDoc != null) {
            htmlWin.focus();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    protected Node getCursorPositionNode() throws RTEException {
        // For a text selection this is the element containing it, for a control selection the last
        // selected control; on failure the error is reported and null returned.
        HTMLElement target = null;
        try {
            JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                    .getSelection().createRange();
            if (cRangeRes.isTxtRange()) {
                JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
                target = txtRange.parentElement();
            } else if (cRangeRes.isControlRange()) {
                JHTMLControlRange controlRange = cRangeRes
                        .getControlRange();
                target = controlRange
                        .item(controlRange.getLength() - 1);
            }

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg15, e);
        }
        return target;
    }

    protected void fireDragStart() {
        // All drag-start listeners share one type 3 event, and a listener's exception is reported
        // while the rest still run. fireDragOver, fireDrop and fireCut follow the same pattern
        // with types 4, 5 and 6.
        RTEEvent event = new RTEEvent();
        event.setType(3);
        for (int i = 0; i < dragStartListeners.size(); i++) {
            try {
                RTEEventListener listener = (RTEEventListener) dragStartListeners
                        .get(i);
                listener.handleEvent(event);
            } catch (Exception e) {
                RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg11, e);
            }
        }
    }

    protected void fireDragOver() {

        RTEEvent event = new RTEEvent();
        event.setType(4);
        for (int i = 0; i < dragOverListeners.size(); i++) {
            try {
                RTEEventListener listener = (RTEEventListener) dragOverListeners
                        .get(i);
                listener.handleEvent(event);
            } catch (Exception e) {
                RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg10, e);
            }
        }
    }

    protected void fireDrop() {

        RTEEvent event = new RTEEvent();
        event.setType(5);
        for (int i = 0; i < dropListeners.size(); i++) {
            try {
                RTEEventListener listener = (RTEEventListener) dropListeners
                        .get(i);
                listener.handleEvent(event);
            } catch (Exception e) {
                RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg12, e);
            }
        }
    }

    protected void fireCut() {

        RTEEvent event = new RTEEvent();
        event.setType(6);
        for (int i = 0; i < cutListeners.size(); i++) {
            try {
                RTEEventListener listener = (RTEEventListener) cutListeners
                        .get(i);
                listener.handleEvent(event);
            } catch (Exception e) {
                RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg09, e);
            }
        }
    }

    /**
     * Returns false when a paste listener vetoed the paste.
     */
    protected boolean firePaste(org.w3c.dom.events.Event e) {

        // All paste listeners share one type 7 event. On a veto the DOM event is stopped and
        // cancelled and the remaining listeners are skipped; an exception from a listener is
        // reported and counts as no veto.
        RTEEvent event = new RTEEvent();
        event.setType(7);
        for (int i = 0; i < pasteListeners.size(); i++) {
            try {
                RTEEventListener listener = (RTEEventListener) pasteListeners
                        .get(i);
                listener.handleEvent(event);
                if (!event.doIt) {
                    e.stopPropagation();
                    e.preventDefault();
                    return false;
                }
            } catch (Exception ex) {
                RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg13, ex);
            }
        }
        return true;
    }

    /**
     * Add a listener for drag start events.
     * 
     * @param listener
     *                RTEEventListener
     */
    public void addDragStartListener(RTEEventListener listener) {
        // ArrayList keeps duplicates, so a listener added twice is called twice; the other add
        // methods below behave the same.
        dragStartListeners.add(listener);
    }

    /**
     * Add a listener for drag over events.
     * 
     * @param listener
     *                RTEEventListener
     */
    public void addDragOverListener(RTEEventListener listener) {
        dragOverListeners.add(listener);
    }

    /**
     * Add a listener for drop events.
     * 
     * @param listener
     *                RTEEventListener
     */
    public void addDropListener(RTEEventListener listener) {
        dropListeners.add(listener);
    }

    /**
     * Add a listener for cut events.
     * 
     * @param listener
     *                RTEEventListener
     */
    public void addCutListener(RTEEventListener listener) {
        cutListeners.add(listener);
    }

    /**
     * Add a listener for paste events.
     * 
     * @param listener
     *                RTEEventListener
     */
    public void addPasteListener(RTEEventListener listener) {
        pasteListeners.add(listener);
    }

    /**
     * Gets the selected text of the document.
     * 
     * @return the string that is selected
     */
    public String getSelectedText() {
        // Returns an empty string for a control selection. With an empty text selection it selects
        // everything through selectAll, reads the range that follows, then unselects, so the
        // result is then the text of the whole document.
        String selectedText = "";
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        if (cRangeRes.isTxtRange()) {
            boolean isUnSelected = false;
            JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
            if (txtRange.getText() == null) {
                selectAll();
                isUnSelected = true;
            }
            cRangeRes = htmlDoc.getSelection()
                    .createRange();
            txtRange = cRangeRes.getTxtRange();
            if (isUnSelected) {
                unselect();
            }
            selectedText = txtRange.getText();
        }
        if (selectedText == null)
            selectedText = "";
        return selectedText;
    }

    /**
     * Gets the all matched text of the document.
     * 
     * @return the string that is contains the specified text
     */
    public String getDocumentContentInPlainText() {
        // A text range over the whole body gives its plain text; a loaded document is needed.
        JHTMLBodyElement body = (JHTMLBodyElement) htmlDoc.getBody();
        String content = body.createTextRange().getText();
        return content;
    }

    /**
     * Sets the direction of the document.
     * 
     * @param direction
     *                the document direction. Values can be 1 (left to right)
     *                or -1 (right to left)
     */
    public void setDirection(int direction) {
        // Only 1 and -1 change the body's dir; any other value still marks the document dirty and
        // fires a cursor-info event.
        JHTMLElement body = (JHTMLElement) htmlDoc.getBody();
        if (body == null) {
            return;
        }
        if (direction == 1) {
            body.setDir("ltr");
        }

        if (direction == -1) {
            body.setDir("rtl");
        }

        dirty = true;
        fireCursorInfoChangedEvent();

    }

    /**
     * Gets the direction of the document.
     * 
     * @return the document direction. Values can be 1 (left to right) or -1
     *         (right to left)
     */
    public int getDirection() {

        // Without a body the editor style decides, LEFT_TO_RIGHT before RIGHT_TO_LEFT, defaulting
        // to 1. With a body only dir rtl gives -1; ltr, an empty dir or anything else gives 1.
        JHTMLElement body = (JHTMLElement) htmlDoc.getBody();
        if (body == null) {
            int editorStyle = this.getStyle();
            if (SWT.LEFT_TO_RIGHT == (editorStyle & SWT.LEFT_TO_RIGHT)) {
                return 1;
            }
            if (SWT.RIGHT_TO_LEFT == (editorStyle & SWT.RIGHT_TO_LEFT)) {
                return -1;
            }
            return 1;
        }
        String dir = body.getDir();
        if ("ltr".equals(dir)) {
            return 1;
        } else if ("rtl".equals(dir)) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * 
     *         Launch the Spell Checker user interface.
     */
    public void doCheckSpelling() {
        // The spell-check user interface opens only when the dictionary accepts the current
        // locale.
        if (initRTESpellChecker())
        {
            rteSpellChecker.invokeSpellChecker();
        }
    }

    private boolean initRTESpellChecker() {
        // The checker is built once with the locale of that moment, but its dictionary locale is
        // set again on each call, so setSpellCheckerLocale takes effect on the next run.
        if (rteSpellChecker == null) {
            rteSpellChecker = new EDGERTESpellChecker(
                    webBrowser.getShell(), this.localeCode, this);
        }

        return rteSpellChecker.setDictionaryLocaleCode(this.localeCode);
    }

    /**
     * Turns background checking on or off and returns whether the requested state was reached;
     * asking for the current state returns true with no work. An unsupported locale or an analyzer
     * error shows a message, leaves checking off and returns false. Enabling adds the misspelling
     * style, the context-menu listener and marks the whole document; disabling disposes the
     * checker and strips all marks. The palette's toggle follows either way.
     */
    public boolean enableBackgroundSpellchecking(
            boolean enableBackgroundSpellchecking) {
        String defaultBackgroundLanguage = localeCode;
        if (this.enableBackgroundSpellchecking == enableBackgroundSpellchecking) {
            return true;
        }

        // The flag is set before the checks, so each failure path sets it back to false.
        this.enableBackgroundSpellchecking = enableBackgroundSpellchecking;
        backgroundSpellChecker = TextAnalyzerFactory
                .getSpellCheckerInstance();

        try {
            if (!EditorUtil.isLocaleSupported(backgroundSpellChecker,
                    defaultBackgroundLanguage)) {
                MessageDialog.openInformation(webBrowser.getShell(),
                        RTENLS.rteSpellChecker_SpellChecker,
                        RTENLS.rteSpellChecker_NoNLDirection);
                this.enableBackgroundSpellchecking = false;
                return false;
            }

            if (enableBackgroundSpellchecking) {
                backgroundSpellChecker.setLocale(defaultBackgroundLanguage);
                // The enabling locale is remembered and given to the checker when checking is
                // turned off.
                oldLocaleCode = defaultBackgroundLanguage;
            } else {
                backgroundSpellChecker.setLocale(oldLocaleCode);
            }

        } catch (TextAnalyzerException e) {
            // Error code 6 shows the no-engine message and code 4 the same message as an
            // unsupported locale; any other code shows nothing but still disables checking.
            if (e.errorCode == 6) {
                MessageDialog.openInformation(webBrowser.getShell(),
                        RTENLS.rteSpellChecker_SpellChecker,
                        RTENLS.rteSpellChecker_NoEngine);

            }
            if (e.errorCode == 4) {
                MessageDialog.openInformation(webBrowser.getShell(),
                        RTENLS.rteSpellChecker_SpellChecker,
                        RTENLS.rteSpellChecker_NoNLDirection);
            }
            this.enableBackgroundSpellchecking = false;
            return false;
        }

        if (enableBackgroundSpellchecking) {
            addMisspellingStyle();

            // add DefaultRTEEventListener
            misspellContextMenuListener = new DefaultRTEEventListener();
            // Registered through addDocumentEventListener, so it is cached and attached again to
            // each later document until checking is disabled.
            addDocumentEventListener("contextmenu",
                    misspellContextMenuListener);

            markedMisspelledWordsInWholeDocument();

        } else {
            backgroundSpellChecker.dispose();
            backgroundSpellChecker = null;

            removeMisspellingStyle();
            removeMisspellInfo();

            // remove DefaultRTEEventListener
            if (misspellContextMenuListener != null) {
                removeDocumentEventListener("contextmenu",
                        misspellContextMenuListener);
                misspellContextMenuListener = null;
            }

        }
        // The palette's backgroundspellchecker item is looked up in whichever palette type exists
        // and its pressed state set to match.
        if (_toolPalette != null) {
            if (_toolPalette instanceof ToolPaletteEX) {
                final SToolItem toolitem = ((ToolPaletteEX) _toolPalette)
                        .getToolitem("backgroundspellchecker");
                if (toolitem != null) {
                    toolitem.setSelection(enableBackgroundSpellchecking);
                }
            } else if (_toolPalette instanceof ToolPaletteCommon) {
                final ToolItem toolitem = ((ToolPaletteCommon) _toolPalette)
                        .getToolitem("backgroundspellchecker");
                if (toolitem != null) {
                    toolitem.setSelection(enableBackgroundSpellchecking);
                }
            }
        }

        return true;

    }

    /**
     * Remove all the misspelled word information attached to words.
     */
    public void removeMisspellInfo() {
        // Walks the live SPAN list backwards because each replacement removes a span from it.
        // Every misspelled or no-misspelling span becomes a text node of its trimmed text, so a
        // span holding " teh " becomes teh, and any markup inside the span is flattened.
        NodeList spans = htmlDoc.getElementsByTagName("SPAN");

        for (int i = spans.getLength() - 1; i >= 0; i--) {
            Node node = spans.item(i);
            if (isMisspelledWord(node)
                    || ((JHTMLElement) node).getClassName() != null
                    && "no-misspelling"
                            .equalsIgnoreCase(((JHTMLElement) node)
                                    .getClassName())) {
                Node parent = node.getParentNode();
                String value = getNodeContainedText(node).trim();
                parent.insertBefore(getHtmlDocInstance().createTextNode(value), node);
                parent.removeChild(node);

            }
        }
    }

    private boolean isMisspelledWord(Node node) {
        // True only for an element whose MISSPELLED attribute is exactly 1; the cast means the
        // node must be an element.
        if (((JHTMLElement) node).getAttribute("MISSPELLED") != null
                && "1"
                        .equals((((JHTMLElement) node)
                                .getAttribute("MISSPELLED")))) {
            return true;
        } else {
            return false;
        }
    }

    private void markedMisspelledWordsInWholeDocument() {
        markedMispelledWord(htmlDoc.getBody());
    }

    private void ignoreAll(String ignorWord) {
        // Goes through the body from the start for each occurrence of the word: an occurrence
        // inside a misspelled span has that span replaced by a plain text node, and any other
        // occurrence is stepped over by one character. Nothing happens when the body has no text.
        HTMLElement htmlElement = htmlDoc.getBody();
        if (isMisspelledWord(htmlElement)) {
            return;
        }
        String content = getDocContent(htmlElement);
        if ("".equals(content)) {
            return;
        }

        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = null;

        if (cRangeRes.isTxtRange()) {
            txtRange = cRangeRes.getTxtRange();
            // The range is stretched over the whole body so the search starts at its beginning.
            txtRange.moveToElementText((JHTMLElement) htmlElement);

            String replace = ignorWord;
            while (findText(txtRange, replace)) {
                if (isMisspelledWord(txtRange.parentElement())) {
                    Node node = txtRange.parentElement();
                    Node parent = node.getParentNode();
                    parent.insertBefore(getHtmlDocInstance().createTextNode(replace), node);
                    parent.removeChild(node);
                } else {
                    txtRange.move("character", 1);
                }
            }
        }
    }

    private void autoCorrect(String preword, String nextword) {
        // Walks occurrences of the old word from the start of the body: marked spans are replaced
        // by the correction as text, and the first unmarked occurrence is pasted over with the
        // correction before the loop ends.
        HTMLElement htmlElement = htmlDoc.getBody();
        if (isMisspelledWord(htmlElement)) {
            return;
        }
        String content = getDocContent(htmlElement);
        if ("".equals(content)) {
            return;
        }

        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = null;

        if (cRangeRes.isTxtRange()) {
            txtRange = cRangeRes.getTxtRange();
            txtRange.moveToElementText((JHTMLElement) htmlElement);

            while (findText(txtRange, preword)) {
                // elastic is the length change, 1 for teh to them, and the range then moves
                // elastic + 1 characters past the correction.
                int elastic = nextword.length() - preword.length();
                if (!isMisspelledWord(txtRange.parentElement())) {
                    txtRange.select();
                    txtRange.pasteHTML(nextword);
                    txtRange.move("character", elastic + 1);
                    break;
                } else {

                    Node node = txtRange.parentElement();
                    Node parent = node.getParentNode();
                    parent.insertBefore(getHtmlDocInstance().createTextNode(nextword), node);
                    parent.removeChild(node);
                }
            }
        }
    }

    private void addMisspellingStyle() {
        // Inserts the misspelling rule at index 0 of the first style sheet, creating a sheet when
        // the document has none; index 0 is where removeMisspellingStyle looks for it.
        JStyleSheetList styles = (JStyleSheetList) htmlDoc.getStyleSheets();
        if (styles == null || styles.getLength() == 0) {
            htmlDoc.createStyleSheet("", 0);
        }
        JCSSStyleSheet css = (JCSSStyleSheet) styles.item(0);
        try {
            css.insertRule(MISSPELLING_STYLE_RULE, 0);
        } catch (DOMException e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg04, e);
        }
    }

    private void removeMisspellingStyle() {
        // Deletes the first rule only when its text begins with span.misspelling in any case; 16
        // is the length of that selector.
        JStyleSheetList styles = (JStyleSheetList) htmlDoc.getStyleSheets();
        if (styles == null || styles.getLength() == 0) {
            return;
        }
        JCSSStyleSheet css = (JCSSStyleSheet) styles.item(0);
        if (css == null || css.getCssRules() == null
                || css.getCssRules().getLength() == 0)
            return;
        String rule_txt = css.getCssRules().item(0).getCssText().substring(0,
                16);
        if (rule_txt.equalsIgnoreCase("span.misspelling")) {
            css.deleteRule(0);
        }

    }

    /**
     * DOM contextmenu listener used while background checking is on. On a misspelled word it
     * builds an SWT menu of suggestions, Ignore, Ignore All and an Auto Correct submenu, shows it
     * and cancels the page event; other targets are left to the page.
     */
    private class DefaultRTEEventListener implements EventListener {

        public DefaultRTEEventListener() {
            super();
        }

        public void handleEvent(org.w3c.dom.events.Event event) {
            // Spans marked IGNORED get no menu.
            Node target = getCursorPositionNode();
            if (((JHTMLElement) target).getAttribute("IGNORED") != null
                    && "1".equals((((JHTMLElement) target)
                            .getAttribute("IGNORED")))) {
                return;
            }
            if (isMisspelledWord(target)) {
                // the menu of the last right-click goes, with its submenu
                if (misspellingMenu != null) {
                    misspellingMenu.dispose();
                }
                Menu m_menu = misspellingMenu = new Menu(webBrowser.getShell());
                String suggestionStr = ((JHTMLElement) target)
                        .getAttribute("SUGGESTIONS");

                final String[] suggestions;
                // The stored string is split on /, so the/ten/ gives the and ten; with no
                // suggestions a single disabled placeholder item is shown.
                if (suggestionStr == null || "".equals(suggestionStr))
                    suggestions = new String[] { MISSPELLING_NO_SUGGESTIONS };
                else
                    suggestions = split(suggestionStr, "/");

                for (int i = 0; i < suggestions.length; i++) {
                    final String suggestionText = suggestions[i];
                    MenuItem item = new MenuItem(m_menu, SWT.NONE);
                    item.setText(suggestionText);
                    if (suggestionText
                            .equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS)) {
                        item.setEnabled(false);
                    }

                    item.addSelectionListener(new SelectionListener() {

                        public void widgetSelected(SelectionEvent e) {
                            // The cursor node is read again when the item is chosen, and that node
                            // is replaced by the chosen text.
                            Node node = getCursorPositionNode();
                            invokeBackgroundSpellchecking(node,
                                    BACKGROUNDSPELLCHECKING_CORRECT,
                                    suggestionText);
                        }

                        public void widgetDefaultSelected(SelectionEvent e) {

                        }

                    });
                }

                new MenuItem(m_menu, SWT.SEPARATOR);

                MenuItem ingore = new MenuItem(m_menu, SWT.NONE);
                ingore.setText(RTENLS.rteBgSpellChecker_Ignore);
                ingore.addSelectionListener(new SelectionListener() {
                    public void widgetSelected(SelectionEvent e) {
                        Node node = getCursorPositionNode();

                        // The word Ignore is what the CLEAN mode checks to mark the span IGNORED
                        // instead of unmarking it.
                        invokeBackgroundSpellchecking(node,
                                BACKGROUNDSPELLCHECKING_CLEAN, "Ignore");
                    }

                    public void widgetDefaultSelected(SelectionEvent e) {

                    }

                });

                MenuItem ingore_all = new MenuItem(m_menu, SWT.NONE);
                ingore_all.setText(RTENLS.rteBgSpellChecker_IgnoreAll);
                ingore_all.addSelectionListener(new SelectionListener() {

                    public void widgetSelected(SelectionEvent e) {
                        Node node = getCursorPositionNode();
                        // The word goes on the ignore list so later checks skip it, the clicked
                        // span is unmarked, and ignoreAll clears the other marked copies.
                        String word = getNodeContainedText(node);

                        BackgroundSpellchecking_Ignore_Words.add(word);

                        invokeBackgroundSpellchecking(node,
                                BACKGROUNDSPELLCHECKING_CLEAN, null);

                        ignoreAll(word);

                    }

                    public void widgetDefaultSelected(SelectionEvent e) {

                    }

                });

                new MenuItem(m_menu, SWT.SEPARATOR);

                MenuItem auto_correct = new MenuItem(m_menu, SWT.CASCADE);
                auto_correct.setText(RTENLS.rteBgSpellChecker_AutoCorrect);

                Menu sub_menu = new Menu(webBrowser.getShell(),
                        SWT.DROP_DOWN);

                for (int i = 0; i < suggestions.length; i++) {
                    final String suggestion = suggestions[i];
                    MenuItem item = new MenuItem(sub_menu, SWT.NONE);
                    item.setText(suggestion);
                    if (suggestion.equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS)) {
                        item.setEnabled(false);
                    }

                    item.addSelectionListener(new SelectionListener() {

                        public void widgetSelected(SelectionEvent e) {
                            Node node = getCursorPositionNode();
                            String word = getNodeContainedText(node);

                            // The pair is stored so later checks replace this misspelling
                            // automatically, the clicked span is corrected, and autoCorrect
                            // corrects the other copies.
                            BackgroundSpellchecking_Auto_Correct.put(word,
                                    suggestion);

                            invokeBackgroundSpellchecking(node,
                                    BACKGROUNDSPELLCHECKING_CORRECT, suggestion);

                            autoCorrect(word, suggestion);
                        }

                        public void widgetDefaultSelected(SelectionEvent e) {

                        }

                    });
                }

                auto_correct.setMenu(sub_menu);

                // SWT opens the menu at the pointer; the page event is stopped and cancelled so
                // the page does not handle the right click itself.
                m_menu.setVisible(true);
                event.stopPropagation();
                event.preventDefault();
                return;
            }

        }
    }

    private void fireBGSpellChecker() {
        // Checks the word at the caret unless the character to its right is a letter, that is,
        // unless the caret sits before more of a word; no character at all counts as a non-letter.
        char current = getRightCharacterAtCursor();
        if (current == '\0' || (current != '\0' && !Character.isLetter(current))) {
            int mode = BACKGROUNDSPELLCHECKING_CHECK;
            Node node = getCursorPositionNode();
            if (node != null) {
                invokeBackgroundSpellchecking(node, mode, null);
            }

        }
    }

    private char getRightCharacterAtCursor() {
        // Returns the character right of a collapsed caret by extending the range one character; a
        // non-empty selection, a control selection or the end of the text gives '\0'.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = null;
        if (cRangeRes != null && cRangeRes.isTxtRange()) {
            txtRange = cRangeRes.getTxtRange();
            if (txtRange.getText() != null && txtRange.getText().length() > 0) {
                return '\0';
            }
            txtRange.moveEnd("character", 1);
            String val = txtRange.getText();
            if (val == null || val.equalsIgnoreCase("")) {
                return '\0';
            } else {
                return val.charAt(0);
            }
        }
        return '\0';

    }

    private void invokeBackgroundSpellchecking(Node target, int mode, String word) {
        // Applies one background-checking mode to a node: UPDATE and CLEAN unmark a misspelled
        // span, CLEAN with Ignore marks it IGNORED instead, CLEAN_ALL unmarks the whole document,
        // CORRECT replaces the node with the given word, and CHECK marks misspellings inside it.
        // Null targets are ignored and errors reported.
        if (target == null) {
            return;
        }
        try {

            switch (mode) {
            case BACKGROUNDSPELLCHECKING_UPDATE:
                // The span stays with class no-misspelling, which removeMisspellInfo later
                // flattens.
                if (isMisspelledWord(target)) {
                    ((JHTMLElement) target).setClassName("no-misspelling");
                    ((JHTMLElement) target).removeAttribute("MISSPELLED");
                    ((JHTMLElement) target).removeAttribute("SUGGESTIONS");
                }
                break;
            case BACKGROUNDSPELLCHECKING_CLEAN:
                if (isMisspelledWord(target)) {

                    // With "Ignore" the span keeps its marker but gets IGNORED="1". The
                    // context-menu listener checks for that before showing a menu. The outer HTML
                    // is rebuilt from its first six characters plus everything from the MISSPELLED
                    // attribute onwards (in whatever case the document writes it), which depends
                    // on that attribute appearing in the serialized tag.
                    if (word != null && word.equalsIgnoreCase("Ignore")) {
                        ((JHTMLElement) target).setAttribute("IGNORED", "1");
                        // Trace: for a tag serialized as <SPAN class=misspelling MISSPELLED="1"
                        // IGNORED="1">teh</SPAN> the first six characters "<SPAN " are kept and
                        // everything before MISSPELLED is dropped, so the class and its red
                        // underline go.
                        String format1 = ((JHTMLElement) target).getOuterHTML();
                        String format2 = format1.substring(format1.toLowerCase()
                                .indexOf("misspelled"));
                        String finalStr = format1.substring(0, 6) + format2;
                        ((JHTMLElement) target).setOuterHTML(finalStr);

                    } else {
                        ((JHTMLElement) target).setClassName("no-misspelling");
                        ((JHTMLElement) target).removeAttribute("MISSPELLED");
                        ((JHTMLElement) target).removeAttribute("SUGGESTIONS");
                    }
                }
                break;
            case BACKGROUNDSPELLCHECKING_CLEAN_ALL:
                removeMisspellInfo();
                break;
            case BACKGROUNDSPELLCHECKING_CORRECT:

                // word must not be null here; the whole node is replaced by a text node of the
                // word and the document marked dirty.
                Node parent = target.getParentNode();
                parent.insertBefore(getHtmlDocInstance().createTextNode(word), target);
                parent.removeChild(target);
                dirty = true;

                break;
            case BACKGROUNDSPELLCHECKING_CHECK:
                markedMispelledWord(target);
                break;
            default:
                break;
            }

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg29, e);
        }
    }

    private void markedMispelledWord(Node htmlElement) {

        int type = BACKGROUNDSPELLCHECKING_CHECK;
        Node htmlObj2 = htmlElement;
        if (htmlElement.getNodeType() == Node.TEXT_NODE) {
            return;
        }
        if (htmlObj2 instanceof JHTMLElement
                && isMisspelledWord(htmlObj2)) {
            return;
        }

        String content = getDocContent(htmlObj2);
        if ("".equals(content)) {
            return;
        }

        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        JHTMLTxtRange txtRange = null;

        if (cRangeRes.isTxtRange()) {
            txtRange = cRangeRes.getTxtRange();
            txtRange.moveToElementText((JHTMLElement) htmlObj2);

            String strContent = txtRange.getText();
            MisspelledWord[] words = null;

            words = this.getMisSpelledWords(strContent);
            if (words == null) {
                return;
            }

            for (int i = 0; i < words.length; i++) {
                MisspelledWord word = words[i];
                String misspelledWord = word.getWord();

                if (BackgroundSpellchecking_Ignore_Words
                        .contains(misspelledWord)) {
                    // Ignored words are only stepped past by one character; the range is not
                    // searched for them.
                    txtRange.move("character", 1);
                    continue;
                } else if (BackgroundSpellchecking_Auto_Correct
                        .containsKey(misspelledWord)) {

                    if (findEntiredText(txtRange, words[i], strContent)) {
                        String correctedWord = (String) BackgroundSpellchecking_Auto_Correct
                                .get(misspelledWord);
                        int elastic = correctedWord.length()
                                - misspelledWord.length();

                        txtRange.pasteHTML(correctedWord);
                        // The range moves past the correction: for teh to them elastic is 1, so it
                        // moves 2 characters.
                        txtRange.move("character", elastic + 1);
                    }

                    continue;
                }

                String[] suggestions = word.getSuggestions();
                if (suggestions == null) {
                    // A word without a suggestion array ends the pass, leaving later words of this
                    // node unmarked.
                    return;
                }
                int count;
                // At most MAX_SUGGESTION_NUM are kept: 8 suggestions give the first 5, while 2
                // give both.
                if (suggestions.length < MAX_SUGGESTION_NUM) {
                    count = suggestions.length;
                } else {
                    count = MAX_SUGGESTION_NUM;
                }

                StringBuilder suggestionNetString = new StringBuilder(
                        count * 12);
                for (int j = 0; j < count; j++) {
                    // Each suggestion is followed by /, as in the/ten/, the form split reads back.
                    suggestionNetString.append(suggestions[j]).append("/");
                }
                if (findEntiredText(txtRange, words[i], strContent)) {
                    // A word already inside a marked span only gets its suggestions refreshed.
                    if (isMisspelledWord(txtRange.parentElement())) {
                        ((JHTMLElement) txtRange.parentElement()).setAttribute(
                                "SUGGESTIONS", suggestionNetString.toString());
                        txtRange.move("character", 1);
                        continue;
                    }
                    JHTMLElement htmlSpan = (JHTMLElement) getHtmlDocInstance().createElement(
                            "span");
                    htmlSpan.setAttribute("CLASS", "misspelling");
                    htmlSpan.setAttribute("MISSPELLED", "1");
                    htmlSpan.setAttribute("SUGGESTIONS", suggestionNetString
                            .toString());

                    htmlSpan.appendChild(getHtmlDocInstance().createTextNode(misspelledWord));
                    // The new span is pasted as HTML over the found word.
                    txtRange.pasteHTML(htmlSpan.getOuterHTML());
                    txtRange.move("character", 1);
                }

            }

        }
    }

    private boolean findEntiredText(JHTMLTxtRange txtRange,
            MisspelledWord word, String strContent) {
        int flag = 6;
        int findDirection = 1;
        int startCoddent = word.getBeginIndex();
        int endCoddent = word.getEndIndex();
        int leftAdj = startCoddent == 0 ? 0 : -1;
        int rightAdj = endCoddent == strContent.length() ? 0 : +1;

        String orgContent = strContent.substring(startCoddent + leftAdj,
                endCoddent + rightAdj).trim();

        boolean isFound = txtRange.findText(word.getWord(), findDirection, flag);
        if (!isFound) {
            // When the first search finds nothing it retries with -4, the value the dialogs name
            // FIND_MATCHCASE, applying the same context test.
            flag = -4;
            isFound = txtRange.findText(word.getWord(), findDirection, flag);
            if (isFound) {

                while (isFound) {
                    JHTMLTxtRange rangeTemp = txtRange
                            .duplicate();
                    rangeTemp.moveStart("character", leftAdj);
                    rangeTemp.moveEnd("character", rightAdj);

                    String findText = rangeTemp.getText().trim();

                    isFound = findText.equalsIgnoreCase(orgContent);
                    if (isFound) {
                        break;
                    } else {
                        txtRange.move("character", 1);
                        isFound = txtRange.findText(word.getWord(),
                                findDirection, flag);
                    }
                }
                return isFound;
            }
        } else {
            while (isFound) {
                
                JHTMLTxtRange rangeTemp = txtRange.duplicate();
                rangeTemp.moveStart("character", leftAdj);
                rangeTemp.moveEnd("character", rightAdj);
                String findText = rangeTemp.getText().trim();
                isFound = findText.equalsIgnoreCase(orgContent);
                if(isFound)
                    break;
                else
                {
                    txtRange.move("character", 1);
                    isFound = txtRange.findText(word.getWord(), findDirection,flag);
                }             
            }
            return isFound;
        }

        return isFound;
    }

    private boolean findText(JHTMLTxtRange txtRange, String word) {
        // Looks for the next occurrence with flag 6, then with -4; a -4 match only counts when an
        // apostrophe directly precedes or follows it, as in 'teh or teh'. Rejected matches step
        // the range one character and return false, which ends the caller's loop.
        boolean resu = true;
        int flag = 6;
        int findDirection = 1;

        resu = txtRange.findText(word, findDirection, flag);
        if (!resu) {
            flag = -4;
            resu = txtRange.findText(word, findDirection, flag);
            if (resu) {
                JHTMLTxtRange rangeTemp = txtRange.duplicate();
                rangeTemp.moveStart("character", -1);
                String findText = rangeTemp.getText();
                resu = findText.equalsIgnoreCase("'" + word);
                if (!resu) {
                    rangeTemp.moveStart("character", 1);
                    rangeTemp.moveEnd("character", 1);
                    findText = rangeTemp.getText();
                    resu = findText.equalsIgnoreCase(word + "'");
                    if (!resu) {
                        txtRange.move("character", 1);
                    }
                }
            } else {
                txtRange.move("character", 1);
            }
        }
        return resu;

    }

    private MisspelledWord[] getMisSpelledWords(String content) {
        MisspelledWord[] result = null;
        result = backgroundSpellChecker.checkSpelling(content,
                5, false);

        return result;
    }

    public void setSpellCheckerLocale(String locale) {
        // Only stored: the spell-check dialog picks it up on its next run, while an enabled
        // background checker keeps its locale until checking is turned on again.
        this.localeCode = locale;

    }

    private void addTranslateAcceleratorListener() {
        // There is no install-once flag here, so each call adds another keydown hook to the
        // current page; setupListeners calls it once per completed load.
        try {
            if (webBrowser == null)
                return;

            // The capture-phase keydown hook forwards Ctrl+V and Tab to Java, and it blocks the
            // browser's default handling of both: paste() does the pasting.
            webBrowser.execute(""
                    + "document.addEventListener('keydown', function(e) {"
                    + "  if (e.ctrlKey && (e.key === 'v' || e.key === 'V')) {"
                    + "    if (window.rteCallJava) {"
                    + "      window.rteCallJava('PASTE', []);"
                    + "    }"
                    + "    e.preventDefault();"
                    + "  }"
                    + "  if (e.key === 'Tab') {"
                    + "    if (window.rteCallJava) {"
                    + "      window.rteCallJava('TAB', [e.shiftKey]);"
                    + "    }"
                    + "    e.preventDefault();"
                    + "  }"
                    + "}, true);");

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg26, e);
        }

    }

    /*
     * 注入脚本，将页面中的按键事件转发给 Java。
     */
    private void initEventTransfer() throws RTEException {
        // __rte_getHtml is defined again on every call, while the key hooks are guarded by a
        // window flag, so a page gets them once. Both keydown and keyup are sent with key code,
        // Ctrl, Shift and Alt, in that order, but handleCallJava acts on KEY_UP only.
        try {
            if (webBrowser == null)
                return;

            // __rte_getHtml gives the document's HTML to getSourceContent.
            webBrowser.execute(""
                    + "window.__rte_getHtml = function() {"
                    + "  return document.documentElement.outerHTML;"
                    + "};"
                    + "if (!window.__rteKeyHandlerInstalled) {"
                    + "  window.__rteKeyHandlerInstalled = true;"
                    + "  function sendKey(type, e) {"
                    + "    if (window.rteCallJava) {"
                    + "      window.rteCallJava(type, ["
                    + "        e.keyCode || e.which,"
                    + "        e.ctrlKey,"
                    + "        e.shiftKey,"
                    + "        e.altKey"
                    + "      ]);"
                    + "    }"
                    + "  }"
                    + "  document.addEventListener('keydown', function(e) {"
                    + "    sendKey('KEY_DOWN', e);"
                    + "  }, true);"
                    + "  document.addEventListener('keyup', function(e) {"
                    + "    sendKey('KEY_UP', e);"
                    + "  }, true);"
                    + "}");

        } catch (Exception ex) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg26, ex);
        }
    }

    /**
     * Handles what the page scripts send through rteCallJava, as IE's accelerator and keyup
     * listeners do. Key listeners are fed from the SWT KeyDown/KeyUp events, so not here.
     */
    private void handleCallJava(String type, Object[] args) {
        // PASTE runs the editor's paste, including its Notes-table handling.
        if ("PASTE".equals(type)) {
            paste();
        } else if ("TAB".equals(type)) {
            // Shift+Tab moves focus to the previous control; in a read-only editor a plain Tab
            // does nothing, since the page hook already cancelled it.
            if (Boolean.TRUE.equals(args[0])) {
                webBrowser.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
            } else if (!isReadOnly) {
                // a tab is inserted as four spaces, except in a control selection
                JHTMLSelection.CreateRangeResult rngRes = htmlDoc.getSelection().createRange();
                if (rngRes.isTxtRange()) {
                    rngRes.getTxtRange().setText("    ");
                }
            }
        } else if ("KEY_UP".equals(type)) {
            int keyCode = ((Number) args[0]).intValue();
            // indexOf takes the key code as a character, so Ctrl with key code 66, the code of B,
            // is found in the list; 85, 73, 88 and 86 match U, I, X and V the same way.
            boolean ctrl = Boolean.TRUE.equals(args[1]);
            // Navigation and deletion keys, and Ctrl with U, B, I, X or V, change the cursor info.
            if (!isReadOnly && cursorInfoChangedListeners.size() > 0
                    && (keyCode >= 33 && keyCode <= 40 || keyCode == 8 || keyCode == 46
                            || ctrl && "uUbBiIxXvV".indexOf(keyCode) >= 0)) {
                fireCursorInfoChangedEvent();
            }
            if (!isReadOnly && enableBackgroundSpellchecking) {
                // Keys 33 to 40 check the word at the caret when its right-hand neighbour is not a
                // letter.
                if (keyCode >= 33 && keyCode <= 40) {
                    fireBGSpellChecker();
                }
                boolean wordEnd = keyCode == 32 || keyCode == 13
                        || keyCode >= 186 && keyCode <= 192 || keyCode >= 218 && keyCode <= 222;
                // tab, space, enter and punctuation keys end a word
                if (wordEnd || keyCode == 9) {
                    // A word-ending key checks the element at the caret; Tab joins the word-ending
                    // keys here but not in the unmarking step below.
                    Node node = getCursorPositionNode();
                    if (node == null) {
                        return;
                    }
                    invokeBackgroundSpellchecking(node, BACKGROUNDSPELLCHECKING_CHECK, null);
                    // Enter moves to a new paragraph, so the previous paragraph is checked too.
                    Node parentNode = keyCode == 13 ? getcurrentParagraphNode(node) : null;
                    if (parentNode != null && parentNode.getPreviousSibling() != null) {
                        invokeBackgroundSpellchecking(parentNode.getPreviousSibling(),
                                BACKGROUNDSPELLCHECKING_CHECK, null);
                    }
                }
                // Letter keys, word-ending keys and key code 46 unmark the span at the caret, so
                // editing a marked word removes its underline until it is checked again. Key codes
                // are compared with the character codes of a to z and A to Z, that is 97 to 122
                // and 65 to 90.
                if (wordEnd || keyCode == 46 || keyCode >= 'a' && keyCode <= 'z'
                        || keyCode >= 'A' && keyCode <= 'Z') {
                    invokeBackgroundSpellchecking(getCursorPositionNode(),
                            BACKGROUNDSPELLCHECKING_UPDATE, null);
                }
                // Key code 8 unmarks the element at the caret and, when it is an element, that
                // node's next sibling.
                if (keyCode == 8) {
                    Node node = getCursorPositionNode();
                    if (node != null && node.getNextSibling() instanceof JHTMLElement) {
                        invokeBackgroundSpellchecking(node.getNextSibling(),
                                BACKGROUNDSPELLCHECKING_CLEAN, null);
                    }
                    invokeBackgroundSpellchecking(node, BACKGROUNDSPELLCHECKING_CLEAN, null);
                }
            }
        }
    }

    /**
     * return the node of current parsed paragraph
     * 
     */
    protected Node getcurrentParagraphNode(Node target) {
        // Climbs from the node to the nearest paragraph element; reaching the body, or a node with
        // no parent, returns the starting node instead.
        Node presumedParagraph = target;
        do {

            if (target.getParentNode() == null) {
                return presumedParagraph;
            }
            target = target.getParentNode();
            if (target instanceof JHTMLParagraphElement) {
                return target;
            } else if (target instanceof JHTMLBodyElement) {
                return presumedParagraph;
            }
        } while (true);

    }

    private void recursionUpdateMisspelledWord(Node parentElemet, int mode) {
        // Depth first: each marked span gets the mode applied without its children being visited,
        // any other node is searched further, and a childless element is checked itself.
        if (parentElemet.getChildNodes() == null
                || parentElemet.getChildNodes().getLength() == 0) {
            if (parentElemet.getNodeType() != Node.TEXT_NODE
                    && ((JHTMLElement) parentElemet)
                            .getAttribute("MISSPELLED") != null
                    && "1".equals((((JHTMLElement) parentElemet)
                            .getAttribute("MISSPELLED")))) {
                invokeBackgroundSpellchecking(parentElemet, mode, null);
                return;
            }
            return;
        }
        for (int c = 0; c < parentElemet.getChildNodes().getLength(); c++) {
            Node node = parentElemet.getChildNodes().item(c);
            if (node == null) {
                continue;
            }

            if (node.getNodeType() != Node.TEXT_NODE
                    && ((JHTMLElement) node).getAttribute("MISSPELLED") != null
                    && "1"
                            .equals((((JHTMLElement) node)
                                    .getAttribute("MISSPELLED")))) {
                invokeBackgroundSpellchecking(node, mode, null);
            } else {
                recursionUpdateMisspelledWord(node, mode);
            }
        }

    }    

    public void addKeyListener(KeyListener keyListener) {
        // Overrides the composite's key listeners: listeners are kept in keylisteners and fed from
        // the browser's key events, and adding one twice has no effect.
        if (keylisteners == null) {
            keylisteners = new Vector();
        }
        if (!keylisteners.contains(keyListener)) {
            keylisteners.addElement(keyListener);
        }
    }

    public void removeKeyListener(KeyListener keyListener) {
        if (keylisteners != null && keylisteners.contains(keyListener)) {
            keylisteners.removeElement(keyListener);
        }
    }

    public boolean doesSelectionExists() {
        // True only when a range exists and is not collapsed; a script failure or any non-Boolean
        // result gives false.
        try {
            Object ok = webBrowser.evaluate(
                    "return (function() {" +
                            "  var sel = window.getSelection();" +
                            "  if (!sel) return false;" +
                            "  if (sel.rangeCount === 0) return false;" +
                            "  return !sel.getRangeAt(0).collapsed;" +
                            "})();");

            return Boolean.TRUE.equals(ok);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private void insertElementAtSelection(Element newElement) {
        // For a text selection the element's outer HTML is pasted, so the page gets a copy and the
        // passed element stays detached; for a control selection the element itself goes after the
        // last selected control.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc
                .getSelection().createRange();
        if (cRangeRes.isTxtRange()) {
            JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
            JHTMLTxtRange cloneTextRange = txtRange.duplicate();
            cloneTextRange.pasteHTML(((JHTMLElement) newElement).getOuterHTML());
        } else {
            JHTMLControlRange controlRange = cRangeRes.getControlRange();
            HTMLElement element = controlRange.item(controlRange.getLength() - 1);
            Node prevNode = element.getNextSibling();
            element.getParentNode().insertBefore(newElement, prevNode);

        }
        dirty = true;
    }

    private String getDocContent(Node htmlElement) {
        // Collects text depth first with a space before every text node and before each child
        // element's text: for <p>a<b>b</b></p> the result is " a  b". A null node gives an empty
        // string.
        if (htmlElement == null) {
            return "";
        }
        StringBuilder contentBuffer = new StringBuilder(128);
        if (htmlElement.getChildNodes() == null
                || htmlElement.getChildNodes().getLength() == 0) {
            if (htmlElement.getNodeType() == Node.TEXT_NODE) {
                contentBuffer.append(" ");
                contentBuffer.append(htmlElement.getNodeValue());
            }
        } else {
            for (int ind = 0; ind < htmlElement.getChildNodes().getLength(); ind++) {
                if (htmlElement.getChildNodes().item(ind) == null)
                    continue;

                if (htmlElement.getChildNodes().item(ind).getNodeType() == Node.TEXT_NODE) {
                    try {
                        contentBuffer.append(" ");
                        contentBuffer.append(htmlElement.getChildNodes().item(
                                ind).getNodeValue());
                    } catch (DOMException e) {

                        RTEExceptionHelper.handleRTEException(Level.INFO, RTENLS.Err_Msg16, e);
                    }
                } else {
                    contentBuffer.append(" ");
                    contentBuffer.append(getDocContent(htmlElement
                            .getChildNodes().item(ind)));
                }
            }
        }

        String ret = contentBuffer.toString();

        return ret;
    }

    private String getNodeContainedText(Node htmlElement) {
        // Joins the text nodes under a node with no added spaces, turning each br into a single
        // space, so te<br>h gives "te h".
        StringBuilder contentBuffer = new StringBuilder(128);

        if (htmlElement.getChildNodes() == null) {
            return contentBuffer.toString();
        } else {
            for (int ind = 0; ind < htmlElement.getChildNodes().getLength(); ind++) {
                if (htmlElement.getChildNodes().item(ind) == null)
                    continue;

                if (htmlElement.getChildNodes().item(ind).getNodeType() == Node.TEXT_NODE) {
                    try {
                        contentBuffer.append(htmlElement.getChildNodes().item(
                                ind).getNodeValue());
                    } catch (DOMException e) {
                        RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg19, e);
                    }
                } else if (htmlElement.getChildNodes().item(ind) instanceof JHTMLBRElement) {
                    contentBuffer.append(" ");

                } else {
                    contentBuffer
                            .append(getNodeContainedText(htmlElement
                                    .getChildNodes().item(ind)));
                }
            }
        }

        String ret = contentBuffer.toString();

        return ret;
    }

    private String[] split(String original, String separator) {

        if (original == null || separator == null)
            return new String[0];

        StringTokenizer st = new StringTokenizer(original,
                separator);
        Vector v = new Vector();
        int ind = 0;
        while (st.hasMoreTokens()) {
            v.add(ind++, st.nextToken());
        }
        String[] ret = new String[ind];
        for (int ind2 = 0; ind2 < ind; ind2++)
            ret[ind2] = (String) v.get(ind2);

        return ret;
    }

    /**
     * Makes a text selection.
     * 
     * @param searchText
     *                the search text
     * @param bForward
     *                the direction
     */
    public boolean makeSelection(String searchText, boolean bForward) {
        // Only a text selection is searched. Forward moves the range start by -1 textedit unit,
        // backward moves it one character on; findText then runs with count 1 and flag 6, and a
        // match becomes the selection.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc.getSelection().createRange();
        if (!cRangeRes.isTxtRange()) {
            return false;
        }
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
        if (bForward) {
            txtRange.moveStart("textedit", -1);
        } else {
            txtRange.moveStart("character", 1);
        }
        boolean result = txtRange.findText(searchText, 1, 6);
        if (result) {
            txtRange.select();
        }
        return result;
    }

    /**
     * Replace selection with specified text.
     * 
     * @param s
     *                the replace text
     */
    public void replace(String s) {
        // The text is pasted as HTML over a text selection; control selections are ignored and
        // leave dirty unchanged.
        JHTMLSelection.CreateRangeResult cRangeRes = htmlDoc.getSelection()
                .createRange();
        if (!cRangeRes.isTxtRange())
            return;
        JHTMLTxtRange txtRange = cRangeRes.getTxtRange();
        txtRange.pasteHTML(s);

        dirty = true;
        if(this.enableBackgroundSpellchecking)
        {
            invokeBackgroundSpellchecking(getCursorPositionNode(),BACKGROUNDSPELLCHECKING_UPDATE,null);
        }
    }

    public String getAllTextString(){
        // Text of the body as built by getDocContent, with a space before each text node.
        return getDocContent(htmlDoc.getBody());
    }

    public Element createHTMLElement(String tagName) {
        return getHtmlDocInstance().createElement(tagName);
    }

    public Element queryHTMLElementByID(String elementId) {
        return getHtmlDocInstance().getElementById(elementId);
    }

    public void removeHTMLElement(Element element) {
        // The element must have a parent, since it is removed through it.
        element.getParentNode().removeChild(element);
        dirty = true;
    }

    /**
     * Loads a URL and waits for it, pumping UI events, until the load completes or the wait runs
     * out.
     */
    public void setUrl(String urlLocation) {

        if (webBrowser == null || webBrowser.isDisposed()) {
            return;
        }
        // As in the IE editor, a blank URL, an ftp URL or a missing file loads about:blank.
        if (urlLocation == null || urlLocation.trim().isEmpty()) {
            urlLocation = "about:blank";
        } else if (!urlLocation.equalsIgnoreCase("about:blank")) {
            try {
                // Text that is not a URL is treated as a file path: a missing file becomes
                // about:blank, and an existing path is passed on unchanged.
                if (new URL(urlLocation).getProtocol().equalsIgnoreCase("ftp"))
                    urlLocation = "about:blank";
            } catch (Exception e) {
                if (!new File(urlLocation).exists())
                    urlLocation = "about:blank";
            }
        }

        // isLoadCompleted is cleared so the loop below waits for this load, and
        // isInternalNavigation makes the location listener accept it.
        isLoadCompleted = false;
        isInternalNavigation = true;
        isUrlSetting = true;
        OS.setEnableDumpNativeException(true);
        webBrowser.setUrl(urlLocation);
        int timeOutIndex = 0;
        // The event loop is pumped in 5 ms slices until the load completes, with a limit of 1000
        // iterations, which is a wait of at least about 5 seconds.
        while (!isLoadCompleted) {
            if (timeOutIndex >= 1000)
                break;
            Shell shell = null;
            // A failure to get the shell still counts towards the limit.
            try {
                shell = this.getShell();
            } catch (Exception e) {
                timeOutIndex++;
                continue;
            }
            runLoopTimer(shell, 5);
            timeOutIndex++;
        }
        OS.setEnableDumpNativeException(false);
    }

    public void addCompletedListener(final RTEEventListener listener) {
        // Wraps the listener in a progress listener that sends it a type 8 event on each completed
        // load. Adding the same listener twice registers two wrappers while the map keeps only the
        // second, so removeCompletedListener removes only that one.
        if (webBrowser == null || listener == null)
            return;

        ProgressListener l = new ProgressListener() {

            public void changed(ProgressEvent event) {
            }

            public void completed(ProgressEvent event) {
                try {
                    RTEEvent evt = new RTEEvent();
                    evt.setType(8);
                    listener.handleEvent(evt);
                } catch (Exception e) {
                    RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg31, e);
                }
            }
        };

        completedListener.put(listener, l);
        webBrowser.addProgressListener(l);
    }

    public void removeCompletedListener(final RTEEventListener listener) {
        if (webBrowser == null || listener == null)
            return;

        // A listener that was never added is ignored.
        ProgressListener l = (ProgressListener) completedListener.remove(listener);
        if (l == null)
            return;

        webBrowser.removeProgressListener(l);
    }

    /**
     * Registers the specified event type with the event target
     * (useCapture=true)
     * 
     * @param target
     *                an Element target
     * @param type
     *                the type of event.
     * @param listener
     *                an EventListener to add
     */
    public void addListener(Element target, String type,
            EventListener listener) {
        ((JHTMLElement) target).addEventListener(type, listener, true);
    }

    /**
     * Removes the event type from the event target (useCapture=true)
     * 
     * @param target
     *                an Element target
     * @param type
     *                the type of event.
     * @param listener
     *                an EventListener to remove
     */
    public void removeListener(Element target, String type,
            EventListener listener) {
        ((JHTMLElement) target).removeEventListener(type, listener, true);
    }

    // add for html dom event listeners
    public void addDocumentEventListener(String type, EventListener listener)
            throws RTEException {
        // Before a document exists the call does nothing and the listener is not remembered.
        // Otherwise it is attached in the capture phase and cached by event type, so
        // initializeListeners attaches it again to every later document.
        if (htmlDoc == null) {
            return;
        }

        try {
            htmlDoc.addEventListener(type, listener, true);
            // /keep these configuration informations in the cache
            ArrayList list = (ArrayList) documentEventListeners.remove(type);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(listener);
            documentEventListeners.put(type, list);

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
        }
    }

    public void removeDocumentEventListener(String type, EventListener listener)
            throws RTEException {
        if (htmlDoc == null) {
            return;
        }

        try {
            // Removes one cached entry of the listener for that type; the type keeps its list,
            // even when empty.
            htmlDoc.removeEventListener(type, listener, true);
            // /keep these configuration informations in the cache
            ArrayList list = (ArrayList) documentEventListeners.remove(type);
            if (list == null) {
                list = new ArrayList();
            }
            list.remove(listener);
            documentEventListeners.put(type, list);
        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
        }
    }

    private void removeAllDocEventListenerFromCurrentDoc() throws RTEException {
        // Detaches the cached user listeners from the current document but keeps the cache, so
        // they return with the next document.
        final String id = "removeAllDocEventListenerFromCurrentDoc";
        if (htmlDoc == null) {
            return;
        }

        try {

            for (Iterator iter = documentEventListeners.keySet().iterator(); iter
                    .hasNext();) {
                String type = (String) iter.next();
                ListIterator it = ((ArrayList) documentEventListeners.get(type))
                        .listIterator();
                while (it.hasNext()) {
                    EventListener listener = (EventListener) it.next();
                    htmlDoc.removeEventListener(type, listener,true);

                }
            }

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
        }
    }

    private void addAllDocEventListenerToCurrentDoc() throws RTEException {
        // Attaches every cached user listener to the current document in the capture phase.
        final String id = "addAllDocEventListenerToCurrentDoc";
        if (htmlDoc == null) {
            return;
        }

        try {
            for (Iterator iter = documentEventListeners.keySet().iterator(); iter
                    .hasNext();) {
                String type = (String) iter.next();
                ListIterator it = ((ArrayList) documentEventListeners.get(type))
                        .listIterator();
                while (it.hasNext()) {
                    EventListener listener = (EventListener) it.next();
                    htmlDoc.addEventListener(type, listener,true);

                }

            }

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
        }
    }

    public void removeAllDocumentEventListener() throws RTEException {
        // Unlike the private variant, this also empties the cache, so the listeners do not come
        // back on later loads.
        final String id = "removeAllDocumentEventListener";
        if (htmlDoc == null) {
            return;
        }

        try {

            for (Iterator iter = documentEventListeners.keySet().iterator(); iter
                    .hasNext();) {
                String type = (String) iter.next();
                ListIterator it = ((ArrayList) documentEventListeners.get(type))
                        .listIterator();
                while (it.hasNext()) {
                    EventListener listener = (EventListener) it.next();
                    htmlDoc.removeEventListener(type, listener, true);

                }

            }

            documentEventListeners.clear();

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
        }
    }

    protected void addSystemDocumentEventListener(String type,
            EventListener listener) throws RTEException {
        if (htmlDoc == null) {
            return;
        }

        try {
            htmlDoc.addEventListener(type, listener, true);
            // /keep these configuration informations in the cache
            ArrayList list = (ArrayList) systemDocumentEventListeners
                    .remove(type);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(listener);
            systemDocumentEventListeners.put(type, list);

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
        }
    }

    private void removeAllSystemDocumentEventListener() throws RTEException {
        // Removes the internal listeners from the current document and empties their cache;
        // setupListeners then adds fresh ones.
        final String id = "removeAllSystemDocumentEventListener";
        if (htmlDoc == null) {
            return;
        }

        try {

            for (Iterator iter = systemDocumentEventListeners.keySet()
                    .iterator(); iter.hasNext();) {
                String type = (String) iter.next();
                ListIterator it = ((ArrayList) systemDocumentEventListeners
                        .get(type)).listIterator();
                while (it.hasNext()) {
                    EventListener listener = (EventListener) it.next();
                    htmlDoc.removeEventListener(type, listener, true);
                }
            }

            systemDocumentEventListeners.clear();

        } catch (Exception e) {
            RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
        }
    }

    public String queryCommandValue(String cmdID) {
        // The document's Variant2 answer as converted by getCommandValue; null for types it does
        // not handle.
        String value = getCommandValue(getHtmlDocInstance().queryCommandValue(cmdID));

        return value;
    }

    public boolean queryCommandSupported(String cmdID) {
        boolean result = getHtmlDocInstance().queryCommandSupported(cmdID);

        return result;
    }

    public boolean queryCommandState(String cmdID) {
        boolean state = getHtmlDocInstance().queryCommandState(cmdID);
        return state;
    }

    public boolean queryCommandIndeterm(String cmdID) {
        boolean state = getHtmlDocInstance().queryCommandIndeterm(cmdID);
        return state;
    }

    public boolean queryCommandEnabled(String cmdID) {
        boolean state = getHtmlDocInstance().queryCommandEnabled(cmdID);
        return state;
    }

    private String getCommandValue(Variant2 val) {

        Variant2 variant = val;
        String result;
        try {
            // Booleans become true or false, strings pass through, and 2-byte integers, 4-byte
            // integers and floats become their decimal text; any other type, or an error while
            // reading, gives null.
            switch (variant.getType()) {
            case OLE.VT_BOOL:
                result = variant.getBoolean() ? "true" : "false";

                return result;

            case OLE.VT_BSTR:
                result = variant.getString();
                return result;

            case OLE.VT_I2:
                result = String.valueOf(variant.getShort());
                return result;

            case OLE.VT_I4:
                result = String.valueOf(variant.getInt());
                return result;

            case OLE.VT_R4:
                result = String.valueOf(variant.getFloat());
                return result;

            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public void setToolBarBackColor(String rgbValue) {
        if (this._toolPalette != null) {
            try {
                // Only seven-character #RRGGBB strings are used: #FF8000 gives RGB(255, 128, 0).
                // Other lengths are ignored and bad hex digits end in the empty catch; a colour
                // change also marks the document dirty.
                if (rgbValue.length() == 7) {
                    int color = Integer
                            .parseInt(rgbValue.substring(1, 7), 16);
                    RGB swtRGB = new RGB((color & 0x00FF0000) >> 16,
                            (color & 0x0000FF00) >> 8, color & 0x000000FF);
                    Color newBackGround = new Color(Display.getCurrent(), swtRGB);

                    this._toolPalette.setBarBackGround(newBackGround);
                    ((Composite) this._toolPalette).setBackground(newBackGround);

                    dirty = true;
                }

            } catch (Exception e) {
                // "The usage of rgbString is not correct or the rgbString is null."
            }
        }
    }

    /**
     * @see com.ibm.rcp.rte.RichTextEditor#isBackgroundSpellcheckingEnabled()
     */
    public boolean isBackgroundSpellcheckingEnabled() {

        return this.enableBackgroundSpellchecking;
    }

    /**
     * @see com.ibm.rcp.rte.RichTextEditor#addNavigationListener(NavigationEventListener)
     */
    public void addNavigationListener(NavigationEventListener listener) {
        navigationListeners.add(listener);
    }

    /**
     * @see com.ibm.rcp.rte.RichTextEditor#removeNavigationListener(NavigationEventListener)
     */
    public void removeNavigationListener(NavigationEventListener listener) {
        navigationListeners.remove(listener);
    }

    private void fireNavigationEvent(NavigationEvent event) {
        // All listeners get the same event in registration order, so the doit of the last one to
        // set it decides.
        for (int i = 0; i < navigationListeners.size(); i++) {
            ((NavigationEventListener) navigationListeners.get(i))
                    .navigate(event);
        }
    }

    /**
     * @see com.ibm.rcp.rte.RichTextEditor#lockToolBar(boolean)
     */
    public void lockToolBar(boolean lock) {
        if (_toolPalette != null)
            _toolPalette.setLocked(lock);
    }

    public boolean isToolBarLocked() {
        if (_toolPalette != null) {
            return (_toolPalette.getLocked());
        } else
            return false;
    }

    protected void initializeListeners() {

        try {
            // Listeners are cleared from the old document before they are set up on the new one,
            // which is then made editable unless read-only. The finally block marks loading as
            // done even when setup fails.
            clearListeners();
            // The newly loaded page's document and window replace the old ones, whose listeners
            // clearListeners removed just before.
            htmlDoc = webBrowser.getDocument();
            htmlWin = webBrowser.getHTMLWindow();
            setupListeners();
            if (!isReadOnly) {
                // Design mode makes the whole document editable.
                htmlDoc.setDesignMode("On");
            }
            setReadOnly(isReadOnly);
            // a new document brings a new stylesheet, so the misspelling rule is added again
            if (enableBackgroundSpellchecking) {
                addMisspellingStyle();
            }
            isLoadCompleted = true;
            isLoading = false;
        } catch (RTEException e) {
            RTEExceptionHelper.handleRTEException(Level.WARNING,
                    RTENLS.Err_Msg01, e);
        } catch (Exception e) {
            RTEExceptionHelper.handleRTEException(Level.WARNING,
                    RTENLS.Err_Msg01, e);
        } finally {
            isLoadCompleted = true;
            isLoading = false;
        }

    }

    public void widgetDisposed(DisposeEvent e) {
        // Detaches the DOM listeners and every completed-listener wrapper; the editor's own
        // progress and location listeners stay on the browser.
        if (webBrowser != null) {
            clearListeners();

            Iterator it = completedListener.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                webBrowser
                        .removeProgressListener((ProgressListener) entry.getValue());
            }
            completedListener.clear();

        }
    }

    public EdgeBrowser getWebBrowser() {

        return webBrowser;
    }

    public void disableDefaultDropHandler() {
        // Adds capture-phase dragenter and dragover handlers to the body that cancel the default
        // action; a page without a body gets none. The type 8 listener calls this after each
        // completed load.
        webBrowser.execute(""
                + "if (document.body) {"
                + "  ['dragenter', 'dragover'].forEach(function(type) {"
                + "    document.body.addEventListener(type, function(e) {"
                + "      e.preventDefault();"
                + "    }, true);"
                + "  });"
                + "}");
    }

}
