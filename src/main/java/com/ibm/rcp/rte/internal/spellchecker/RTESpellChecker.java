package com.ibm.rcp.rte.internal.spellchecker;

import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.rte.internal.EditorUtil;
import com.ibm.rcp.rte.internal.RTENLS;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.text.Collator;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class RTESpellChecker implements SpellCheckerUIControl
{
	private String sLocaleCode;
	private SpellCheckerUI spellCheckerDlg;
	private Shell shell;
	private SpellChecker spellChecker = null;
	private RichTextEditor doc;
	private int currWord = 0;
	private String strMisSpelledWord;
	private MisspelledWord[] misSpellArray;
	private boolean[] misSpellIgnoreList;	//	ignore words that are the same when checking
	private boolean isFirstSearch = true;

	public RTESpellChecker(Shell shell, String sLocaleCode, RichTextEditor doc) {
		this.shell = shell;
	    this.doc = doc;
		this.sLocaleCode = sLocaleCode;
	}

/**
  * Initialize the spell checker engine and dictionary.
  * 
  * @return true : Success.
  * @return false : Fail.
*/
	public boolean initSpellChecker()
	{
		// the engine of an earlier call, set up or failed, is released first
		if (spellChecker != null)
			spellChecker.dispose();
		spellChecker = TextAnalyzerFactory.getSpellCheckerInstance();

		try
		{
			/* convert the locale string to the format that the text analyzer can accept */
			sLocaleCode = sLocaleCode.replace('_','-');
			
			// Before setting the locale, let's see if this locale is supported
			if(EditorUtil.isLocaleSupported(spellChecker, sLocaleCode)){
				return spellChecker.setLocale(sLocaleCode);
			} else {
				MessageDialog.openInformation(shell,
						RTENLS.rteSpellChecker_SpellChecker,
						RTENLS.rteSpellChecker_NoNLDirection);
				return false;
			}

		}
		catch (MissingResourceException e)
        {
            return false;
		}
		catch (TextAnalyzerException e)
        {
			// Error codes 6 and 4 get their own messages; any other code returns false without a
			// dialog.
			if (e.errorCode == 6)
			{
				  MessageDialog.openInformation(
				    	    shell,
				    	    RTENLS.rteSpellChecker_SpellChecker, 
							RTENLS.rteSpellChecker_NoEngine);
            }
			if (e.errorCode == 4)
			{
				   MessageDialog.openInformation(
				    		shell,
				    	    RTENLS.rteSpellChecker_SpellChecker, 
							RTENLS.rteSpellChecker_NoNLDirection);
	        }
            return false;
		}
				  
	}

	/**
	 * Invoke the spell checker method.
	 * Display the result.
	 */
	public void invokeSpellChecker()
	{
		String packageName = RTESpellChecker.class.getPackage().toString();
		String className   = RTESpellChecker.class.toString();
		String methodName  ="invokeSpellChecker";

		try
		{
			// A UI set earlier through setSpellCheckerUI takes precedence; the default dialog is
			// used only when none was set.
			spellCheckerDlg = getSpellCheckerUI();
			if ( spellCheckerDlg == null )  {
				spellCheckerDlg = new SpellCheckerDefaultDialog( shell );
			}
		
			start();
		}
		catch (Exception e)
		{
			// Any failure while opening the UI or checking is logged as SEVERE with its cause and
			// is not rethrown.
			Logger logger = Logger.getLogger( packageName );
			if ( logger != null )
			{
				if (logger.isLoggable( Level.SEVERE ) )
					logger.logp(java.util.logging.Level.SEVERE,className, methodName,e.getMessage(),e);
			}   
		}
  
	    return;
	}
   
 /**
   * Set the default or specific dictionary locale information for spell checking.
   * @param sLocaleCode Locale code for dictionary.
   *
   * @return true : Success.
   * @return false : Fail.
   **/
	public boolean setDictionaryLocaleCode(String sLocaleCode)
	{
		this.sLocaleCode = sLocaleCode;
		return initSpellChecker();
	}

 /**
   * Get the dictionary locale information that is currently used to check spelling.
   * @return Dictionary locale code.
  */
	public String getDictionaryLocaleCode()
	{
		return sLocaleCode;
	}

 /**
  * Get the SpellCheckerUI which is used to check spelling.
  *
  * @return SpellCheckerDlg
 */
  public SpellCheckerUI getSpellCheckerUI()
  {
	  return spellCheckerDlg;
  }
  
  /**
   * Set the SpellCheckerUI class for checking spelling.
   * @param checkerUI Specified SpellCheckerUI class for checking spelling.
  */
  public void setSpellCheckerUI( SpellCheckerUI checkerUI)
  {
	  this.spellCheckerDlg = checkerUI;
  }
  
  /**
   * Get the parent shell which will be used to open the spell checker UI.
   * 
   * @return Parent shell.
   */
  public Shell getShell()
  {
	  return shell;
  }

	/* method to start spellchecking */
	private void start() {
		isFirstSearch = true;
		currWord = 0;
		String allTextString = doc.getAllTextString();
		String misSpellWord = "";

		// stop() and the no-misspelling path both set spellChecker to null, so the engine is set
		// up again here before checking.
		if (spellChecker == null)	//	if user quit on last spell check, it'll be null
			if (!initSpellChecker())
				return;

		// Arguments are passed to the engine as they stand; a null result is handled the same as
		// an empty one below.
		misSpellArray =
			spellChecker.checkSpelling(allTextString, 5, false);
		if (misSpellArray != null) {
			misSpellIgnoreList = new boolean[misSpellArray.length];
			Collator c = null;
			c = Collator.getInstance();

			for (int i = 0; i < misSpellArray.length; i++)
				misSpellIgnoreList[i] = false;

			for (int i = 0; i < misSpellArray.length; i++) {
				misSpellWord = misSpellArray[i].getWord();
				// Marks every later duplicate (by Collator equality, so the default locale's rules
				// decide sameness) as skipped; the first occurrence stays unmarked. For words
				// A,b,A the list becomes false,false,true. This is O(n^2) in the number of
				// misspellings.
				for (int j = i + 1; j < misSpellArray.length; j++)
					if (c
						.compare(misSpellWord, misSpellArray[j].getWord())
							== 0)
						misSpellIgnoreList[j] = true;
			}

		}
		if(misSpellArray == null || misSpellArray.length == 0){
			// Nothing to show, so the engine is released here; start() will create it again on the
			// next run because spellChecker is null.
			spellChecker.dispose();
			spellChecker = null;
			MessageDialog.openInformation(shell, RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_Message1);
		} else {
		  spellCheckerDlg.open(this);
		}
	}

	/* method to setup mis spelled word and suggestions to SpellCheckerUI */
	private void setUpUI() {
		// currWord must point to a valid entry; start() opens the UI only when the array is
		// non-empty, and nextWord() only moves to in-range indexes.
		MisspelledWord word = misSpellArray[currWord];
		strMisSpelledWord = word.getWord();
		spellCheckerDlg.setWord(strMisSpelledWord);
		selectMisSpellWord(strMisSpelledWord);
		String[] suggestions = word.getSuggestions();
		spellCheckerDlg.setSuggestions(suggestions);
	}

	/* method to move to next bad spelled word */
	private boolean nextWord()
	{	
		boolean hasNext = true;
		int next = currWord + 1;
		if (next < misSpellArray.length)
		{
			// Skips entries flagged as duplicates; if all remaining ones are flagged, next ends at
			// misSpellArray.length and the check ends below.
			while (next < misSpellArray.length)
				if (misSpellIgnoreList[next])
					next++;
				else break;
			currWord = next;
			isFirstSearch = true;
		}	
		// Also reached when currWord is already the last entry, since next is then currWord + 1
		// without entering the loop above.
		if (next >= misSpellArray.length) {
			//	end of words (spell check complete)
			MessageDialog.openInformation(shell, RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_Message2);
			spellCheckerDlg.stopUI();
			hasNext = false;
		}
		return hasNext;
	}
	
/**
* method to select word in the doc view
* 
* @param newWord String: the bad spelled word to be selected
* @return true: the bad spelled word has been selected in the doc view
*         false: the bad spelled word was not found in the doc view 
*/
	private boolean selectMisSpellWord(String newWord)
	{
		// isFirstSearch is passed before being cleared, so only the first selection after moving
		// to a new word uses the first-search mode.
		boolean result = doc.makeSelection(newWord, isFirstSearch);
		if (isFirstSearch)
			isFirstSearch = false;
		return result;
	}
	
	public void startSpellChecker()
	{
		setUpUI();
	}
	
	public void ignore(String word)
	{
		// Selects the next occurrence of the same word; only when none is left does checking move
		// on to the next distinct misspelling.
		if (!selectMisSpellWord(strMisSpelledWord))
		{
			if (nextWord())
				setUpUI();
		}
	}
	
	public void ignoreAll(String word)
	{
		// Duplicates were already flagged in start(), so moving on skips every later occurrence of
		// this word.
		if (nextWord())
			setUpUI();
	}
	
	public void changeTo(String oldWord, String newWord)
	{
		doc.replace(newWord);
		if (!selectMisSpellWord(strMisSpelledWord))
		{
			if (nextWord())
				setUpUI();
		}

	}
	
	public void changeToAll(String oldWord, String newWord)
	{
		doc.replace(newWord);
		// Keeps replacing while another occurrence of the old word can be selected; this stops
		// only once the selection fails, so a replacement that still contains the old word would
		// be selected again.
		while (selectMisSpellWord(strMisSpelledWord))
			doc.replace(newWord);
		if (nextWord())
			setUpUI();
  }
	
	public void stop() {
		// Callers must not call this twice or after the engine was already released, since
		// spellChecker is then null.
		spellChecker.dispose();
		spellChecker = null;
	}

}
