package com.ibm.rcp.rte.internal;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.util.Arrays;

/**
 * Helpers shared by the editors and the spell checker.
 */
public class EditorUtil {

	/**
	 * Returns whether spellChecker has a dictionary for localeCode ("en-US" or "en_US"). Throws
	 * the engine's TextAnalyzerException (errorCode 6) when it has no dictionaries at all.
	 */
	public static boolean isLocaleSupported(SpellChecker spellChecker, String localeCode)
			throws TextAnalyzerException {
		// The underscore form is turned into the hyphen form, e.g. "en_US" to "en-US", before
		// comparing; a null localeCode throws.
		return Arrays.asList(spellChecker.getSupportedLocales()).contains(localeCode.replace('_', '-'));
	}
}
