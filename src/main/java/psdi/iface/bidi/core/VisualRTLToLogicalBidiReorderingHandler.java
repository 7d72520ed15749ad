/*
 * Reverses the right-to-left visual text into left-to-right visual order, so that inverse ICU Bidi
 * at the output paragraph level can read it.
 */
package psdi.iface.bidi.core;

/**
 * Right-to-left visual text to logical text.
 */
public class VisualRTLToLogicalBidiReorderingHandler extends BidiReorderingHandler
{
	public VisualRTLToLogicalBidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		super(transformer, inAttrs, outAttrs);
	}

	@Override
	public String reorder(String text)
	{
		boolean mirror = inAttrs.isSymmetricSwapping() != outAttrs.isSymmetricSwapping();
		return toLogical(reverse(text), outAttrs.getTextOrientation(), mirror);
	}
}
