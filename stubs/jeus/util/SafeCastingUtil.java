// Stand-in for the host server's narrowing helpers.
package jeus.util;

public final class SafeCastingUtil {
	private SafeCastingUtil() {
	}

	/** The long as an int, clamped to the int range. */
	public static int casting2Int(long value) {
		return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) value;
	}
}
