package com.ibm.rcp.rte.internal.spellchecker;

import org.eclipse.swt.widgets.Shell;

/**
 * What a spell-check UI calls back on the checker driving it (RTESpellChecker).
 */
public interface SpellCheckerUIControl {

	/** Shows the first misspelled word and its suggestions in the UI; called once the UI is open. */
	void startSpellChecker();

	/** Skips this occurrence of word. */
	void ignore(String word);

	/** Skips every occurrence of word. */
	void ignoreAll(String word);

	/** Replaces this occurrence of oldWord with newWord. */
	void changeTo(String oldWord, String newWord);

	/** Replaces every occurrence of oldWord with newWord. */
	void changeToAll(String oldWord, String newWord);

	/** Ends checking when the user cancels; the UI closes itself. */
	void stop();

	/**
	 * The checker's Shell, for a UI or message that needs a parent.
	 */
	Shell getShell();
}
