/*
 * Both public entry points build one BidiTransformer per message, with the internal default format
 * on one side, then walk the document from its root, rewriting the text of each leaf element in
 * place and returning the same document.
 */
package psdi.iface.bidi.maximo;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.bidi.core.BidiFlags;
import psdi.iface.bidi.core.BidiTransformationException;
import psdi.iface.bidi.core.BidiTransformer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Transforms the text values of an XML message between a bidi format and the internal one (ILYNN).
 */
public class MaximoBidiTransformer
{
	public static Document transformToMaximoFormat(Document doc, String bidiFormat) throws MXException
	{
		return transform(doc, bidiFormat, BidiFlags.DEFAULT_BIDI_FORMAT);
	}

	public static Document transformFromMaximoFormat(Document doc, String bidiFormat) throws MXException
	{
		return transform(doc, BidiFlags.DEFAULT_BIDI_FORMAT, bidiFormat);
	}

	private static Document transform(Document doc, String in, String out) throws MXException
	{
		try
		{
			BidiTransformer transformer = new BidiTransformer(in, out);
			transform(doc.getRootElement(), transformer);
			return doc;
		}
		catch (BidiTransformationException e)
		{
			// A rejected format pair becomes an application error that names both formats.
			throw new MXApplicationException("iface", "bidierror", new String[] { in, out }, e);
		}
	}

	private static void transform(Element element, BidiTransformer transformer) throws BidiTransformationException
	{
		// Only leaf elements are rewritten; text beside child elements stays as it is.
		if (element.getChildren().isEmpty())
		{
			element.setText(transformer.transform(element.getText()));
			return;
		}
		for (Object child : element.getChildren())
			transform((Element) child, transformer);
	}
}
