package psdi.iface.migexits;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.tivoli.maximo.fdmbo.map.ExternalJSONMapper;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;

import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExternalDataInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.InvokeInfo;
import psdi.iface.mic.MaxExtIfaceOut;
import psdi.iface.mic.PublishInfo;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Runs the exits of a service or channel on a message: the user exit before, the external exit (or
 * the XSL map) and the user exit after.
 */
public class ExitProcessor
{
	/** The context property under which the inbound user exit waits for the records it may change. */
	public static final String USER_EXIT_IN = "userexitin";

	/**
	 * Runs the inbound exits of an enterprise service on a message.
	 */
	public StructureData processExitsIn(EnterpriseServiceInfo info, UserInfo userInfo, String extSystem, byte[] data, MXTransaction mxTrans) throws MXException, RemoteException
	{
		return processExitsIn(info, userInfo, extSystem, StructureData.isJSON(data) ? fromJSON(info, userInfo, data) : new StructureData(data), mxTrans);
	}

	/**
	 * The structure's message of a JSON message: mapped by the JSON mapping that the context names
	 * (property mappingid), else read as the JSON of the structure's records.
	 */
	private static StructureData fromJSON(EnterpriseServiceInfo info, UserInfo userInfo, byte[] data) throws MXException, RemoteException
	{
		JSONArtifact json;
		try
		{
			json = JSON.parse(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("iface", "invalidjson", new String[] { e.getMessage() }, e);
		}
		IntegrationContext context = IntegrationContext.getCurrentContext();
		String mappingId = context == null ? null : context.getStringProperty("mappingid");
		if (mappingId != null && !mappingId.isEmpty())
			return new ExternalJSONMapper(mappingId).mapJSONtoOS(json, info.getMessageType(), info.getMosName(), userInfo);
		return new OslcJSONStructureData(json, info.getMosName(), null, userInfo, info.getMosName(), true);
	}

	/**
	 * Runs the inbound exits of an enterprise service on a message.
	 */
	public StructureData processExitsIn(EnterpriseServiceInfo info, UserInfo userInfo, String extSystem, StructureData erData, MXTransaction mxTrans) throws MXException, RemoteException
	{
		return exitsIn(userInfo, extSystem, info.getIfaceName(), info.getIfaceType(), info.getMosName(), info.getMessageType(), info.getExitClass(), info.getUserExitClass(),
			info.getMapName(), erData, mxTrans);
	}

	/**
	 * Runs the reply exits of an enterprise service on its reply and gives the reply's bytes.
	 */
	public byte[] processExitsOutForInProcess(EnterpriseServiceInfo info, String extSystem, byte[] data, MXTransaction mxTrans, List<MboRemote> usedMbos, UserInfo userInfo)
		throws MXException, RemoteException
	{
		StructureData irData = new StructureData(data);
		irData.setMboList(usedMbos);
		return exitsOut(extSystem, info.getMosName(), info.getIfaceName(), info.getIfaceType(), info.getMessageType(), info.getReplyExitClass(), info.getReplyUserExitClass(),
			info.getReplyMapName(), irData, mxTrans, userInfo).getDataAsBytes();
	}

	/**
	 * Runs the request exits of an invoke channel on its message and gives the request's bytes.
	 */
	public byte[] processExitsOut(InvokeInfo info, byte[] data, MXTransaction mxTrans, List<MboRemote> usedMbos, UserInfo userInfo) throws MXException, RemoteException
	{
		StructureData irData = new StructureData(data);
		irData.setMboList(usedMbos);
		return exitsOut(null, info.getMosName(), info.getIfaceName(), info.getIfaceType(), info.getMessageType(), info.getExitClass(), info.getUserExitClass(),
			info.getMapName(), irData, mxTrans, userInfo).getDataAsBytes();
	}

	/**
	 * Runs the reply exits of an invoke channel on the reply of its end point.
	 */
	public StructureData processExitsIn(InvokeInfo info, byte[] data, MXTransaction mxTrans, UserInfo userInfo) throws MXException, RemoteException
	{
		return exitsIn(userInfo, null, info.getIfaceName(), info.getIfaceType(), info.getReplyMosName(), info.getMessageType(), info.getReplyExitClass(),
			info.getReplyUserExitClass(), info.getReplyMapName(), new StructureData(data), mxTrans);
	}

	/**
	 * Runs the outbound exits of a publish channel on its message for each external system that
	 * takes the channel (the one given, else all of them): the systems' messages by system. An exit
	 * may skip a system (SKIP_TRANSACTION). JSON messages pass unchanged.
	 */
	public Map<String, ExternalDataInfo> processExitsAndRulesOut(PublishInfo info, String forExtSystem, byte[] data, boolean event, MXTransaction mxTrans,
		List<MboRemote> usedMbos, UserInfo userInfo) throws MXException, RemoteException
	{
		Map<String, ExternalDataInfo> result = new LinkedHashMap<String, ExternalDataInfo>();
		String channel = info.getPublishChannelName();
		MaxExtIfaceOut out = MaxExtIfaceOut.getMaxExtIfaceOut();
		List<String> systems = forExtSystem != null ? Collections.singletonList(forExtSystem) : out.getSystemsForChannel(channel);
		if (systems == null)
			return result;
		boolean json = StructureData.isJSON(data);
		for (String extSystem : systems)
		{
			if (!ExtSystemCache.getInstance().isExtSystemEnabled(extSystem) || out.getExtIfaceOutInfo(extSystem, channel) == null
				|| !out.getExtIfaceOutInfo(extSystem, channel).isEnabled())
				continue;
			byte[] queueData = data;
			if (!json)
			{
				StructureData irData = new StructureData(data);
				irData.setMboList(usedMbos);
				try
				{
					queueData = exitsOut(extSystem, info.getMosName(), channel, info.getIfaceType(), info.getMessageType(), info.getExitClass(), info.getUserExitClass(),
						info.getMapName(), irData, mxTrans, userInfo).getDataAsBytes();
				}
				catch (MXException e)
				{
					if ("SKIP_TRANSACTION".equalsIgnoreCase(e.getErrorKey()))
						continue;
					throw e;
				}
			}
			result.put(extSystem, new ExternalDataInfo(extSystem, channel, info.getIfaceType(), queueData));
		}
		return result;
	}

	StructureData exitsIn(UserInfo userInfo, String extSystem, String ifaceName, String ifaceType, String mosName, String messageType, String exitClass, String userExitClass,
		String mapName, StructureData erData, MXTransaction mxTrans) throws MXException, RemoteException
	{
		UserExit userExit = userExitClass == null ? null : (UserExit) create(userExitClass);
		StructureData data = erData;
		if (userExit != null)
			data = userExit.callExitsIn(userInfo, extSystem, ifaceName, ifaceType, mosName, data, mxTrans, messageType);
		StructureData irData = data;
		if (exitClass != null)
			irData = ((ExternalExit) create(exitClass)).callExitsIn(userInfo, extSystem, ifaceName, ifaceType, mosName, data, mxTrans, messageType);
		else if (mapName != null)
			irData = transform(data, mapName);
		if (userExit != null)
		{
			irData = userExit.callExitsIn(userInfo, extSystem, ifaceName, ifaceType, mosName, data, irData, mxTrans, messageType);
			if (IntegrationContext.getCurrentContext() != null)
				IntegrationContext.getCurrentContext().setProperty(USER_EXIT_IN, userExit);
		}
		return irData;
	}

	StructureData exitsOut(String extSystem, String mosName, String ifaceName, String ifaceType, String messageType, String exitClass, String userExitClass, String mapName,
		StructureData irData, MXTransaction mxTrans, UserInfo userInfo) throws MXException, RemoteException
	{
		UserExit userExit = userExitClass == null ? null : (UserExit) create(userExitClass);
		StructureData data = irData;
		if (userExit != null)
			data = userExit.callExitsOut(extSystem, mosName, ifaceName, data, mxTrans, userInfo, ifaceType, messageType);
		StructureData erData = data;
		if (exitClass != null)
			erData = ((ExternalExit) create(exitClass)).callExitsOut(extSystem, mosName, ifaceName, data, mxTrans, userInfo, ifaceType, messageType);
		else if (mapName != null)
			erData = transform(data, mapName);
		if (userExit != null)
			erData = userExit.callExitsOut(extSystem, mosName, ifaceName, data, erData, mxTrans, userInfo, ifaceType, messageType);
		return erData;
	}

	private static Object create(String className) throws MXException
	{
		try
		{
			return Class.forName(className).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "noclass", new Object[] { className }, e);
		}
	}

	/**
	 * A message transformed by an XSL map: a file path, else a resource on the class path.
	 */
	private static StructureData transform(StructureData data, String mapName) throws MXException
	{
		InputStream in = null;
		try
		{
			Source xsl;
			if (new File(mapName).isFile())
				xsl = new StreamSource(new File(mapName));
			else
			{
				in = ExitProcessor.class.getClassLoader().getResourceAsStream(mapName);
				if (in == null)
					throw new MXApplicationException("iface", "nomap", new String[] { mapName });
				xsl = new StreamSource(in);
			}
			JDOMResult result = new JDOMResult();
			TransformerFactory.newInstance().newTransformer(xsl).transform(new JDOMSource(data.getData()), result);
			return new StructureData(result.getDocument());
		}
		catch (TransformerException e)
		{
			throw new MXApplicationException("iface", "maperror", new String[] { mapName }, e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}
}
