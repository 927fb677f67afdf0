/*
 * Stand-in for the renderer's VARIANT wrapper (org.eclipse.swt.ole.win32.Variant2): one typed
 * value, a boolean (VT_BOOL) or a string (VT_BSTR), as queryCommandValue and scrollIntoView use it.
 */
package org.eclipse.swt.ole.win32;

public class Variant2 {
	private final short type;
	private final Object value;

	public Variant2(boolean value) {
		type = OLE.VT_BOOL;
		this.value = Boolean.valueOf(value);
	}

	public Variant2(String value) {
		type = OLE.VT_BSTR;
		this.value = value;
	}

	public short getType() {
		return type;
	}

	public boolean getBoolean() {
		return type == OLE.VT_BOOL ? ((Boolean) value).booleanValue() : Boolean.parseBoolean((String) value);
	}

	public String getString() {
		return String.valueOf(value);
	}

	public short getShort() {
		return (short) getFloat();
	}

	public int getInt() {
		return (int) getFloat();
	}

	/** A boolean reads as OLE's -1 (true) or 0; a string is parsed. */
	public float getFloat() {
		return type == OLE.VT_BOOL ? (getBoolean() ? -1 : 0) : Float.parseFloat((String) value);
	}
}
