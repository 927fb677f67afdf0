package com.ibm.rcp.rte;

/**
 * A navigation of a read-only editor: type 1 in the editor, 2 in a new window. A listener sets
 * doit to false to cancel it.
 */
public class NavigationEvent {

	public int type;

	public String url;

	/**
	 * Starts true; the navigation goes on unless a listener clears it.
	 */
	public boolean doit = true;
}
