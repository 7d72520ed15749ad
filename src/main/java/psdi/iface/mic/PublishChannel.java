/*
 * Turns business objects (one record, a whole set, a start/count slice of a set, or successive
 * pages) into XML or JSON for the channel's object structure, then runs outbound exits and rules
 * and writes what they return to the outbound queue. Every public method follows the same order:
 * check that the target external systems are enabled, make sure an IntegrationContext exists, take
 * the user's database connection, serialize, call processStructure, and call updateSendersysid
 * when exit data comes back. SKIP_TRANSACTION errors are logged and swallowed. The finally block
 * frees the connection and destroys only a context the method itself created.
 */
package psdi.iface.mic;

import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.PagedDataSerializer;
import com.ibm.tivoli.maximo.oslc.provider.PagedDataSerializerFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import psdi.iface.jms.MEAQueueProcessor;
import psdi.iface.migexits.ExitProcessor;
import psdi.iface.mos.MOSStAXStructure;
import psdi.iface.mos.MosDefinitionImpl;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public final class PublishChannel
{
	/**
	 * Supplies the object structure name, template, message type and the JSON, retain-mbos and
	 * skip-different-object flags, and is handed whole to the exit processor.
	 */
	private PublishInfo pubInfo;
	private String pubChannelName;
	/**
	 * When true, event publishing copies the event record into a non-persistent set before
	 * serializing, and the flag is also passed to MicSetOut on the XML path.
	 */
	private boolean merged = false;
	
	/**
	 * Package-private, so only code in psdi.iface.mic can build a channel.
	 */
	PublishChannel (String pubChannelName, PublishInfo pubInfo, boolean merged)
	{
		this.pubInfo = pubInfo;
		this.pubChannelName = pubChannelName;
		this.merged = merged;
	}
	
	public PublishInfo getPublishInfo()
	{
		return pubInfo;
	}

	public String getName()
	{
		return pubChannelName;
	}

	/**
	 * Publishes one record; event tells serialization and exits that the call comes from an object
	 * event rather than a manual send.
	 */
	public void publish(MboRemote mbo, boolean event) throws MXException, RemoteException
	{
		// A null argument asks whether any external system is enabled; if none is, nothing is
		// serialized.
		if(!isChannelEnabled(null))
		{
			return;
		}
		UserInfo uInfo = mbo.getUserInfo();
		if(event)
		{
			// The object name of the structure's primary detail, compared below with the name of
			// the record that raised the event.
			String osMboName = ObjectStructureCache.getInstance().getMosInfo(pubInfo.getMosName()).getPrimaryMosDetailInfo().getObjectName();
			// For example, if the structure's primary object is A and the event fired on a child
			// object B, the event is dropped when skip-different-object is set.
			if(pubInfo.isSkipDiffObject() && !mbo.getName().equalsIgnoreCase(osMboName)) 
			{
				MicUtil.INTEGRATIONLOGGER.debug("skipping outbound event tx as configured object "+osMboName+" is not same as event object "+mbo.getName());
				return;
			}

			if (merged) {
				String objectName = ObjectStructureCache.getInstance()
						.getMosInfo(pubInfo.getMosName()).getPrimaryMosDetailInfo()
						.getObjectName();
				// The "$np_" relationship with a "1=1" where clause gives a set of the primary
				// object type to copy into; from here on mbo refers to the copy, not the original.
				MboSetRemote npMboSet = mbo.getMboSet("$np_" + objectName,
						objectName, "1=1");
				mbo = mbo.blindCopy(npMboSet);
			}
		}
		// Taken after the possible copy, so on the merged path the transaction comes from the
		// copied record.
		MXTransaction mxtran = mbo.getMXTransaction();
		boolean created = false;
		try
		{
			// The created flag ensures that only the method that made the context destroys it, so
			// a call nested inside another integration call shares the caller's context.
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
			// Held under the user's connection key and used only by updateSendersysid; the finally
			// block frees it by the same key.
			Connection conn = getDBConnection(uInfo);
			MosDefinitionImpl msi = null;
			byte[] pubMosXML = null;
			List<MboRemote> mboList = null;
			if(pubInfo.publishJSON())
			{
				// On the JSON path the definition class is only used later to cast to MicSetOut
				// for the sender-sysid list; the serializer itself does not use it.
				msi = getDefiniationClass();
				pubMosXML = OslcUtils.serializeResourceAsObject(mbo, pubInfo.getMosName(), pubInfo.getTemplateName(), event);
				mboList = new ArrayList<MboRemote>();
				// Only the single record is reported to the exits as used.
				mboList.add(mbo);
				// The mimetype property tells later steps which format the payload bytes are in.
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			}
			else
			{
				// The MicSetOut definition is given the channel name, the event flag and the
				// merged flag before serialization so it can apply them while building the XML.
				MOSStAXStructure mosXmlBulder = new MOSStAXStructure("psdi.iface.mic.MicSetOut", null, pubInfo.getMosName(), event, pubInfo.getMessageType(), false);
				((MicSetOut)mosXmlBulder.getMosDefinitionImpl()).setPublishChannelName(pubChannelName);
				((MicSetOut)mosXmlBulder.getMosDefinitionImpl()).setEvent(event);
				((MicSetOut)mosXmlBulder.getMosDefinitionImpl()).setMerged(merged);
				pubMosXML = mosXmlBulder.serializeMboAsSet(mbo);
				msi = mosXmlBulder.getMosDefinitionImpl();
				mboList = mosXmlBulder.getUsedMboList();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			// A null payload means there is nothing to publish, so exits and queueing are skipped;
			// the finally block still runs.
			if(pubMosXML == null)
			{
				return;
			}
			// A null external system means the exits target every enabled system.
			Map exitData = processStructure(pubMosXML, event, mxtran, null, mboList,uInfo);
			// Non-empty exit data means something was queued, so the source records get their
			// sender sysid updated.
			if(exitData != null && !exitData.isEmpty())
				updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
		}
		catch(MXException me)
		{
			// SKIP_TRANSACTION is the error key used to abandon a publish quietly; it is logged at
			// info level and not rethrown, while every other MXException propagates.
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return;
			}
			throw me;
		}
		finally
		{
			// Runs on every path, including the early returns for a null payload or a skipped
			// transaction.
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}

	/**
	 * Publishes data to all the enabled external systems
	 * 
	 */
	
	public void publish(MboSetRemote mboSet) throws MXException, RemoteException
	{
		if(!isChannelEnabled(null))
		{
			return;
		}
		UserInfo uInfo = mboSet.getUserInfo();
		MXTransaction mxtran = mboSet.getMXTransaction();
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
			Connection conn = getDBConnection(uInfo);
			MosDefinitionImpl msi = null;
			byte[] pubMosXML = null;
			List<MboRemote> mboList = null;
			if(pubInfo.publishJSON())
			{
				msi = getDefiniationClass();
				pubMosXML = OslcUtils.serializeResourceAsObject(mboSet, pubInfo.getMosName(), pubInfo.getTemplateName());
				// In the set form of the JSON path the used-mbo list stays empty.
				mboList = new ArrayList<MboRemote>();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			}
			else
			{
				MOSStAXStructure mosXmlBulder = new MOSStAXStructure("psdi.iface.mic.MicSetOut", null, pubInfo.getMosName(), false, pubInfo.isRetainMbos(), pubInfo.getMessageType(), false, false);
				pubMosXML = mosXmlBulder.serializeMboSet(mboSet);
				msi = mosXmlBulder.getMosDefinitionImpl();
				mboList = mosXmlBulder.getUsedMboList();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			if(pubMosXML == null)
			{
				return;
			}
			// Set-based publishing always passes isEvent as false.
			Map exitData = processStructure(pubMosXML, false, mxtran, null, mboList, uInfo);
			if(exitData != null && !exitData.isEmpty())
				updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
		}
		catch(MXException me)
		{
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return;
			}
			throw me;
		}
		finally
		{
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}

	/**
	 * Publishes the data to the external system specified in the argument
	 * 
	 */
	
	public void publishTo(MboSetRemote mboSet, String extSystem) throws MXException, RemoteException
	{
		// Only the named external system is checked, so this can publish even when other systems
		// are disabled.
		if(!isChannelEnabled(extSystem))
		{
			return;
		}
		UserInfo uInfo = mboSet.getUserInfo();
		MXTransaction mxtran = mboSet.getMXTransaction();
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
			Connection conn = getDBConnection(uInfo);
			MosDefinitionImpl msi = null;
			byte[] pubMosXML = null;
			List<MboRemote> mboList = null;
			if(pubInfo.publishJSON())
			{
				msi = getDefiniationClass();
				pubMosXML = OslcUtils.serializeResourceAsObject(mboSet, pubInfo.getMosName(), pubInfo.getTemplateName());
				mboList = new ArrayList<MboRemote>();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			}
			else
			{
				MOSStAXStructure mosXmlBulder = new MOSStAXStructure("psdi.iface.mic.MicSetOut", null, pubInfo.getMosName(), false, pubInfo.isRetainMbos(), pubInfo.getMessageType(), false, false);
				pubMosXML = mosXmlBulder.serializeMboSet(mboSet);
				msi = mosXmlBulder.getMosDefinitionImpl();
				mboList = mosXmlBulder.getUsedMboList();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			if(pubMosXML == null)
			{
				return;
			}
			// Passing extSystem limits the exits and queueing to that one system.
			Map exitData = processStructure(pubMosXML, false, mxtran, extSystem, mboList, uInfo);
			if(exitData != null && !exitData.isEmpty())
				updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
		}
		catch(MXException me)
		{
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return;
			}
			throw me;
		}
		finally
		{
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	/**
	 * Publishes data to all the enabled external systems
	 * in batch of specified size
	 * 
	 */

	public void publish(MboSetRemote mboSet, int start, int count) throws MXException, RemoteException
	{
		if(!isChannelEnabled(null))
		{
			return;
		}
		UserInfo uInfo = mboSet.getUserInfo();
		MXTransaction mxtran = mboSet.getMXTransaction();
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
			Connection conn = getDBConnection(uInfo);
			MosDefinitionImpl msi = null;
			byte[] pubMosXML = null;
			List<MboRemote> mboList = null;
			if(pubInfo.publishJSON())
			{
				msi = getDefiniationClass();
				// Only the records from start, count records onward are serialized; the same range
				// is used on the XML path.
				pubMosXML = OslcUtils.serializeResourceAsObject(mboSet, pubInfo.getMosName(), pubInfo.getTemplateName(), start, count);
				mboList = new ArrayList<MboRemote>();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			}
			else
			{
				MOSStAXStructure mosXmlBulder = new MOSStAXStructure("psdi.iface.mic.MicSetOut", null, pubInfo.getMosName(), false, pubInfo.isRetainMbos(), pubInfo.getMessageType(), false, false);
				pubMosXML = mosXmlBulder.serializeMboSet(mboSet, start, count);
				msi = mosXmlBulder.getMosDefinitionImpl();
				mboList = mosXmlBulder.getUsedMboList();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			if(pubMosXML == null)
			{
				return;
			}
			Map exitData = processStructure(pubMosXML, false, mxtran, null, mboList, uInfo);
			if(exitData != null && !exitData.isEmpty())
				updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
		}
		catch(MXException me)
		{
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return;
			}
			throw me;
		}
		finally
		{
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}

	/**
	 * Publishes data to a specific external system in a batch
	 * 
	 */

	public boolean publishTo(MboSetRemote mboSet, int start, int count, String extSystem) throws MXException, RemoteException
	{
		// Returns true only when the exits produced data; it returns false when the system is
		// disabled, the payload is null, no exit data results, or the transaction is skipped.
		if(!isChannelEnabled(extSystem))
		{
			return false;
		}
		UserInfo uInfo = mboSet.getUserInfo();
		MXTransaction mxtran = mboSet.getMXTransaction();
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
			Connection conn = getDBConnection(uInfo);
			MosDefinitionImpl msi = null;
			byte[] pubMosXML = null;
			List<MboRemote> mboList = null;
			if(pubInfo.publishJSON())
			{
				msi = getDefiniationClass();
				pubMosXML = OslcUtils.serializeResourceAsObject(mboSet, pubInfo.getMosName(), pubInfo.getTemplateName(), start, count);
				mboList = new ArrayList<MboRemote>();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			}
			else
			{
				MOSStAXStructure mosXmlBulder = new MOSStAXStructure("psdi.iface.mic.MicSetOut", null, pubInfo.getMosName(), false, pubInfo.isRetainMbos(), pubInfo.getMessageType(), false, false);
				pubMosXML = mosXmlBulder.serializeMboSet(mboSet, start, count);
				msi = mosXmlBulder.getMosDefinitionImpl();
				mboList = mosXmlBulder.getUsedMboList();
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			if(pubMosXML == null)
			{
				return false;
			}
			Map exitData = processStructure(pubMosXML, false, mxtran, extSystem, mboList, uInfo);
			if(exitData != null && !exitData.isEmpty())
			{
				updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
				return true;
			} else {
				return false;
			}
		}
		catch(MXException me)
		{
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return false;
			}
			throw me;
		}
		finally
		{
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	/**
	 * Publishes data to a specific external system, one page of the
	 * specified size at a time
	 * 
	 */
	
	public boolean publishTo(MboSetRemote mboSet, int pageSize, String extSystem) throws MXException, RemoteException 
	{
		if(!isChannelEnabled(extSystem))
		{
			return false;
		}
		UserInfo uInfo 				   = mboSet.getUserInfo();
		MXTransaction mxtran 	       = mboSet.getMXTransaction();
		boolean created 			   = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}
		    Connection conn 			= getDBConnection(uInfo);
			// Here the definition class is made up front for both formats and shared across every
			// page for the sender-sysid updates.
			MosDefinitionImpl msi 		= getDefiniationClass();
			byte[] pubMosData 			= null;
	        // Stays null for every page, so the exits receive no used-mbo list in paged
	        // publishing.
	        List<MboRemote> mboList 	= null;
			           
			// The format string selects the paged serializer implementation from the factory.
			String format      = "XML";
			if (pubInfo.publishJSON()) {
				format = "JSON";
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/json");
			} else {
				IntegrationContext.getCurrentContext().setProperty("mimetype", "application/xml");
			}
			PagedDataSerializer pds = PagedDataSerializerFactory.getPagedDataSerializer(format, mboSet, pubInfo.getMosName(), pubInfo.getTemplateName(), pageSize);
			// False only when the serializer reports no page at all; an empty first check means
			// nothing was sent.
			if(pds.hasNextPage()) 
			{
			  while(pds.hasNextPage()) 
			   {
				pubMosData = pds.serializeNextPage();
				if(pubMosData == null) 
				{
				   // A null page ends publishing early but still counts as success.
				   return true;
				}
			      // Each page goes through exits and queueing on its own, so a failure on a later
			      // page leaves earlier pages already queued.
			      Map exitData = processStructure(pubMosData, false, mxtran, extSystem, mboList, uInfo);
                  if(exitData != null && !exitData.isEmpty()) 
                  {
                	  	updateSendersysid(((MicSetOut)msi).getUpdateSenderSysIdList(), conn);
                  }
		    	}
			  // Returns true once all pages have been processed, whether or not any page produced
			  // exit data.
			  return true;
			} 
			 else 
			  {
				return false;
			  }
		}
		catch(MXException me)
		{
			if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				MicUtil.INTEGRATIONLOGGER.info(me.getMessage());
				return false;
			}
			throw me;
		}
		finally
		{
			freeDBConnection(uInfo);
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	
	/*
	 * Checks the following: 
	 * 1.If a extSystemName is passed, whether that extSystemName is enabled
	 * 2.If no extSystemName is passed, whether there are any extSystems that are enabled
	 * */
	private boolean isChannelEnabled(String extSystem) throws MXException
	{
		// With no name, any enabled system is enough; with a name, only that system's state
		// counts.
		if(extSystem == null)
		{
			if(!ExtSystemCache.getInstance().isAnyExtSystemEnabled())
			{
				return false;
			}
		}
		else
		{
			if(!ExtSystemCache.getInstance().isExtSystemEnabled(extSystem))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs outbound exits on the payload and, if they return data keyed by external system, writes
	 * it to the queue under the current transaction.
	 */
	private Map processStructure(byte[] pubXmlData, boolean isEvent, MXTransaction mxTrans, String forExtSystem, List<MboRemote> usedMboList, UserInfo userInfo) throws MXException, RemoteException
	{
		Map<String, ExternalDataInfo> finalData = null;
		if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
		{
			MicUtil.INTEGRATIONLOGGER.debug("Entering " + "processStructure ");
		}		
		finalData = processExitsOut(pubXmlData, forExtSystem, isEvent, mxTrans, usedMboList, userInfo);
		if(finalData != null && !finalData.isEmpty())
		{
			if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
			{
				MicUtil.INTEGRATIONLOGGER.debug("Final data Size "+finalData.size());
			}
			MEAQueueProcessor meaQ = new MEAQueueProcessor();
			// The MXSYSID system variable is passed as the sending system's identifier with the
			// data.
			meaQ.writeDataToQueue(mxTrans, MicUtil.getMaxVar("MXSYSID"), finalData, isEvent, userInfo);
			MicUtil.INTEGRATIONLOGGER.debug("Leaving " + "processStructure" );
			return finalData;
		}
		// A null or empty result is returned unchanged, and the callers treat both as nothing
		// sent.
		return finalData;

	}

	/**
	 * Marks each record recorded by MicSetOut as sent through MicUtil, one update per record, on
	 * the caller's connection.
	 */
	private void updateSendersysid(List<MicSetOut.MboId> mboIds, Connection conn) throws MXException, RemoteException
	{
		for(int i = 0; i < mboIds.size(); i++)
		{
			MicSetOut.MboId mboId = mboIds.get(i);
			String mboName = mboId.getName();
			String keyName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboName).getUniqueIDName();
			// Builds a where clause from the object's unique id column; for example, key ASSETUID
			// and id 17 give "assetuid = 17".
			String where = keyName.toLowerCase()+" = "+mboId.getId();
			if(where != null)
			{
				MicUtil.updateSendersysid(mboName, where, conn);
			}
		}
	}
	
	/**
	 * Wraps the exit processor, which applies the channel's exits and rules to the payload for one
	 * system or, with null, for all enabled systems.
	 */
	private Map<String, ExternalDataInfo> processExitsOut(byte[] pubXmlData, String forExtSystem, boolean event, MXTransaction mxTrans, List<MboRemote> usedMboList, UserInfo userInfo) throws MXException, RemoteException
	{
		ExitProcessor processor = new ExitProcessor();
		return processor.processExitsAndRulesOut(pubInfo, forExtSystem, pubXmlData, event, mxTrans, usedMboList, userInfo);
	}
	
	private Connection getDBConnection(UserInfo uinfo) throws RemoteException
	{
		// Looks up the connection by the user's connection key, so freeDBConnection must be called
		// with the same UserInfo.
		Connection con = MXServer.getMXServer().getDBManager().getConnection(uinfo.getConnectionKey());
		return con;
	}

	private void freeDBConnection(UserInfo uinfo) throws RemoteException
	{
		MXServer.getMXServer().getDBManager().freeConnection(uinfo.getConnectionKey());
	}

	/**
	 * Reads the structure's definition class, falling back to MicSetOut when none is set, and
	 * makes an instance through its no-argument constructor with the structure name set.
	 */
	private MosDefinitionImpl getDefiniationClass() throws MXException,
			RemoteException {
		MosDefinitionImpl msi;
		String defClassName = ObjectStructureCache.getInstance()
				.getMosInfo(pubInfo.getMosName()).getDefClass();
		defClassName = (defClassName == null) ? "psdi.iface.mic.MicSetOut"
				: defClassName;
		try {
			msi = (MosDefinitionImpl) Class.forName(defClassName).newInstance();
			msi.setMosName(pubInfo.getMosName());
		} catch (Exception e) {
			// Any failure to load, instantiate or cast the class is reported as the
			// iface/instclass error, with the cause attached.
			throw new MXApplicationException("iface", "instclass", e);
		}
		return msi;
	}
	
}
