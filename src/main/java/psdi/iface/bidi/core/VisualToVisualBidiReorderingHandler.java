package psdi.iface.bidi.core;

/**
 * Visual text from one direction to the other.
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
		return isRTL(inAttrs) == isRTL(outAttrs) ? text : reverse(text);
	}
}
