/*
 * Stand-in for the renderer's DOM binding, JHTMLSelection: IE's document.selection, of type
 * "None", "Text" or "Control".
 */
package org.eclipse.swt.browser.ie.dom.html;

public interface JHTMLSelection {
	String getType();

	CreateRangeResult createRange();

	/** What createRange() gave: a text range or a control range. */
	final class CreateRangeResult {
		private final Object range;

		public CreateRangeResult(Object range) {
			this.range = range;
		}

		public boolean isTxtRange() {
			return range instanceof JHTMLTxtRange;
		}

		public JHTMLTxtRange getTxtRange() {
			return isTxtRange() ? (JHTMLTxtRange) range : null;
		}

		public boolean isControlRange() {
			return range instanceof JHTMLControlRange;
		}

		public JHTMLControlRange getControlRange() {
			return isControlRange() ? (JHTMLControlRange) range : null;
		}
	}
}
