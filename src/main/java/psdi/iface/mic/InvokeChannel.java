package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.iface.migexits.ExitProcessor;
import psdi.iface.mos.MOSStAXStructure;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.Router;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public final class InvokeChannel implements ServiceInvoker, MetaDataProperties
{
	private String invkChannelName;
	private InvokeInfo invkInfo;
	/**
	 * constructor that initializes the property values for this invoke channel
	 * @param invkChannelName
	 * @param invkInfo
	 */
	InvokeChannel(String invkChannelName, InvokeInfo invkInfo) 
	{
		this.invkChannelName = invkChannelName;
		this.invkInfo = invkInfo;
		
	}
	
	/**
	 * Return InvokeInfo Object
	 * @return
	 */
	public InvokeInfo getInvokeInfo()
	{
		return this.invkInfo;
	}
	
	/**
	 * Return Invoke Channel Name
	 */
	public String getName()
	{
		return invkChannelName;
	}
	
	/**
	 * Interface Method for Invoking an Outbound Service
	 * @param  metaData
	 * @param  invocationMbo
	 * @param  responseMbo
	 * @param  endPointName
	 */
	public byte[] invoke(Map<String, Object> metaData, MboRemote invocationMbo, MboRemote responseMbo, String endPointName) 
	throws MXException, RemoteException
	{
		MOSStAXStructure mosStructure;
		List<MboRemote>        usedMboList;
		byte[] exitOutData = null;
		byte[] respData = null;
		boolean contextOwner = false;
		try
		{
			IntegrationContext cntx = IntegrationContext.getCurrentContext();
			if (cntx == null)
			{
				cntx = IntegrationContext.createCurrentContext();
				contextOwner = true;
			}

			
			mosStructure = initInvoke(metaData, invocationMbo, responseMbo, endPointName); 	// initializes invoke
			//create an MOS structure instance and get the xml out of mbo
			
			byte[] sourceXml = mosStructure.serializeMboAsSet(invocationMbo);
		
			usedMboList = mosStructure.getUsedMboList();
			
			//process exits out for the xml data
			exitOutData = processExitsOut(usedMboList, sourceXml);
			
			//Invoke the channel end point
			respData = invokeEndpoint(exitOutData);

			if (invkInfo.isProcessResponse() == false)
			{
				return respData;
			}

			
			//Process Response
			processResponse(metaData, respData, responseMbo, 2, responseMbo.getUserInfo(), responseMbo.getMXTransaction());
			return null; //Parent is always responseMbo
		}
		catch (MXException me)
		{
			if (me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return null;
			}
			else
			{
				throw me;
			}
		}
		finally
		{
			if (IntegrationContext.getCurrentContext() != null && contextOwner)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	
	/**
	 * Interface Method for Invoking an Outbound Service
	 * @param  metaData
	 * @param  invocationMbo
	 * @param  responseSet
	 * @param  responseSetIfaceAction
	 * @param  endPointName
	 */
	public byte[] invoke(Map<String, Object> metaData, MboRemote invocationMbo, MboSetRemote responseSet, int responseSetIfaceAction, String endPointName) 
	throws MXException, RemoteException
	{
		MOSStAXStructure mosStructure;
		List<MboRemote>        usedMboList;
		byte[] exitOutData = null;
		byte[] respData = null;
		boolean contextOwner = false;
		try
		{
			IntegrationContext cntx = IntegrationContext.getCurrentContext();
			if (cntx == null)
			{
				cntx = IntegrationContext.createCurrentContext();
				contextOwner = true;
			}

			
			mosStructure = initInvoke(metaData, invocationMbo, responseSet, endPointName); 	// initializes invoke
			//create an MOS structure instance and get the xml out of mbo
			
			byte[] sourceXml = mosStructure.serializeMboAsSet(invocationMbo);
		
			usedMboList = mosStructure.getUsedMboList();
			
			//process exits out for the xml data
			exitOutData = processExitsOut(usedMboList, sourceXml);
			
			//Invoke the channel end point
			respData = invokeEndpoint(exitOutData);

			if (invkInfo.isProcessResponse() == false)
			{
				return respData;
			}

			
			//Process Response
			processResponse(metaData, respData, responseSet, responseSetIfaceAction, responseSet.getUserInfo(), responseSet.getMXTransaction());
			return null;
		}
		catch (MXException me)
		{
			if (me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return null;
			}
			else
			{
				throw me;
			}
		}
		finally
		{
			if (IntegrationContext.getCurrentContext() != null && contextOwner)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	public byte[] invoke(Map<String, Object> metaData, MboSetRemote invocationSet, MboRemote responseMbo, String endPointName)
	throws MXException, RemoteException
	{
		MOSStAXStructure mosStructure;
		List<MboRemote>        usedMboList;
		byte[] exitOutData = null;
		byte[] respData = null;
		boolean contextOwner = false;
			
		try
		{
			IntegrationContext cntx = IntegrationContext.getCurrentContext();
			if (cntx == null)
			{
				cntx = IntegrationContext.createCurrentContext();
				contextOwner = true;
			}

			
			mosStructure = initInvoke(metaData, invocationSet, responseMbo, endPointName); 	// initializes invoke
			//create an MOS structure instance and get the xml out of mbo
			
			byte[] sourceXml = mosStructure.serializeMboSet(invocationSet);
		
			usedMboList = mosStructure.getUsedMboList();
			
			//process exits out for the xml data
			exitOutData = processExitsOut(usedMboList, sourceXml);
			
			//Invoke the channel end point
			respData = invokeEndpoint(exitOutData);

			if (invkInfo.isProcessResponse() == false)
			{
				return respData;
			}

			
			//Process Response
			processResponse(metaData, respData, responseMbo, 2, responseMbo.getUserInfo(), responseMbo.getMXTransaction());
			return null;
		}
		catch (MXException me)
		{
			if (me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return null;
			}
			else
			{
				throw me;
			}
		}
		finally
		{
			if (IntegrationContext.getCurrentContext() != null && contextOwner)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	public byte[] invoke(Map<String, Object> metaData, MboSetRemote invocationSet, MboSetRemote responseSet,
			int responseSetIfaceAction, String endPointName) throws MXException, RemoteException
	{
		MOSStAXStructure mosStructure;
		List<MboRemote>        usedMboList;
		byte[] exitOutData = null;
		byte[] respData = null;
		boolean contextOwner = false;
			
		try
		{
			IntegrationContext cntx = IntegrationContext.getCurrentContext();
			if (cntx == null)
			{
				cntx = IntegrationContext.createCurrentContext();
				contextOwner = true;
			}

			
			mosStructure = initInvoke(metaData, invocationSet, responseSet, endPointName); 	// initializes invoke
			//create an MOS structure instance and get the xml out of mbo
			
			byte[] sourceXml = mosStructure.serializeMboSet(invocationSet);
		
			usedMboList = mosStructure.getUsedMboList();
			
			//process exits out for the xml data
			exitOutData = processExitsOut(usedMboList, sourceXml);
			
			//Invoke the channel end point
			respData = invokeEndpoint(exitOutData);

			if (invkInfo.isProcessResponse() == false)
			{
				return respData;
			}

			
			//Process Response
			processResponse(metaData, respData, responseSet, responseSetIfaceAction, responseSet.getUserInfo(), responseSet.getMXTransaction());
			return null;
		}
		catch (MXException me)
		{
			if (me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return null;
			}
			else
			{
				throw me;
			}
		}
		finally
		{
			if (IntegrationContext.getCurrentContext() != null && contextOwner)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}

	/**
	 * Performs some internal initializations and settings for a transaction
	 * @param metaData
	 * @param sourceObject
	 * @param targetObject
	 * @param endPointName
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	private MOSStAXStructure initInvoke(Map<String, Object> metaData, Object sourceObject, Object targetObject, 
										String endPointName) 
			throws MXException, RemoteException
	{
		MOSStAXStructure mosStructure;
		if (sourceObject == null)
		{
			throw new MXApplicationException("iface", "nosourceobject");
		}
		
		if(invkInfo.isProcessResponse() == true)
		{
			if (targetObject == null)
			{
				throw new MXApplicationException("iface", "notargetobject");
			}
			String replyMosName = invkInfo.getReplyMosName();
			String mboName = null;
			if (targetObject instanceof MboRemote)
			{
				mboName = ((MboRemote)targetObject).getName();
			}
			else if (targetObject instanceof MboSetRemote)
			{
				mboName = ((MboSetRemote)targetObject).getName();
			}

			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(replyMosName);
			if (!mosInfo.getPrimaryMosDetailInfo().getObjectName().equals(mboName))
			{
				String[] params = {mboName, replyMosName};
				throw new MXApplicationException("iface", "tgtobjnomatchos", params);
			}
		}
		IntegrationContext cntx = IntegrationContext.getCurrentContext();
		cntx.setProperties(metaData); //Set the meta properties to the context
		cntx.setProperty("endpoint", endPointName); //Sets the endpoint
		cntx.setProperty("sourceobject", sourceObject);
		cntx.setProperty("targetobject", targetObject);
		
		Map osFilter = metaData == null ? null : (Map)metaData.get("osfilter");
	  	//create an MOS structure instance and process upto the mos level
	  	mosStructure = new MOSStAXStructure(osFilter, invkInfo.getMosName(), false, invkInfo.getMessageType(), false);
	  	return mosStructure;
	}
	
	/**
	 * Return the End Point used by the invoke
	 * @return
	 */
	private String getEndPoint() throws MXException
	{
		String regEP = invkInfo.getEndPointName();
		if (regEP != null)
		{
			return regEP;
		}
		String ctxEP = IntegrationContext.getCurrentContext().getStringProperty("endpoint");
		if (ctxEP  == null)
		{
			String[] params={invkChannelName};
	    	throw new MXApplicationException("iface", "nochannelendpoint", params);
		}
		return ctxEP;
	}
	
	/**
	 * Process out bound Exits
	 * @param usedMboList
	 * @param xmlData
	 * @throws MXException
	 * @throws RemoteException
	 */
	private byte[] processExitsOut(List<MboRemote> usedMboList, byte[] xmlData) 
		throws MXException, RemoteException
	{
		ExitProcessor exitProcessor = new ExitProcessor();
		return exitProcessor.processExitsOut(invkInfo, xmlData, usedMboList.get(0).getMXTransaction(), usedMboList, usedMboList.get(0).getUserInfo());		
	}
	
	/**
	 * Process in bound Exits for the response data
	 * @param xmlData
	 * @param info
	 * @param mxTrans
	 * @throws MXException
	 * @throws RemoteException
	 */
	private StructureData processExitsIn(byte[] xmlData, UserInfo info, MXTransaction mxTrans) 
		throws MXException, RemoteException
	{
		ExitProcessor exitProcessor = new ExitProcessor();
		return exitProcessor.processExitsIn(invkInfo, xmlData, mxTrans, info);
	}
	
	/**
	 * Invoke the end point and get the response in bytes
	 * @param reqData
	 * @return
	 * @throws MXException
	 */
	private byte[] invokeEndpoint(byte[] reqData) throws MXException
	{
		String endPointName = getEndPoint();
		IntegrationContext.getCurrentContext().getProperties();
		Map<String, Object> epMetaData = (Map<String, Object>) IntegrationContext.getCurrentContext().getProperty("endpointprops");
		if (invkInfo.getBidiConfig() != null)
		{
			if (epMetaData == null)
			{
				epMetaData = new HashMap<String, Object>();
				IntegrationContext.getCurrentContext().setProperty("endpointprops", epMetaData);
			}
			epMetaData.put("BIDICONFIG", invkInfo.getBidiConfig());
		}
		byte[] respData = Router.getHandler(endPointName).invoke(epMetaData, reqData);
		return respData;
	}


	/**
	 * Process Response from Enterprise
	 * @param metaData
	 * @param respData
	 * @param target
	 * @param action
	 * @param info
	 * @param mxTrans
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void processResponse(Map<String, ?> metaData, byte[] respData, Object target, int action, UserInfo info, MXTransaction mxTrans) throws MXException, RemoteException
	{
		Connection con = null;
		 
		
		if (respData == null) // nothing to process without response data
		{
			return;
		}
		StructureData respStructData = processExitsIn(respData, info, mxTrans);
		
		String top = "Invoke" + invkInfo.getReplyMosName() + "Response";
		if (!top.equals(respStructData.getRootName()))
		{
			String[] params={respStructData.getRootName()};
			throw new MXApplicationException("iface", "invalidtoplevel", params);
		}
		try
		{
			con = MXServer.getMXServer().getDBManager().getConnection(info.getConnectionKey());
			String  mosName = invkInfo.getReplyMosName();
			String interClassName = ObjectStructureCache.getInstance().getMosInfo(mosName).getProcClass();
			if(interClassName == null)
				interClassName = "psdi.iface.mic.MicSetIn";
			Class processClass = Class.forName(interClassName);
			MicSetIn micSetIn = (MicSetIn)processClass.newInstance();
			micSetIn.processResponse(respStructData, invkChannelName, target, action, info, mxTrans, metaData);
		}
		catch (ClassNotFoundException e)
		{
			throw new MXSystemException("system", "noclass", e);
		}
		catch (IllegalAccessException ae)
		{
			throw new MXAccessException("access", "method", ae);
		}
		catch (InstantiationException ie) 
		{
			throw new MXSystemException("system", "access", ie);
		}
		catch (MXException me)
		{
			throw me;
		}
		catch (Exception e)
		{
			throw new MXSystemException("system", "unknownerror", e);
		}
		finally
		{
			if(con != null)
			    MXServer.getMXServer().getDBManager().freeConnection(info.getConnectionKey());
		}
	}
}
