package nds.util;

import java.math.BigDecimal;

public class Tools {
	public static int getInt(Object value, int defaultValue) {
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The number that text reads; else null when nullIfInvalid, zero when not. */
	public static BigDecimal getBigDecimal(String text, boolean nullIfInvalid) {
		try {
			return new BigDecimal(text.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return nullIfInvalid ? null : BigDecimal.ZERO;
		}
	}
}
