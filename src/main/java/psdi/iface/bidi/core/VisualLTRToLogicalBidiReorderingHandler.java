/*
 * Runs ICU inverse Bidi on the visual text at the output paragraph level; characters are mirrored
 * only when the two formats differ in symmetric swapping.
 */
package psdi.iface.bidi.core;

/**
 * Left-to-right visual text to logical text.
 */
public class VisualLTRToLogicalBidiReorderingHandler extends BidiReorderingHandler
{
	public VisualLTRToLogicalBidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		super(transformer, inAttrs, outAttrs);
	}

	@Override
	public String reorder(String text)
	{
		boolean mirror = inAttrs.isSymmetricSwapping() != outAttrs.isSymmetricSwapping();
		return toLogical(text, outAttrs.getTextOrientation(), mirror);
	}
}
