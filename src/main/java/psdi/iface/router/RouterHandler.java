package psdi.iface.router;

import java.util.Map;

import psdi.util.MXException;

/**
 * Delivers data to an end point and gives the end point's reply (or null).
 */
public interface RouterHandler
{
	/**
	 * Sends the data; values of the metadata may replace the end point's properties.
	 */
	byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException;
}
