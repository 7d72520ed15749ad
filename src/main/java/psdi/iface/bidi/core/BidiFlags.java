/*
 * Defines the single-letter codes of a five-character bidi format string, one slot per setting,
 * and checks such strings against them. Position 0 holds text ordering, 1 direction, 2 symmetric
 * swapping, 3 text shaping and 4 numeric shaping. The same letter can mean different things in
 * different slots: 'N' is swapping off, unshaped text or Arabic numerals depending on where it
 * sits.
 */
package psdi.iface.bidi.core;

/**
 * This class provides a set of flags used in specifying data using bidi
 * format. These flags can be used internally for performing bidi
 * transformation.
 */
public class BidiFlags {

	/**
	 * Built from the per-slot defaults in order: implicit ordering, LTR, swapping on, unshaped
	 * text and Arabic numerals. Its length also fixes the length every format string must have.
	 */
	public static final String DEFAULT_BIDI_FORMAT = "ILYNN";

	// Text Ordering flags
	public static final char TEXT_ORDERING_IMPLICIT = 'I';
	public static final char TEXT_ORDERING_VISUAL = 'V';
	public static final char TEXT_ORDERING_DEFAULT = TEXT_ORDERING_IMPLICIT;
	public static final char[] TEXT_ORDERING_FLAGS = {
		TEXT_ORDERING_IMPLICIT,
		TEXT_ORDERING_VISUAL
	};

	// Text Direction flags
	public static final char TEXT_DIRECTION_LTR = 'L';
	public static final char TEXT_DIRECTION_RTL = 'R';
	public static final char TEXT_DIRECTION_CLTR = 'C';		// Contextual-LTR
	public static final char TEXT_DIRECTION_CRTL = 'D';		// Contextual-RTL
	public static final char TEXT_DIRECTION_DEFAULT = TEXT_DIRECTION_LTR;
	public static final char[] TEXT_DIRECTION_FLAGS = {
		TEXT_DIRECTION_LTR,
		TEXT_DIRECTION_RTL,
		TEXT_DIRECTION_CLTR,
		TEXT_DIRECTION_CRTL
	};

	// Text symmetric swapping flags
	public static final char TEXT_SYM_SWAPPING_OFF = 'N';
	public static final char TEXT_SYM_SWAPPING_ON = 'Y';
	public static final char TEXT_SYM_SWAPPING_DEFAULT = TEXT_SYM_SWAPPING_ON;
	public static final char[] TEXT_SYM_SWAPPING_FLAGS = {
		TEXT_SYM_SWAPPING_OFF, 
		TEXT_SYM_SWAPPING_ON
	};

	// Text shaping flags
	public static final char TEXT_SHAPING_UNSHAPED = 'N';
	public static final char TEXT_SHAPING_SHAPED = 'S';
	public static final char TEXT_SHAPING_ISOLATED = 'B';
	public static final char TEXT_SHAPING_INTIAL = 'I';
	public static final char TEXT_SHAPING_MDDLE = 'M';
	public static final char TEXT_SHAPING_FINAL = 'F';
	public static final char TEXT_SHAPING_DEFAULT = TEXT_SHAPING_UNSHAPED;
	public static final char[] TEXT_SHAPING_FLAGS = {	
		TEXT_SHAPING_UNSHAPED,
		TEXT_SHAPING_SHAPED,
		TEXT_SHAPING_INTIAL,
		TEXT_SHAPING_ISOLATED,
		TEXT_SHAPING_FINAL,
		TEXT_SHAPING_MDDLE
	};

	// Numeric shaping flags
	public static final char NUMERIC_SHAPING_HINDI = 'H';
	public static final char NUMERIC_SHAPING_ARABIC = 'N';
	public static final char NUMERIC_SHAPING_CONTEXTUAL_NATIONAL = 'C';
	public static final char NUMERIC_SHAPING_CONTEXTUAL_NOMINAL = 'T';
	public static final char NUMERIC_SHAPING_DEFAULT = NUMERIC_SHAPING_ARABIC;
	public static final char[] NUMERIC_SHAPING_FLAGS = {
		NUMERIC_SHAPING_ARABIC,
		NUMERIC_SHAPING_HINDI,
		NUMERIC_SHAPING_CONTEXTUAL_NATIONAL,
		NUMERIC_SHAPING_CONTEXTUAL_NOMINAL
	};

	/**
	 * Linear scan over one flag set; no set holds more than six letters.
	 */
	private static boolean isFlagIn(char flag, char[] flags)
	{
		for (char aflag : flags) {
			if (aflag == flag) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidBidiFlags(String bidiflags, boolean validateFlags)
	{
		// A null or wrong-length string fails at once, even when validateFlags is false. With
		// validateFlags false, any five characters pass.
		if (bidiflags == null || bidiflags.length() != DEFAULT_BIDI_FORMAT.length()) {
			return false;
		}

		if (validateFlags) {
			// Upper-casing lets lowercase input match, so "ilynn" passes. "IXYNN" fails because X
			// is not a direction flag.
			bidiflags = bidiflags.toUpperCase();
			if (!isFlagIn(bidiflags.charAt(0), TEXT_ORDERING_FLAGS) ||
				!isFlagIn(bidiflags.charAt(1), TEXT_DIRECTION_FLAGS) ||
				!isFlagIn(bidiflags.charAt(2), TEXT_SYM_SWAPPING_FLAGS) ||
				!isFlagIn(bidiflags.charAt(3), TEXT_SHAPING_FLAGS) ||
				!isFlagIn(bidiflags.charAt(4), NUMERIC_SHAPING_FLAGS)) {
				return false;
			}
		}
		return true;
	} 
}
