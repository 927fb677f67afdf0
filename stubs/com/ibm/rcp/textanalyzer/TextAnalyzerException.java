/*
 * Stand-in for the text analyzer engine's exception: carries the engine's error code.
 */
package com.ibm.rcp.textanalyzer;

public class TextAnalyzerException extends Exception {
	private static final long serialVersionUID = 1L;

	/** 4: no dictionary for the locale; 6: no dictionary folder, so no spell checking at all. */
	public int errorCode;

	public TextAnalyzerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
