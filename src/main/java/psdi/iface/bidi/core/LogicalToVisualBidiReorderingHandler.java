/*
 * Runs ICU Bidi on the logical text at the input paragraph level, mirroring only when the two
 * formats differ in symmetric swapping; isRTL counts contextual RTL as right-to-left too.
 */
package psdi.iface.bidi.core;

/**
 * Logical text to visual text (reversed for a right-to-left visual output).
 */
public class LogicalToVisualBidiReorderingHandler extends BidiReorderingHandler
{
	public LogicalToVisualBidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		super(transformer, inAttrs, outAttrs);
	}

	@Override
	public String reorder(String text)
	{
		boolean mirror = inAttrs.isSymmetricSwapping() != outAttrs.isSymmetricSwapping();
		String visual = toVisual(text, inAttrs.getTextOrientation(), mirror);
		return isRTL(outAttrs) ? reverse(visual) : visual;
	}
}
