/*
 * Builds the spell-check window and relays every user action to a SpellCheckerUIControl, while the
 * control fills the window back through setWord and setSuggestions. open() lays out the fields and
 * buttons, asks the control to show the first word, then runs its own event loop, so it blocks
 * until the shell is disposed. There are two ways out. stopUI() disposes the shell when the check
 * is over. Cancel and the close box instead go through SWT.Close, which first calls
 * control.stop().
 */
package com.ibm.rcp.rte.internal.spellchecker;

import com.ibm.rcp.rte.internal.RTENLS;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The default spell-check dialog: the misspelled word, a change-to field, the suggestions and the
 * buttons Ignore, Ignore All, Change, Change All and Cancel. It is modal and open() returns when it
 * is closed: by stopUI() at the end of the check, or by Cancel or the close box, which stop the
 * control.
 */
public class SpellCheckerDefaultDialog implements SpellCheckerUI {
	private Shell parent;
	private Shell shell;
	private Text wordText;
	private Text changeToText;
	private List suggestionList;

	public SpellCheckerDefaultDialog(Shell parent) {
		this.parent = parent;
	}

	public void open(final SpellCheckerUIControl control) {
		// Application-modal, so the editor cannot be changed while a word is being checked.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(RTENLS.rteSpellChecker_SpellChecker);
		shell.setLayout(new GridLayout(2, false));
		// Sent for the close box and for shell.close() from Cancel, but not for dispose(), so
		// stopUI() never calls stop() back.
		shell.addListener(SWT.Close, e -> control.stop());

		Composite fields = new Composite(shell, SWT.NONE);
		fields.setLayout(new GridLayout());
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(fields, SWT.NONE).setText(RTENLS.rteSpellChecker_NotInDictionary);
		wordText = new Text(fields, SWT.BORDER | SWT.READ_ONLY);
		wordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(fields, SWT.NONE).setText(RTENLS.rteSpellChecker_ChangeTo);
		changeToText = new Text(fields, SWT.BORDER);
		changeToText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(fields, SWT.NONE).setText(RTENLS.rteSpellChecker_Suggestions);
		suggestionList = new List(fields, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = 220;
		// Tall enough to show six suggestions.
		listData.heightHint = suggestionList.getItemHeight() * 6;
		suggestionList.setLayoutData(listData);
		// A click on a suggestion only copies it into the change-to field; nothing is changed
		// until a button is pressed.
		suggestionList.addListener(SWT.Selection, e -> {
			if (suggestionList.getSelectionIndex() >= 0)
				changeToText.setText(suggestionList.getItem(suggestionList.getSelectionIndex()));
		});
		// A double-click or Enter in the list acts like Change, using the change-to field as it
		// now reads.
		suggestionList.addListener(SWT.DefaultSelection,
				e -> control.changeTo(wordText.getText(), changeToText.getText()));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addButton(buttons, RTENLS.rteBgSpellChecker_Ignore, e -> control.ignore(wordText.getText()));
		addButton(buttons, RTENLS.rteBgSpellChecker_IgnoreAll, e -> control.ignoreAll(wordText.getText()));
		// Change is the default button, so Enter in the change-to field replaces the word.
		shell.setDefaultButton(addButton(buttons, RTENLS.rteSpellChecker_Change,
				e -> control.changeTo(wordText.getText(), changeToText.getText())));
		addButton(buttons, RTENLS.rteSpellChecker_ChangeAll,
				e -> control.changeToAll(wordText.getText(), changeToText.getText()));
		// Uses close() rather than dispose() so that the Close listener runs and the control
		// stops.
		addButton(buttons, IDialogConstants.CANCEL_LABEL, e -> shell.close());

		// Must come after the fields exist, since the control fills them through setWord and
		// setSuggestions; pack() follows so that the window is sized to the text shown.
		control.startSpellChecker();
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// Nested loop: open() returns only after stopUI() or a close has disposed the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private Button addButton(Composite buttons, String text, Listener listener) {
		Button button = new Button(buttons, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, listener);
		return button;
	}

	public void setWord(String word) {
		// The change-to field starts as the word itself, so pressing Change when there are no
		// suggestions leaves the word unchanged.
		wordText.setText(word);
		changeToText.setText(word);
	}

	/** Shows the suggestions and puts the first one in the change-to field. */
	public void setSuggestions(String[] suggestions) {
		// With an empty array the list is cleared and the change-to field keeps the word set by
		// setWord.
		suggestionList.setItems(suggestions);
		if (suggestions.length > 0) {
			suggestionList.select(0);
			changeToText.setText(suggestions[0]);
		}
	}

	public void stopUI() {
		// Disposing ends the loop in open() without sending SWT.Close.
		shell.dispose();
	}
}
