package psdi.iface.app.publish;

import java.rmi.RemoteException;

import psdi.iface.listener.IntListenerCache;
import psdi.iface.webservices.MOSServiceSchemaGenerator;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A publish channel (a row of MAXIFACEOUT).
 */
public class MaxIfaceOut extends Mbo implements MaxIfaceOutRemote
{
	public MaxIfaceOut(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Puts a sample message of the channel's object structure and message type into pubxmldata.
	 */
	public void createPublishXML() throws MXException, RemoteException
	{
		try
		{
			String xml = new MOSServiceSchemaGenerator(getString("intobjectname")).generateSampleXml(getString("messagetype"));
			if (xml != null)
			{
				setValue("pubxmldata", xml);
			}
			else
			{
				setValueNull("pubxmldata");
			}
		}
		catch (Exception e)
		{
			throw new MXApplicationException("iface", "xmlgenerror", e);
		}
	}

	/**
	 * Turns the channel's event listener on: saves of its object are published from now on.
	 */
	public void enableListner() throws MXException, RemoteException
	{
		setValue("enablelistener", true);
		IntListenerCache.getInstance().addListener(getString("ifacename"));
	}

	/**
	 * Turns the channel's event listener off.
	 */
	public void disableListner() throws MXException, RemoteException
	{
		setValue("enablelistener", false);
		IntListenerCache.getInstance().removeListener(getString("ifacename"));
	}
}
