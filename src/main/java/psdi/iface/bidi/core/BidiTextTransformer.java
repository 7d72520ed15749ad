/*
 * Shapes Arabic letters with the ICU shaper, then reorders the shaped text with the handler; a
 * null shaper or a null handler skips its step.
 */
package psdi.iface.bidi.core;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * Transforms a text: Arabic shaping (ICU) and reordering, each where needed.
 */
public class BidiTextTransformer
{
	private final BidiReorderingHandler reordering;
	private final ArabicShaping shaping;

	public BidiTextTransformer(BidiTransformer transformer, BidiReorderingHandler reordering, ArabicShaping shaping)
	{
		this.reordering = reordering;
		this.shaping = shaping;
	}

	/**
	 * The text in the output format.
	 */
	public String transformBidiText(String text) throws BidiTransformationException
	{
		// Null and empty text are returned as they are, without shaping.
		if (text == null || text.isEmpty())
			return text;
		String result = text;
		try
		{
			if (shaping != null)
				result = shaping.shape(result);
		}
		catch (ArabicShapingException e)
		{
			// Any shaping failure is reported as code 104.
			throw new BidiTransformationException(104);
		}
		return reordering == null ? result : reordering.reorder(result);
	}
}
