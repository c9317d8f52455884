/*
 * Copies a boolean array so that later changes to the copy do not reach the source; null stays
 * null.
 */
package de.ellano.pp60pro.utilities;

import java.util.Arrays;

public class CopyArray {

	/** Returns an independent copy, so changing it leaves the original as it was. */
	public static boolean[] copyBooleanArray(boolean[] source) {
		return source == null ? null : Arrays.copyOf(source, source.length);
	}
}
