package com.ibm.rcp.rte.internal.spellchecker;

/**
 * A spell-check UI, driven by a SpellCheckerUIControl.
 */
public interface SpellCheckerUI {

	/** Opens the UI for control, which it calls back; it calls control.startSpellChecker() once open. */
	void open(SpellCheckerUIControl control);

	/** Shows the misspelled word. */
	void setWord(String word);

	/** Shows the suggestions for the current word. */
	void setSuggestions(String[] suggestions);

	/** Closes the UI when checking has ended. */
	void stopUI();
}
