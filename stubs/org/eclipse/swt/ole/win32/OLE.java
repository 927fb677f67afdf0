/*
 * Stand-in for SWT's Windows OLE constants (org.eclipse.swt.ole.win32.OLE): the VARIANT type
 * numbers the editors read from a Variant2.
 */
package org.eclipse.swt.ole.win32;

public class OLE {
	public static final short VT_I2 = 2;
	public static final short VT_I4 = 3;
	public static final short VT_R4 = 4;
	public static final short VT_BSTR = 8;
	public static final short VT_BOOL = 11;
}
