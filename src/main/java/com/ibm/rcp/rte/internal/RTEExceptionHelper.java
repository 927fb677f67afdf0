package com.ibm.rcp.rte.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.rcp.rte.RTEException;

/**
 * Logs the faults of the rich text editor and throws its exceptions.
 */
public class RTEExceptionHelper {

	/**
	 * The tests attach a handler to this same name to catch SEVERE records.
	 */
	private static final Logger logger = Logger.getLogger("com.ibm.rcp.rte"); //$NON-NLS-1$

	private static short status;

	/** Logs a fault at SEVERE; the caller goes on. */
	public static void handleRTEFault(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}

	public static void handleRTEFault(Throwable e) {
		handleRTEFault(e.getMessage(), e);
	}

	public static void handleRTEException(Level level, String message, Throwable e) {
		logger.log(level, message, e);
	}

	/**
	 * Always throws; RTEException is unchecked, so callers need not declare it.
	 */
	public static void throwX(short code, String message) throws RTEException {
		throw new RTEException(code, message);
	}

	/**
	 * Only stored here.
	 */
	public static void setStatus(short value) {
		status = value;
	}
}
