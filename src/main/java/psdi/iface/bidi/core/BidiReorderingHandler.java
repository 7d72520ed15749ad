package psdi.iface.bidi.core;

import com.ibm.icu.text.Bidi;

/**
 * Reorders a text from the input to the output ordering and direction (ICU Bidi).
 */
public abstract class BidiReorderingHandler
{
	protected final BidiAttributes inAttrs;
	protected final BidiAttributes outAttrs;

	protected BidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		this.inAttrs = inAttrs;
		this.outAttrs = outAttrs;
	}

	/**
	 * The text in the output ordering.
	 */
	public abstract String reorder(String text);

	/**
	 * The paragraph level of a direction: 0 for LTR, 1 for RTL, default levels for contextual ones.
	 */
	protected static byte level(BidiAttributes.TextOrientation orientation)
	{
		switch (orientation)
		{
			case ORIENTATION_RTL:
				return 1;
			case ORIENTATION_CONTEXTUAL_LTR:
				return Bidi.LEVEL_DEFAULT_LTR;
			case ORIENTATION_CONTEXTUAL_RTL:
				return Bidi.LEVEL_DEFAULT_RTL;
			default:
				return 0;
		}
	}

	/**
	 * Logical text in left-to-right visual order.
	 */
	protected String toVisual(String logical, BidiAttributes.TextOrientation orientation, boolean mirror)
	{
		Bidi bidi = new Bidi(logical, level(orientation));
		return bidi.writeReordered(mirror ? Bidi.DO_MIRRORING : 0);
	}

	/**
	 * Left-to-right visual text in logical order.
	 */
	protected String toLogical(String visual, BidiAttributes.TextOrientation orientation, boolean mirror)
	{
		Bidi bidi = new Bidi();
		bidi.setInverse(true);
		bidi.setPara(visual, level(orientation), null);
		return bidi.writeReordered(mirror ? Bidi.DO_MIRRORING : 0);
	}

	protected static String reverse(String text)
	{
		return new StringBuilder(text).reverse().toString();
	}

	protected static boolean isRTL(BidiAttributes attrs)
	{
		return attrs.getTextOrientation() == BidiAttributes.TextOrientation.ORIENTATION_RTL
			|| attrs.getTextOrientation() == BidiAttributes.TextOrientation.ORIENTATION_CONTEXTUAL_RTL;
	}
}
