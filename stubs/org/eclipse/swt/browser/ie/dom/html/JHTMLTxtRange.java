/*
 * Stand-in for the renderer's DOM binding, JHTMLTxtRange: IE's TextRange over the text of the body
 * (the page script textrange.js holds its logic).
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.w3c.dom.html.HTMLElement;

public interface JHTMLTxtRange {
	void collapse(boolean start);

	JHTMLTxtRange duplicate();

	boolean findText(String text, int count, int flags);

	String getText();

	void setText(String text);

	String getHtmlText();

	boolean isEqual(JHTMLTxtRange range);

	int move(String unit, int count);

	int moveStart(String unit, int count);

	int moveEnd(String unit, int count);

	void moveToElementText(JHTMLElement element);

	HTMLElement parentElement();

	void pasteHTML(String html);

	void select();
}
