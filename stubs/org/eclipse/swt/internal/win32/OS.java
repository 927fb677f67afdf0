/*
 * Stand-in for SWT's Windows OS class (org.eclipse.swt.internal.win32.OS): only the switch that
 * asks SWT to dump native exceptions, which this stand-in keeps and nothing else reads.
 */
package org.eclipse.swt.internal.win32;

public class OS {
	static boolean enableDumpNativeException;

	public static void setEnableDumpNativeException(boolean enable) {
		enableDumpNativeException = enable;
	}
}
