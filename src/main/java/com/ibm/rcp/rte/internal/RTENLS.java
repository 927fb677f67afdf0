/*
 * Holds the editor's translatable texts as static String fields. When the class is first used, the
 * static block has NLS fill each public static field with the value of the key of the same name in
 * the messages bundle, so a field name must match its key exactly. The spell-check dialog takes
 * its labels from here, and the tests press dialog buttons by these same texts.
 */
package com.ibm.rcp.rte.internal;

import org.eclipse.osgi.util.NLS;

/**
 * The messages of the rich text editor, from messages.properties beside this class.
 */
public class RTENLS extends NLS {

	/**
	 * Passed to NLS.initializeMessages; it must stay in step with the package and base name of the
	 * properties file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rcp.rte.internal.messages"; //$NON-NLS-1$

	/**
	 * Each field is filled once, at class initialisation; renaming a field means renaming its key
	 * in the properties file as well.
	 */
	public static String Err_Msg01;
	public static String Err_Msg03;
	public static String Err_Msg04;
	public static String Err_Msg05;
	public static String Err_Msg06;
	public static String Err_Msg08;
	public static String Err_Msg09;
	public static String Err_Msg10;
	public static String Err_Msg11;
	public static String Err_Msg12;
	public static String Err_Msg13;
	public static String Err_Msg15;
	public static String Err_Msg16;
	public static String Err_Msg17;
	public static String Err_Msg18;
	public static String Err_Msg19;
	public static String Err_Msg20;
	public static String Err_Msg21;
	public static String Err_Msg22;
	public static String Err_Msg23;
	public static String Err_Msg24;
	public static String Err_Msg25;
	public static String Err_Msg26;
	public static String Err_Msg27;
	public static String Err_Msg28;
	public static String Err_Msg29;
	public static String Err_Msg30;
	public static String Err_Msg31;
	public static String Err_Msg33;
	public static String Err_Msg35;
	public static String Err_Msg36;
	public static String Err_Msg37;
	public static String Err_Msg38;
	public static String rte_failed_create_rte;
	public static String rteBgSpellChecker_AutoCorrect;
	public static String rteBgSpellChecker_Ignore;
	public static String rteBgSpellChecker_IgnoreAll;
	public static String rteBgSpellChecker_NoSuggestions;
	public static String rteFindReplace_AlertTitle;
	public static String rteFindReplace_Cancel;
	public static String rteFindReplace_Directions;
	public static String rteFindReplace_Find;
	public static String rteFindReplace_FindDialog;
	public static String rteFindReplace_FindNext;
	public static String rteFindReplace_FindReplaceDialog;
	public static String rteFindReplace_Matchcase;
	public static String rteFindReplace_Matchentireword;
	public static String rteFindReplace_OK;
	public static String rteFindReplace_Replace;
	public static String rteFindReplace_ReplaceAll;
	public static String rteFindReplace_ReplaceAllFinished;
	public static String rteFindReplace_ReplaceForValue;
	public static String rteFindReplace_SearchAll;
	public static String rteFindReplace_SearchDown;
	public static String rteFindReplace_SearchForValue;
	public static String rteFindReplace_SearchUp;
	public static String rteFindReplace_StrNotFound;
	public static String rteFindReplace_StrToReplace;
	public static String rteFindReplace_StrToSearch;
	public static String rteSpellChecker_Change;
	public static String rteSpellChecker_ChangeAll;
	public static String rteSpellChecker_ChangeTo;
	public static String rteSpellChecker_Message1;
	public static String rteSpellChecker_Message2;
	public static String rteSpellChecker_NoEngine;
	public static String rteSpellChecker_NoNLDirection;
	public static String rteSpellChecker_NotInDictionary;
	public static String rteSpellChecker_SpellChecker;
	public static String rteSpellChecker_Suggestions;

	static {
		// Runs once, before any field can be read; a field whose key is missing gets a placeholder
		// message from NLS rather than null.
		NLS.initializeMessages(BUNDLE_NAME, RTENLS.class);
	}

	/**
	 * Private, since the class only holds static fields.
	 */
	private RTENLS() {
	}
}
