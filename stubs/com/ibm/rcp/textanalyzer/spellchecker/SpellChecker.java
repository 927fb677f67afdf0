/*
 * Stand-in for the text analyzer engine's spell checker: Lucene's Hunspell with the Hunspell
 * dictionaries of a folder (/usr/share/hunspell, or the folder named by the system property
 * "textanalyzer.dictionaries"). Locale code "en-US" (or "en_US") reads en_US.aff and en_US.dic.
 */
package com.ibm.rcp.textanalyzer.spellchecker;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.Hunspell;
import org.apache.lucene.analysis.hunspell.SortingStrategy;
import org.apache.lucene.analysis.hunspell.TimeoutPolicy;

public class SpellChecker {
	private Hunspell hunspell;

	private static File getFolder() throws TextAnalyzerException {
		File folder = new File(System.getProperty("textanalyzer.dictionaries", "/usr/share/hunspell"));
		if (!folder.isDirectory())
			throw new TextAnalyzerException(6, "No dictionary folder: " + folder);
		return folder;
	}

	/**
	 * Returns the locale codes ("en-US") that have a dictionary in the folder.
	 */
	public String[] getSupportedLocales() throws TextAnalyzerException {
		File folder = getFolder();
		List<String> locales = new ArrayList<>();
		for (String name : folder.list())
			if (name.endsWith(".aff") && new File(folder, name.replace(".aff", ".dic")).isFile())
				locales.add(name.substring(0, name.length() - 4).replace('_', '-'));
		return locales.toArray(new String[0]);
	}

	/**
	 * Loads the dictionary of localeCode; throws errorCode 4 when it has none (or it cannot be
	 * read) and 6 when there is no dictionary folder.
	 */
	public boolean setLocale(String localeCode) throws TextAnalyzerException {
		String name = localeCode.replace('-', '_');
		File folder = getFolder();
		try (InputStream aff = new FileInputStream(new File(folder, name + ".aff"));
				InputStream dic = new FileInputStream(new File(folder, name + ".dic"))) {
			// suggestions stop after Hunspell's own time limit and return what they found so far
			hunspell = new Hunspell(new Dictionary(aff, List.of(dic), false, SortingStrategy.inMemory()),
					TimeoutPolicy.RETURN_PARTIAL_RESULT, () -> {});
		} catch (Exception e) {
			throw new TextAnalyzerException(4, "No dictionary for " + localeCode + ": " + e);
		}
		return true;
	}

	/**
	 * Returns the words of text the dictionary does not know, in text order, each with its begin
	 * and end (exclusive) index in text and at most max suggestions; an empty array when all are
	 * known. Words without a letter (numbers) are not checked. flag is not used by this engine
	 * (every caller passes false).
	 */
	public MisspelledWord[] checkSpelling(String text, int max, boolean flag) {
		List<MisspelledWord> result = new ArrayList<>();
		BreakIterator words = BreakIterator.getWordInstance();
		words.setText(text.replace('\u2019', '\'')); // a typographic apostrophe joins words as ' does
		for (int begin = words.first(), end = words.next(); end != BreakIterator.DONE; begin = end, end = words.next()) {
			String word = text.substring(begin, end);
			if (word.chars().anyMatch(Character::isLetter) && !hunspell.spell(word)) {
				List<String> suggestions = hunspell.suggest(word);
				suggestions = suggestions.subList(0, Math.min(max, suggestions.size()));
				result.add(new MisspelledWord(word, begin, end, suggestions.toArray(new String[0])));
			}
		}
		return result.toArray(new MisspelledWord[0]);
	}

	/**
	 * Releases the loaded dictionary; setLocale loads one again.
	 */
	public void dispose() {
		hunspell = null;
	}
}
