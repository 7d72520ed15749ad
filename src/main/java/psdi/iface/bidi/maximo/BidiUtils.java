package psdi.iface.bidi.maximo;

import org.jdom.Document;

import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.util.XMLUtils;
import psdi.util.MXException;

/**
 * Bidirectional-text transformation of integration messages between an external system's format
 * (its bidi setting) and the internal format.
 */
public class BidiUtils
{
	/**
	 * The bidi format of an external system, or null.
	 */
	public static String getBidiFormat(String sender) throws MXException
	{
		ExtSystemInfo info = ExtSystemCache.getInstance().getExtSystemInfo(sender);
		return info == null ? null : info.getBidiConfig();
	}

	/**
	 * An XML message of an external system's format in the internal format (unchanged without a format).
	 */
	public static byte[] bidiTransformInboundData(byte[] data, String bidiFormat) throws MXException
	{
		if (bidiFormat == null || bidiFormat.trim().isEmpty())
			return data;
		Document doc = MaximoBidiTransformer.transformToMaximoFormat(XMLUtils.convertBytesToDocument(data), bidiFormat);
		return XMLUtils.convertDocumentToBytes(doc);
	}

	/**
	 * An XML message of an external system in the internal format.
	 */
	public static byte[] bidiTransformInboundData(String sender, byte[] data) throws MXException
	{
		return bidiTransformInboundData(data, getBidiFormat(sender));
	}

	/**
	 * An XML message in an external system's format (unchanged without a format).
	 */
	public static byte[] bidiTransformOutboundData(byte[] data, String bidiFormat) throws MXException
	{
		if (bidiFormat == null || bidiFormat.trim().isEmpty())
			return data;
		Document doc = MaximoBidiTransformer.transformFromMaximoFormat(XMLUtils.convertBytesToDocument(data), bidiFormat);
		return XMLUtils.convertDocumentToBytes(doc);
	}
}
