package psdi.iface.bidi.core;

/**
 * The format of bidirectional text, from five flags (see BidiFlags): text ordering (I, V),
 * direction (L, R, C, D), symmetric swapping (Y, N), text shaping (N, S, B, I, M, F) and numerals
 * shaping (N, H, C, T); for example ILYNN.
 */
public class BidiAttributes
{
	/** Logical (implicit) or visual ordering. */
	public enum TextType
	{
		TEXT_LOGICAL, TEXT_VISUAL
	}

	/** The paragraph direction. */
	public enum TextOrientation
	{
		ORIENTATION_LTR, ORIENTATION_RTL, ORIENTATION_CONTEXTUAL_LTR, ORIENTATION_CONTEXTUAL_RTL
	}

	/** The shaping of Arabic letters. */
	public enum TextShaping
	{
		UNSPECIFIED, TEXT_UNSHAPED, TEXT_SHAPED, TEXT_TASHKEEL_ISOLATED, TEXT_INITIAL, TEXT_MIDDLE, TEXT_FINAL
	}

	/** The shape of digits. */
	public enum NumeralsShaping
	{
		UNSPECIFIED, NUMERALS_NOMINAL, NUMERALS_NATIONAL, NUMERALS_CONTEXTUAL_NOMINAL, NUMERALS_CONTEXTUAL_NATIONAL
	}

	private final String flags;

	/**
	 * The default format (ILYNN).
	 */
	public BidiAttributes()
	{
		this.flags = BidiFlags.DEFAULT_BIDI_FORMAT;
	}

	public BidiAttributes(String flags) throws BidiTransformationException
	{
		if (!BidiFlags.isValidBidiFlags(flags, true))
			throw new BidiTransformationException(102);
		this.flags = flags.toUpperCase();
	}

	public TextType getTextType()
	{
		return flags.charAt(0) == BidiFlags.TEXT_ORDERING_VISUAL ? TextType.TEXT_VISUAL : TextType.TEXT_LOGICAL;
	}

	public TextOrientation getTextOrientation()
	{
		switch (flags.charAt(1))
		{
			case BidiFlags.TEXT_DIRECTION_RTL:
				return TextOrientation.ORIENTATION_RTL;
			case BidiFlags.TEXT_DIRECTION_CLTR:
				return TextOrientation.ORIENTATION_CONTEXTUAL_LTR;
			case BidiFlags.TEXT_DIRECTION_CRTL:
				return TextOrientation.ORIENTATION_CONTEXTUAL_RTL;
			default:
				return TextOrientation.ORIENTATION_LTR;
		}
	}

	public boolean isSymmetricSwapping()
	{
		return flags.charAt(2) == BidiFlags.TEXT_SYM_SWAPPING_ON;
	}

	public TextShaping getTextShaping()
	{
		switch (flags.charAt(3))
		{
			case BidiFlags.TEXT_SHAPING_SHAPED:
				return TextShaping.TEXT_SHAPED;
			case BidiFlags.TEXT_SHAPING_ISOLATED:
				return TextShaping.TEXT_TASHKEEL_ISOLATED;
			case BidiFlags.TEXT_SHAPING_INTIAL:
				return TextShaping.TEXT_INITIAL;
			case BidiFlags.TEXT_SHAPING_MDDLE:
				return TextShaping.TEXT_MIDDLE;
			case BidiFlags.TEXT_SHAPING_FINAL:
				return TextShaping.TEXT_FINAL;
			default:
				return TextShaping.TEXT_UNSHAPED;
		}
	}

	public NumeralsShaping getNumeralsShaping()
	{
		switch (flags.charAt(4))
		{
			case BidiFlags.NUMERIC_SHAPING_HINDI:
				return NumeralsShaping.NUMERALS_NATIONAL;
			case BidiFlags.NUMERIC_SHAPING_CONTEXTUAL_NATIONAL:
				return NumeralsShaping.NUMERALS_CONTEXTUAL_NATIONAL;
			case BidiFlags.NUMERIC_SHAPING_CONTEXTUAL_NOMINAL:
				return NumeralsShaping.NUMERALS_CONTEXTUAL_NOMINAL;
			default:
				return NumeralsShaping.NUMERALS_NOMINAL;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BidiAttributes && ((BidiAttributes) o).flags.equals(flags);
	}

	@Override
	public int hashCode()
	{
		return flags.hashCode();
	}
}
