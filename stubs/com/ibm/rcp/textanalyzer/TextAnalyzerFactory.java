/*
 * Stand-in for the text analyzer engine's factory: hands out spell checkers over Lucene's Hunspell.
 */
package com.ibm.rcp.textanalyzer;

import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

public class TextAnalyzerFactory {

	/**
	 * Returns a new spell checker with no locale set yet.
	 */
	public static SpellChecker getSpellCheckerInstance() {
		return new SpellChecker();
	}
}
