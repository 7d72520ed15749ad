package psdi.iface.bidi.core;

/**
 * Logical text from one paragraph direction to the other, through the visual order.
 */
public class LogicalToLogicalBidiReorderingHandler extends BidiReorderingHandler
{
	public LogicalToLogicalBidiReorderingHandler(BidiTransformer transformer, BidiAttributes inAttrs, BidiAttributes outAttrs)
	{
		super(transformer, inAttrs, outAttrs);
	}

	@Override
	public String reorder(String text)
	{
		boolean mirror = inAttrs.isSymmetricSwapping() != outAttrs.isSymmetricSwapping();
		return toLogical(toVisual(text, inAttrs.getTextOrientation(), mirror), outAttrs.getTextOrientation(), mirror);
	}
}
