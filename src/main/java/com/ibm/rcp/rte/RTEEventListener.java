package com.ibm.rcp.rte;

/**
 * Hears the events of a rich text editor.
 */
public interface RTEEventListener {

	/**
	 * May set event.doIt to false to veto; RTEException is unchecked.
	 */
	public void handleEvent(RTEEvent event) throws RTEException;
}
