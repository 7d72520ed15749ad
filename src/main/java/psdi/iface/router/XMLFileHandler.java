package psdi.iface.router;

import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.util.XMLUtils;
import psdi.util.MXException;

/**
 * Writes each message as an XML file into the folder FILEDIR (by default xmlfiles under the
 * integration global folder), named <destination>_<interface>_<id>.xml, or after the message's
 * root element when the metadata names no interface.
 */
public class XMLFileHandler extends BaseRouterHandler
{
	public XMLFileHandler()
	{
	}

	public XMLFileHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * Writes the file; there is no reply.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		data = super.invoke(metaData, data);
		Object destination = metaData == null ? null : metaData.get("destination");
		Object iface = metaData == null ? null : metaData.get("INTERFACE");
		String prefix;
		if (iface != null)
			prefix = (destination == null ? "" : destination + "_") + iface;
		else
		{
			try
			{
				prefix = XMLUtils.convertBytesToDocument(data).getRootElement().getName();
			}
			catch (MXException e)
			{
				prefix = "message";
			}
		}
		Util.writeNewFile(getPropertyValue("FILEDIR"), "xmlfiles", prefix, ".xml", data);
		return null;
	}
}
