package com.ibm.rcp.rte.internal.spellchecker;

import com.ibm.rcp.rte.internal.EdgeRichTextEditor;

import org.eclipse.swt.widgets.Shell;

/**
 * The spell checker of an EdgeRichTextEditor: RTESpellChecker, which works on any
 * com.ibm.rcp.rte.RichTextEditor.
 */
public class EDGERTESpellChecker extends RTESpellChecker {

	/**
	 * Adds nothing to RTESpellChecker; the parameter type only ties it to EdgeRichTextEditor.
	 */
	public EDGERTESpellChecker(Shell shell, String sLocaleCode, EdgeRichTextEditor doc) {
		super(shell, sLocaleCode, doc);
	}
}
