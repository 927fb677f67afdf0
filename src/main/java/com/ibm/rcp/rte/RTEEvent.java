package com.ibm.rcp.rte;

import java.util.HashMap;

/**
 * An event of the rich text editor: drag start (3), drag over (4), drop (5), cut (6), paste (7),
 * load completed (8) and cursor info changed (9). A listener sets doIt to false to veto.
 */
public class RTEEvent {

	/** The commands whose values a cursor info changed event carries, keyed by these names. */
	public static final String[] TEXT_ATTRIBUTE_COMMANDS = { "fontname", "fontsize", "bold", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"italic", "underline", "strikethrough", "forecolor", "backcolor", "justifyleft", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"justifycenter", "justifyright", "justifyfull", "insertorderedlist", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"insertunorderedlist", "ltr", "rtl" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Starts true, so the action goes ahead unless a listener vetoes it.
	 */
	public boolean doIt = true;

	private int type;

	/**
	 * Filled for cursor info changed events, keyed by TEXT_ATTRIBUTE_COMMANDS; values are strings
	 * such as "TRUE", "FALSE" or "5".
	 */
	private HashMap textAttributes;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public HashMap getTextAttributes() {
		return textAttributes;
	}

	public void setTextAttributes(HashMap textAttributes) {
		this.textAttributes = textAttributes;
	}
}
