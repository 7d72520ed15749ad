package psdi.iface.router;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.EntMicService;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Base of the end point handlers: the end point's properties and the transformation of the
 * outbound data for the destination's bidirectional-text setting.
 */
public abstract class BaseRouterHandler implements RouterHandler
{
	protected MaxEndPointInfo endPointInfo;

	public BaseRouterHandler()
	{
	}

	public BaseRouterHandler(MaxEndPointInfo endPointInfo)
	{
		this.endPointInfo = endPointInfo;
	}

	/**
	 * Gives the data transformed for the bidirectional-text setting of the metadata's destination
	 * (or its BIDICONFIG); handlers call it before they deliver.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		try
		{
			return ((EntMicService) MXServer.getMXServer().lookup("MIC")).bidiTransformData(metaData, data);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * The properties the handler reads from its end point.
	 */
	public List<RouterPropsInfo> getProperties()
	{
		return Collections.emptyList();
	}

	/**
	 * The value of an end point property, or null when it is not set.
	 */
	public String getPropertyValue(String name)
	{
		MaxEndPointPropInfo prop = endPointInfo == null ? null : endPointInfo.getProperty(name);
		String value = prop == null ? null : prop.getValue();
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * The number value of an end point property, 0 when it is not set.
	 */
	public int getIntPropertyValue(String name)
	{
		String value = getPropertyValue(name);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * The yes/no value of an end point property (1, Y or true), false when it is not set.
	 */
	public boolean getBooleanPropertyValue(String name)
	{
		return MXFormat.stringToBoolean(getPropertyValue(name));
	}
}
