package com.ibm.rcp.rte;

/**
 * Hears the navigations of a read-only editor.
 */
public interface NavigationEventListener {

	/**
	 * May set event.doit to false to cancel that navigation.
	 */
	public void navigate(NavigationEvent event);
}
