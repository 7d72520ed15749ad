package psdi.iface.bidi.core;

import com.ibm.icu.text.Bidi;

/**
 * Visual text from one direction to the other, with symmetric characters swapped when the two
 * formats differ in symmetric swapping.
 */
public class VisualToVisualBidiReorderingHandler extends BidiReorderingHandler
{
	public VisualToVisualBidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		super(transformer, inAttrs, outAttrs);
	}

	@Override
	public String reorder(String text)
	{
		boolean mirror = inAttrs.isSymmetricSwapping() != outAttrs.isSymmetricSwapping();
		String visual = isRTL(inAttrs) == isRTL(outAttrs) ? text : reverse(text);
		return mirror ? reverse(Bidi.writeReverse(visual, Bidi.DO_MIRRORING)) : visual;
	}
}
