package com.ibm.rcp.rte;

/**
 * A failure of the rich text editor, with its short code.
 */
public class RTEException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets callers tell failures apart without reading the message.
	 */
	private final short code;

	public RTEException(short code, String message) {
		super(message);
		this.code = code;
	}

	public short getCode() {
		return code;
	}
}
