/*
 * Stand-in for the text analyzer engine's misspelled word: one unknown word of a checked text.
 */
package com.ibm.rcp.textanalyzer.spellchecker;

public class MisspelledWord {
	private String word;
	private int beginIndex;
	private int endIndex;
	private String[] suggestions;

	public MisspelledWord(String word, int beginIndex, int endIndex, String[] suggestions) {
		this.word = word;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.suggestions = suggestions;
	}

	public String getWord() {
		return word;
	}

	/** Index in the checked text of the word's first character. */
	public int getBeginIndex() {
		return beginIndex;
	}

	/** Index in the checked text just past the word's last character. */
	public int getEndIndex() {
		return endIndex;
	}

	/** The suggested replacements, best first; empty when there are none. */
	public String[] getSuggestions() {
		return suggestions;
	}
}
