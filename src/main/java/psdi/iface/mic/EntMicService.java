package psdi.iface.mic;

import com.ibm.tivoli.maximo.interaction.process.InteractionProcesser;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jws.WebMethod;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.app.omp.OmpRemote;
import psdi.iface.bidi.maximo.BidiUtils;
import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSMXTransactable;
import psdi.iface.jms.JMSProducer;
import psdi.iface.jms.JMSQueueBrowser;
import psdi.iface.jms.JMSQueueConsumer;
import psdi.iface.jms.MIFMsgHubMXTransactable;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.MessageUtil;
import psdi.iface.jms.QueueConfig;
import psdi.iface.listener.IntListenerCache;
import psdi.iface.migexits.ExitProcessor;
import psdi.iface.mos.MOSStAXStructure;
import psdi.iface.mos.MboXMLUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.omp.MaxLaunchEntryInfo;
import psdi.iface.omp.OmpServiceRemote;
import psdi.iface.proc.ControlsCache;
import psdi.iface.query.MOSQbeXMLProcessor;
import psdi.iface.util.SQLConverter;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.MOSServiceSchemaGenerator;
import psdi.iface.webservices.action.GET;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.Resolver;

/**
 * Provides default functionality for the Enterprise Services Module. This class can be
 * extended to providea customized implementation.
 *
 */
public class EntMicService extends MicService
{

	private UserInfo ifaceTableUserInfo;

	/**
	 * Constructor to create an instance of the EnterpriseService.
	 *
	 * @throws RemoteException
	 */
	public EntMicService() throws RemoteException
	{

	}

	/**
	 * Constructor to create an instances of the EnterpriseService
	 *
	 * @param mxServer the Maximo server that is used to process the user's data
	 * @throws RemoteException
	 */
	public EntMicService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * Configures the service with the given properties.
	 *
	 * @param configData Input properties
	 *
	 */
	@Override
	public void configure(Properties configData)
	{
		super.configure(configData);
	}

	/**
	 * Initializes the service.
	 */
	@Override
	public void init()
	{
		super.init();
		micServiceInitDone = false;
		try
		{
			PublishChannelCache.getInstance();
			EnterpriseServiceCache.getInstance();
			if(!MXServer.isBotcInstalled() && !MXServer.isMTEnabled())
			{
				IntListenerCache.getInstance();
			}
			micServiceInitDone = true;
		}

		catch (Exception me)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error("Error Initializing MicService:"+me.getMessage(), me);
			}
			if (me instanceof MXException)
			{
			}

			if ( integrationLogger.isErrorEnabled() )
			{
				MXSystemException mex = new MXSystemException("server", "CriteriaError", me);
				integrationLogger.error(mex.getMessage());
			}
		}
	}

	/**
	 * Processes the request in <code>serviceRequest</code> for the
	 * given external system and message type and returns the result xml.
	 *
	 * @param data XML input message data in byte array format
	 * @param serviceName Name of the enterprise service being executed
	 * @param extSystem External system that requested this service
	 * @return Returns the reply from the service
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] query(byte data[], String serviceName, String extSystem, UserInfo userInfo)
		throws MXException, RemoteException
	{
		boolean created = IntegrationContext.getCurrentContext() == null;
		try
		{
			if (created)
				IntegrationContext.createCurrentContext();
			EnterpriseServiceInfo srvInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(serviceName);
			ExitProcessor processor = new ExitProcessor();
			Document queryXml = processor.processExitsIn(srvInfo, userInfo, extSystem, data, null).getData();

			return buildQueryXML(queryXml, srvInfo.getMosName(), userInfo, srvInfo, extSystem, processor);
		}
		finally
		{
			if (created)
				IntegrationContext.destroyCurrentContext();
		}
	}

	/**
	 * Processes the request in <code>serviceRequest</code> for the
	 * given external system and message type and returns the result xml.
	 *
	 * @param data XML input message data as a <code>Document</code> object
	 * @param serviceName Name of the enterprise service being executed
	 * @param extSystem External system that requested this service
	 * @return Returns the reply from the service
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] query(org.jdom.Document data, String serviceName, String extSystem, UserInfo userInfo)
		throws MXException, RemoteException
	{
		boolean created = IntegrationContext.getCurrentContext() == null;
		try
		{
			if (created)
				IntegrationContext.createCurrentContext();
			EnterpriseServiceInfo srvInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(serviceName);
			ExitProcessor processor = new ExitProcessor();
			Document queryXml = processor.processExitsIn(srvInfo, userInfo, extSystem, new StructureData(data), null).getData();

			return buildQueryXML(queryXml, srvInfo.getMosName(), userInfo, srvInfo, extSystem, processor);
		}
		finally
		{
			if (created)
				IntegrationContext.destroyCurrentContext();
		}
	}

	/**
	 * Processes the qbe query in <code>queryXML</code> for the
	 * given object structure and returns the result xml.
	 *
	 * @param queryXML XML input qbe query
	 * @param mosName The name of the object structure that will process the qbe
	 * @param userInfo UserInfo object to use for the query
	 * @return Returns the reply from the service
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] query(byte[] queryXml, String mosName, UserInfo userInfo)

		throws MXException, RemoteException
	{
		return query(XMLUtils.convertBytesToDocument(queryXml), mosName, userInfo);
	}

	/**
	 * Processes the qbe query in <code>queryXML</code> for the
	 * given object structure and returns the result xml.
	 *
	 * @param queryXML XML input qbe query as a <code>Document</code> object
	 * @param mosName The name of the object structure that will process the qbe
	 * @param userInfo UserInfo object to use for the query
	 * @return Returns the reply from the service
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] query(org.jdom.Document queryXml, String mosName, UserInfo userInfo)

		throws MXException, RemoteException
	{
		boolean created = IntegrationContext.getCurrentContext() == null;
		try
		{
			if (created)
				IntegrationContext.createCurrentContext();
			return buildQueryXML(queryXml, mosName, userInfo, null, null, null);
		}
		finally
		{
			if (created)
				IntegrationContext.destroyCurrentContext();
		}
	}

	private byte[] buildQueryXML(Document queryXml, String mosName, UserInfo userInfo, EnterpriseServiceInfo srvInfo, String extSystem, ExitProcessor processor)
		throws MXException, RemoteException
	{
		if (userInfo == null)
		{
			throw new MXApplicationException("iface", "invaliduser");
		}


		Element top = queryXml.getRootElement();

		// if a translation language is requested, query the data in that language
		String transLang = top.getAttributeValue("transLanguage");
		if(transLang != null && transLang.trim().length() > 0)
		{
			userInfo.setLangCode(transLang, MXServer.getMXServer());
		}

		MOSQbeXMLProcessor manager = new MOSQbeXMLProcessor(mosName, userInfo);
		MboSetRemote set = manager.getMboSet(queryXml);
		Map<String, String> filterMap = manager.getChildFilterMap();
		String uniqueResult = top.getAttributeValue("uniqueResult");
		if(uniqueResult != null && uniqueResult.equals("1") && set.count() > 1)
		{
			throw new MXApplicationException("iface", "uniqueResult");
		}
		String rsStart  = top.getAttributeValue("rsStart");
		int start = 0;
		if(rsStart != null)
		{
			start = new Integer(rsStart).intValue();
		}

		String maxItems  = top.getAttributeValue("maxItems");
		int items = set.getSize();
		if(maxItems != null)
		{
			items = new Integer(maxItems).intValue();
		}

		Map<String, Object> defnMetaData = null;
		if (filterMap != null && filterMap.size() > 0)
		{
			defnMetaData = new HashMap<String, Object>();
			defnMetaData.put("FILTERMBO", filterMap);
		}

		MOSStAXStructure mosXmlBulder = new MOSStAXStructure(defnMetaData, mosName, false, false, "Query", true, false);
		byte responseXML[] = mosXmlBulder.serializeMboSet(set, start, items);
		if (srvInfo != null)
		{
			return processor.processExitsOutForInProcess(srvInfo, extSystem, responseXML, set.getMXTransaction(), mosXmlBulder.getUsedMboList(), userInfo);
		}
		return responseXML;

	}

	/**
	 * Deletes the specified number of messages from the queue. If there are not enough messages
	 * on the queue then the method deletes all of the messages.
	 *
	 * @param queueName Name of the queue to delete messages from
	 * @param selector The message selector string to select the messages to be deleted
	 * @param count The number of messages to delete
	 * @param userInfo UserInfo object to use for the error table connection
	 * @return The number of messages deleted
	 * @throws RemoteException
	 * @throws MXException
	 */
	@Override
	@WebMethod
	public int deleteQueueData(String queueName, String selector, int count, UserInfo userInfo) throws RemoteException, MXException
	{
		String prop = MXServer.getMXServer().getProperty("mxe.int.securequeueclient");
		boolean secQueue = true;
		if(prop != null && prop.equals("0"))
		{
			secQueue = false;
		}
		integrationLogger.debug("secQueue=" + secQueue);
		if(userInfo == null)
		{
			if(secQueue)
			{
				throw new MXApplicationException("iface", "invaliduser");
			}

			else
			{
				userInfo = getNewUserInfo();
			}
		}
		String connectionFactory = MaxQueueCache.getInstance().getQueueConfig(queueName).getConfactName();
		if(selector == null || selector.trim().length() == 0)
		{
			selector = null;
		}

		else
		{
			selector = selector.trim();
		}

		JMSQueueConsumer consumer = new JMSQueueConsumer(queueName, connectionFactory, selector, 0, null);
		int deleteCount = 0;
		try
		{
		Map<String, String> propMap = null;
		Set<String> deleteProps = new HashSet<String>();
		deleteProps.add("MEAMessageID");
		deleteProps.add("destination");
		deleteProps.add("INTERFACE");
		deleteProps.add("SENDER");
		boolean inbound = MaxQueueCache.getInstance().getQueueConfig(queueName).isInbound();
		// if deleting all records
		if (count < 0)
		{
			for (propMap = consumer.deleteMessage(); propMap != null;
				propMap = consumer.deleteMessage())
			{
				// delete data from the MAXINTERROR and MAXINTERRORMSG tables
				deleteErrorFileAndTableRow(propMap, inbound, queueName, userInfo);
				deleteCount++;
				if(propMap.get("MSG_TRK_ENABLED") != null && MXFormat.stringToBoolean(propMap.get("MSG_TRK_ENABLED")) )
				{
					propMap.put("msgstatus", "DELETED");
					MsgTrackerFactory.getMsgTracker().trackMessage(propMap);
				}
			}
		}

		else
		{
			for (int i = 0; i < count; i++)
			{
				propMap = consumer.deleteMessage();
				if (propMap != null)
				{
					deleteErrorFileAndTableRow(propMap, inbound, queueName, userInfo);
					deleteCount++;
					if(propMap.get("MSG_TRK_ENABLED") != null && MXFormat.stringToBoolean(propMap.get("MSG_TRK_ENABLED")) )
					{
						propMap.put("msgstatus", "DELETED");
						MsgTrackerFactory.getMsgTracker().trackMessage(propMap);
					}
				}
			}
		}
		}
		finally
		{
			consumer.close();
		}
		return deleteCount;
	}

	/**
	 * Runs the supplied SQL through the SQL converter when the object structure is DBC.
	 *
	 * @param mosName The name of the object structure that will process the sql
	 * @param where The SQL to convert
	 * @param userInfo UserInfo object to use for the query
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void tryObjectStructure(String mosName, String where, UserInfo userInfo) throws MXException, RemoteException
	{
		if (mosName.equals("DBC"))
		{
			SQLConverter conv = new SQLConverter();
			conv.convertData(where, userInfo);
		}
	}

	/**
	 * Deletes the rows in the error table based on the propMap, the data stored in the map from the
	 * queue.
	 *
	 * @param propMap Map of properties from a queue-based inbound transaction
	 * @param inbound Whether the queue is inbound
	 * @param userInfo UserInfo object to use for the error table connection
	 * @param queueName Name of the queue from which messages were deleted
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void deleteErrorFileAndTableRow(Map<String,String> propMap, boolean inbound, String queueName, UserInfo userInfo) throws MXException, RemoteException
	{
		String messageID = propMap.get("MEAMessageID");
		java.sql.Connection conn = null;
		try
		{
			conn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
			java.sql.PreparedStatement ps = null;
			try
			{
				ps = conn.prepareStatement("delete from maxinterror where messageid = ?");
				ps.setString(1, messageID);
				ps.executeUpdate();
			}

			catch (java.sql.SQLException sqle)
			{
				MicUtil.INTEGRATIONLOGGER.error(sqle.getMessage(), sqle);
			}

			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}

					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			try
			{
				ps = conn.prepareStatement("delete from maxinterrormsg where messageid = ?");
				ps.setString(1, messageID);
				ps.executeUpdate();
			}

			catch (java.sql.SQLException sqle)
			{
				MicUtil.INTEGRATIONLOGGER.error(sqle.getMessage(), sqle);
			}

			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}

					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		finally
		{
			if (conn != null)
			{
				MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
			}
		}
	}


public void processJMSRecovery(String queueName, UserInfo userInfo) throws RemoteException, MXException
{
	if(userInfo == null)
	{
		throw new MXApplicationException("iface", "invaliduser");
	}
	
	String queueNameFolder = queueName.replace('/', '.');
	
	String queueDirPath = MicUtil.getMeaGlobalDir() + File.separator + "jmsrecovery" + File.separator + queueNameFolder;
	
	File queueFolder = new File(queueDirPath);
	
	File[] msgFiles = queueFolder.listFiles();
	if(msgFiles == null)
	{
		return;
	}
	
	integrationLogger.info("********* total files: " + msgFiles.length);

	//getting the file names from the folder and then sort it
	ArrayList<String> fileNameArray = new ArrayList<String>();
	for(int j=0; j<msgFiles.length; j++)
	{
	  File msgFile = msgFiles[j];
	  fileNameArray.add(msgFile.getName());
	  integrationLogger.info("********* file.getName(): " + msgFile.getName());
	}
	
	Collections.sort(fileNameArray);
	
	//sending each individual message file into the orginial jms queue
	for(int i=0; i<fileNameArray.size(); i++)
	{
	  String msgFileName = queueDirPath + File.separator + fileNameArray.get(i).toString();

		QueueConfig config = (QueueConfig)(MaxQueueCache.getInstance().getQueueConfig()).get(queueName);
		boolean isCompress = config.isCompress();
		//converting the message into JMSData
		JMSData jmsData = MessageUtil.convertRecoveryDataToJMSData(msgFileName, isCompress);
		
		//sending the byte message with properties to the JMS queue
		JMSProducer producer = new JMSProducer(queueName, config.getConfactName(), 1, null);
		if(producer == null)
		{
			throw new MXSystemException("iface", "noproducersavailable");
		}
		producer.sendMessage(jmsData, false);
		producer.commitTx();
		
		//delete the message when processed successfully
		File file = new File(msgFileName);
		file.delete();

	}

}


	/**
	 * View data currently on a queue.
	 *
	 * @param queueName Name of the queue from which messages were retrieved
	 * @param selector The message selector string
	 * @param count The number of messages to populate into the current executing folder. Also the number of messages to return if countOnly is true.
	 * Specify -1 if all the records are needed. If the requested number of messages exceeds the number of records in the queue then all the messages
	 * in the queue will be retrieved
	 * @param userInfo UserInfo object to use for the query
	 * @param countOnly If false then the messages are populated in the folder and the number of messages returned. If true then
	 * no data is written out and the equivalent of the count method is done. It returns the number of messages in the queue.
	 * @return Returns the count of the messages in the queue or the count of messages actually retrieved from the queue.
	 * @throws RemoteException
	 * @throws MXException
	 */
	@Override
    public int viewQueueData(String queueName, String selector, int count, UserInfo userInfo, boolean countOnly) throws RemoteException, MXException
    {
    	return this.viewQueueData(queueName, selector, count, userInfo, countOnly, null);
    }

    /**
     * Uses the queue name to view the queue data.
     *
     * @param queueName
     * @param selector
     * @param count
     * @param userInfo
     * @throws RemoteException
     * @throws MXException
     */
    @WebMethod
	@GET
    public void viewQueueDataApi(String queueName, String selector, int count, UserInfo userInfo) throws RemoteException, MXException
    {
    	this.viewQueueData(queueName, selector, count, userInfo, false);
    }

    /**
     * @param queueName name of the queue to view data
     * @param selector
     * @param count
     * @param userInfo
     * @param countOnly
     * @param viewFilesList
     * @return the number of messages shown
     * @throws RemoteException
     * @throws MXException
     */
    @Override
    public int viewQueueData(String queueName, String selector, int count, UserInfo userInfo, boolean countOnly, List<String> viewFilesList) throws RemoteException, MXException
	{
    	String prop = MXServer.getMXServer().getProperty("mxe.int.securequeueclient");
		boolean secQueue = true;
		if(prop != null && prop.equals("0"))
		{
			secQueue = false;
		}

		if(integrationLogger.isDebugEnabled())
		{
			integrationLogger.debug("secQueue=" + secQueue);
		}
		if(userInfo == null && secQueue)
		{
			throw new MXApplicationException("iface", "invaliduser");
		}
		JMSQueueBrowser qbrowser = null;
		QueueConfig config = MaxQueueCache.getInstance().getQueueConfig(queueName);
		String connectionFactory = config.getConfactName();
		Properties env = config.getEnv();
		if(selector == null || selector.trim().length() == 0)
		{
			selector = null;
		}

		else
		{
			selector = selector.trim();
		}

		qbrowser = new JMSQueueBrowser(queueName, connectionFactory, selector, env);
		List<JMSData> list = null;
		try
		{
		list = qbrowser.getAllMessages();
		
		
		if (!countOnly)
		{
			String filePath = MicUtil.getMeaGlobalDir()+File.separator+"view"+ File.separator +  queueName.replace('/', '.');
			
			File viewFolder = new File(filePath);
			if(!viewFolder.exists())
			{
			  viewFolder.mkdirs();
			}
		
			this.showMessages(list, filePath, count, viewFilesList);
		}
		}
		finally
		{
			qbrowser.close();
		}

		int showCount = count;
		if (count < 0 || count > list.size())
		{
			showCount = list.size();
		}
		return showCount;
	}
	
  /**
   * use the queue name to view the queue data.
   *
   * @param	queueName name of the queue to view data
   * @param selector
   * @param count
   * @param userInfo
   * @throws RemoteException
   * @throws MXException
   */
  @WebMethod
  public void viewQueueData(String queueName, String selector, int count, UserInfo userInfo) throws RemoteException, MXException
  {
    this.viewQueueData(queueName, selector, count, userInfo, false);
  }

  private void showMessages(List<JMSData> list, String filePath, int showCount, List<String> viewFilesList) throws MXException  {
    String separator = MicUtil.getProperty("mxe.int.queuefileseparator");
    if (separator == null || separator.isEmpty())
    {
      separator = "_";
    }

    if (showCount < 0 || showCount > list.size())
    {
      showCount = list.size();
    }

    integrationLogger.info("The data size is=" + showCount);
    for (int i = 0; i < showCount; i++)
    {
      JMSData data = list.get(i);
      String uniqueId = data.getMessageProperties().get("MEAMessageID");
      String iface = data.getMessageProperties().get("INTERFACE");
            String sender = data.getMessageProperties().get("SENDER");
      String fileName = filePath + File.separator + sender + separator + iface + separator+ uniqueId + ".xml";
      byte[] messageBody = data.getMessageBody();
            integrationLogger.info(data + " The data is=" + fileName);
            if (viewFilesList != null)
            {
              viewFilesList.add(fileName);
            }
            XMLUtils.writeBytesToXMLFile(messageBody, fileName);
    }

  }


	/**
	 * Sets the UserInfo object that is used for all interface table-based operations.
	 *
	 * @param info UserInfo object to use for the interface table connections
	 */
	public void setIfaceTableUserInfo(UserInfo info)
	{
		ifaceTableUserInfo = info;
	}

	/**
	 * Gets the UserInfo object that is used for all interface table-based operations.
	 *
	 * @return Returns the UserInfo object used for interface table connection
	 * @throws MXException
	 * @throws RemoteException
	 */
	public synchronized UserInfo getIfaceTableUserInfo() throws MXException, RemoteException
	{
		if (ifaceTableUserInfo == null)
		{
			setIfaceTableUserInfo(getNewUserInfo());
		}

		return ifaceTableUserInfo;
	}

	/**
	 * Publishes all the data that matches the where clause through the publish channel
	 * to the external system.
	 *
	 * @param ifaceName Name of the interface
	 * @param sender Name of the external system that is the receiver of the data
	 * @param where The where clause to apply
	 * @param userInfo UserInfo object to use for the transaction
	 * @param maxcount the count of max record to export
	 * @throws MXException
	 * @throws RemoteException
	 */

	public void exportData(String ifaceName, String sender, String where, UserInfo userInfo, int maxcount) throws MXException, RemoteException
	{
		exportData(ifaceName, sender, where, null, 0, userInfo, maxcount);
	}

	/**
	 * Publishes all the data that matches the where clause through the publish channel
	 * to the external system.
	 *
	 * @param ifaceName Name of the interface
	 * @param sender Name of the external system that is the receiver of the data
	 * @param where The where clause to apply
	 * @param orderBy The field that will be used for the order by clause
	 * @param pageSize The number of records queried that will be processed at a time. Use 0 if using all of the records
	 * that match the where clause
	 * @param userInfo UserInfo object to use for the transaction
	 * @param maxcount the count of max record to export
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void exportData(String ifaceName, String sender, String where, String orderBy, int pageSize, UserInfo userInfo, int maxcount) throws MXException, RemoteException
	{
		if(!ExtSystemCache.getInstance().isExtSystemEnabled(sender))
		{
			String[] params = {sender};
			throw new MXApplicationException("iface", "disable_ext_system", params);
		}
		MaxExtIfaceOut maxExtIfaceOut = MaxExtIfaceOut.getMaxExtIfaceOut();
		if(!maxExtIfaceOut.isInterfaceOutEnabled(sender, ifaceName))
		{
			String[] params = {ifaceName, sender};
			throw new MXApplicationException("iface", "disable_ext_iface", params);
		}

		String mosName = PublishChannelCache.getInstance().getPublishInfo(ifaceName).getMosName();
		String objectName = getIntegrationDD().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectName();

		MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		if (!msi.isPersistent())
		{
			String[] params = {objectName};
			throw new MXApplicationException("iface", "merge_object_not_allowed_in_export", params);
		}
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, userInfo);
		if(mboSet.getApp() == null || mboSet.getApp().equals(""))
		{
			String osApp = getIntegrationDD().getMosInfo(mosName).getAuthApp();
			if(osApp != null && !osApp.equals(""))
			{
				mboSet.setApp(osApp);
			}

			else
			{
				String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
				if(useOSSecurity != null && useOSSecurity.equals("1"))
				{
					String[] params = {mosName};
					throw new MXApplicationException("iface", "noossecurity", params);
				}
			}

		}
		OslcUtils.setRestrictWhere(mboSet, ObjectStructureCache.getInstance().getMosInfo(mosName));

		mboSet.reset();
		if(where != null && !where.equals(""))
		{
			mboSet.setWhere(where);
		}

		if(orderBy != null && !orderBy.equals(""))
		{
			mboSet.setOrderBy(orderBy);
		}

		if (mboSet.isEmpty())
		{
			return;
		}
		try
		{
			java.sql.Connection con = getDBConnection(mboSet.getUserInfo().getConnectionKey());

			if (maxcount == 0)
			{
				maxcount = mboSet.count();
			}

			// now if the PageSize is 0 or greater then the number of records then process normally
			if(pageSize == 0 || pageSize >= maxcount)
			{
				PublishChannelCache.getInstance().getPublishChannel(ifaceName).publishTo(mboSet, 0, maxcount, sender);

			}

			// else use pagesize to publish only pagesized chunks of records at a time, up to maxcount.
			else
			{
				PublishChannel channel = PublishChannelCache.getInstance().getPublishChannel(ifaceName);
				if (maxcount >= mboSet.count())
				{
					channel.publishTo(mboSet, pageSize, sender);
				}
				else
				{
					for (int start = 0; start < maxcount; start += pageSize)
					{
						channel.publishTo(mboSet, start, Math.min(pageSize, maxcount - start), sender);
					}
				}
			}

			MXTransaction trans = mboSet.getMXTransaction();
			trans.save();
			trans.commit();
			con.commit();
		}

		catch (java.sql.SQLException e)
		{
			if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
			{
				MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			}
			Object[] params = {(new Integer(e.getErrorCode())).toString()};
			throw new MXSystemException("system", "sql", params, e);
		}

		finally
		{
			freeDBConnection(mboSet.getUserInfo().getConnectionKey());
		}
	}

	/**
	 * Loads a set of system data from the specified location.
	 *
	 * @param directory Directory where the system data set is located
	 * @param intLevel Level to set for the INTLEVEL column to identify system data
	 * @param userInfo (<code>UserInfo</code>) to use for loading data
	 * @throws MXException
	 * @throws RemoteException
	 */

	@WebMethod
	public void loadSystemData(String directory, String intLevel, UserInfo userInfo) throws MXException, RemoteException
	{

		if(userInfo == null)
		{
			throw new MXApplicationException("iface", "invaliduser");
		}

		MXTransaction mxTrans = null;
		UserInfo info = null;
		boolean created = IntegrationContext.getCurrentContext() == null;
		try {
			info = getNewUserInfo();
			dbManager.getConnection(info.getConnectionKey());

			mxTrans =  MXServer.getMXServer().createMXTransaction();
			mxTrans.put("INTLEVEL", intLevel);

			if (created)
				IntegrationContext.createCurrentContext();
			IntegrationContext.getCurrentContext().setProperty("sourcetype", "Adpter Install");



			String cfgFileName = directory + File.separator + "config.xml";
			Document fileDoc = XMLUtils.readXMLFileToDocument(cfgFileName);
			List fileList = fileDoc.getRootElement().getChild("FILELIST").getChildren("FILENAME");
			Iterator itr = fileList.iterator();
			while (itr.hasNext()) {
				Element files = (Element)itr.next();

				Document doc = XMLUtils.readXMLFileToDocument(directory + File.separator + files.getText());
				if (doc == null)
				{
					throw new MXSystemException("iface", "nofile");
				}


				processObjectStructureData(doc, MboXMLUtil.getMosName(doc), "Sync", info, mxTrans);
				doc = null;
			}

			if ( mxTrans != null )
			{
				mxTrans.commit();
			}
			mxTrans = null;

		}



		catch (MXException ex)
		{
			ex.printStackTrace();
			if ( mxTrans != null ){
				mxTrans.rollback();
			}
			throw ex;
		}

		catch (RemoteException re)
		{
			re.printStackTrace();
			if ( mxTrans != null ){
				mxTrans.rollback();
			}
			throw re;
		}

		catch (Exception e)
		{
			e.printStackTrace();
			if ( mxTrans != null ){
				mxTrans.rollback();
			}
			throw new MXSystemException("system", "unknownerror", e);
		}

		finally
		{
			if (info != null)
			{
				dbManager.freeConnection(info.getConnectionKey());
			}
			if (created)
				IntegrationContext.destroyCurrentContext();
		}





	}

	/**
	 * Process any external data coming into Maximo and then apply the changes indicated in the data to the appropriate Maximo objects.
	 *
	 * @param data Integration data
	 * @param sender External system that is sending the data
	 * @param ifaceName Interface name to use
	 * @param info UserInfo that contains information about the user on whose behalf the transaction is being performed
	 * @param trans MXTransaction object from client-initiated transactions. If null then the service should create its own MXTransaction
	 * @return Any data that needs to be sent back to the external system (non-queue)
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] processExternalData(byte[] data, String sender, String ifaceName, UserInfo info, MXTransaction trans) throws MXException, RemoteException
	{
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}

			return processExternalData(data, sender, ifaceName, info, trans, false);

		}

		finally
		{
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}
	/**
	 * Process any external data coming into Maximo and then apply the changes indicated in the data to the appropriate Maximo objects.
	 *
	 * @param data Integration data
	 * @param sender External system that is sending the data
	 * @param ifaceName Interface name to use
	 * @param info UserInfo that contains information about the user on whose behalf the transaction is being performed
	 * @param trans MXTransaction object from client-initiated transactions. If null then the service creates its own MXTransaction
	 * @param fromQueue Whether the call is from a queue-based inbound transaction
	 * @return Any data that needs to be sent back to the external system (non-queue)
	 * @throws MXException
	 * @throws RemoteException
	 */
	@Override
	public byte[] processExternalData(byte[] data, String sender, String ifaceName, UserInfo userInfo, MXTransaction trans, boolean fromQueue) throws MXException, RemoteException
	{
		MXTransaction mxTrans = null;
		StructureData sData = null;
		java.sql.Connection con = null;
		if(userInfo == null)
		{
			throw new MXApplicationException("iface", "invaliduser");
		}

		if(integrationLogger.isDebugEnabled())
		{
			integrationLogger.debug("Entering processExternalData " + sender + "/" + ifaceName);
		}


		if(ifaceName == null)
		{
			String[] params = {ifaceName};
			throw new MXApplicationException("iface", "invalid_interface", params);
		}

		if(sender == null)
		{
			String[] params = {sender};
			throw new MXApplicationException("iface", "nosystem", params);
		}

		ExtSystemInfo sys = ExtSystemCache.getInstance().getExtSystemInfo(sender);
		if(sys == null)
		{
			String[] params = {sender};
			throw new MXApplicationException("iface", "nosystem", params);
		}

		if(IntegrationContext.getCurrentContext() != null)
		{
			IntegrationContext.getCurrentContext().setProperty("sourcetype", "Enterprise Service");
		}

		if(!fromQueue)
		{
			if(!sys.isEnabled())
			{
				if(integrationLogger.isInfoEnabled())
				{
					integrationLogger.info("External System " + sender + " is disabled");
				}

				String[] params = {sender};
				throw new MXApplicationException("iface", "disable_ext_system", params);
			}

			else if(!MaxExtIfaceIn.getMaxExtIfaceIn().isInterfaceEnabled(sender, ifaceName))
			{
				if(integrationLogger.isInfoEnabled())
				{
					integrationLogger.info("Interface " + ifaceName + " for External System " + sender + " is disabled");
				}

				String[] params = {sender, ifaceName};
				throw new MXApplicationException("iface", "Interfaceindisabled", params);
			}
		}

		if (trans == null)
		{
			mxTrans =  MXServer.getMXServer().createMXTransaction();
		}

		else
		{
			mxTrans = trans;
		}


		try
		{
			con = this.getDBConnection(userInfo.getConnectionKey());

			String msgType = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName).getMessageType();
			StructureData erData = null;
			if(IntegrationContext.getCurrentContext() == null)
			{
				erData = new StructureData(data);
			}

			else
			{
				erData = (StructureData)IntegrationContext.getCurrentContext().getProperty("erdata");
				if(erData == null)
				{
					erData = new StructureData(data);
				}
			}
			byte[] outData = null;
			ExitProcessor exitProcessor = new ExitProcessor();
			List<EnterpriseServiceInfo> detailList = EnterpriseServiceDetailCache.getInstance().getEnterpriseServiceList(ifaceName);
			for(int i=0; i<detailList.size(); i++)
			{
				EnterpriseServiceInfo detailInfo = detailList.get(i);
				try
				{
					sData = exitProcessor.processExitsIn(detailInfo, userInfo, sender, erData.getDataAsBytes(), mxTrans);
					sData.breakData();
				}

				catch(MXException me)
				{
					if(me.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
					{
						continue;
					}

					else
					{
						throw me;
					}
				}

				if (!(sData instanceof OslcJSONStructureData))
				{
					String schemaElement = new MOSServiceSchemaGenerator(detailInfo.getMosName()).getSchemaElementFor(msgType);
					if(!schemaElement.equals(sData.getRootName()))
					{
						String[] params = {sData.getRootName(), ifaceName};
						throw new MXApplicationException("iface", "invalidroot", params);
					}
				}

				if(IntegrationContext.getCurrentContext() != null)
				{
					IntegrationContext.getCurrentContext().setProperty("irdata", sData);
				}

				if(detailInfo.isPrimaryMos())
				{
					outData = this.processDataIn(sData, detailInfo, sender, userInfo, mxTrans);
				}

				else
				{
					this.processDataIn(sData, detailInfo, sender, userInfo, mxTrans);
				}
			}

			if(integrationLogger.isDebugEnabled())
			{
				integrationLogger.debug("Before save");
			}

			if (trans == null)
			{
				mxTrans.save();
				mxTrans.commit();
			}

			if(outData == null && IntegrationContext.getCurrentContext() != null)
			{
				Object resp = IntegrationContext.getCurrentContext().getProperty("userresponse");
				if(resp != null)
				{
					outData = (byte[])resp;
				}
			}

			return outData;
		}

		catch (MXException ex)
		{
			if ( mxTrans != null )
			{
				mxTrans.rollback();
			}
			throw ex;
		}

		catch (RemoteException re)
		{
			if ( mxTrans != null )
			{
				mxTrans.rollback();
			}
			throw re;
		}

		catch (Throwable e)
		{
			if ( mxTrans != null )
			{
				mxTrans.rollback();
			}
			e.printStackTrace();
			throw new MXSystemException("system", "unknownerror", e);
		}

		finally
		{
			if (con != null)
			{
				this.freeDBConnection(userInfo.getConnectionKey());
			}
		}
	}


	/**
	 * Processes the inbound structure data with the processing class of the object structure.
	 *
	 * @param irData Input data
	 * @param detailInfo Enterprise Service Details for the service being called
	 * @param extSystem External system that is sending the data
	 * @param info UserInfo object to use for the transaction
	 * @param mxTrans MXTransaction object to use for the transaction
	 * @return Any data that needs to be sent back to the external system (non-queue)
	 * @throws MXException
	 * @throws RemoteException
	 */
	public byte[] processDataIn(StructureData irData, EnterpriseServiceInfo detailInfo, String extSystem, UserInfo info, MXTransaction mxTrans)
		throws MXException, RemoteException
	{

		MicSetIn micSetIn = null;
		integrationLogger.debug("Entering processDataIn ");
		try
		{
			String interClassName = getIntegrationDD().getMosInfo(detailInfo.getMosName()).getProcClass();
			if(interClassName == null)
			{
				 interClassName = "psdi.iface.mic.MicSetIn";
			}

			Class interClass = Class.forName(interClassName);
			micSetIn = (MicSetIn)interClass.newInstance();
			integrationLogger.debug("Leaving processDataIn ");
			 return micSetIn.processExternalData(irData, detailInfo, info, mxTrans, extSystem);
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

		catch (MXException e)
		{
			if(e.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
			{
				return null;
			}

			else
			{
				if (integrationLogger.isErrorEnabled() && IntegrationContext.getCurrentContext() != null)
				{
					int nounNum = IntegrationContext.getCurrentContext().getIntegerProperty("currentobjnum");
					String key = IntegrationContext.getCurrentContext().getStringProperty("currentkey");
					String primaryObject = IntegrationContext.getCurrentContext().getStringProperty("primaryobject");
					String[] params = {detailInfo.getIfaceName(), String.valueOf(nounNum+1) , primaryObject, key};
					integrationLogger.error(Resolver.getResolver().getMessage("iface", "loginterror").getMessage(params)+e.getMessage());
				}
				throw e;
			}
		}



		catch (Exception e)
		{

			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(e.getMessage(), e);
				if (IntegrationContext.getCurrentContext() != null)
				{
					int nounNum = IntegrationContext.getCurrentContext().getIntegerProperty("currentobjnum");
					String key = IntegrationContext.getCurrentContext().getStringProperty("currentkey");
					String primaryObject = IntegrationContext.getCurrentContext().getStringProperty("primaryobject");
					String[] params = {detailInfo.getIfaceName(), String.valueOf(nounNum+1) , primaryObject, key};
					integrationLogger.error(Resolver.getResolver().getMessage("iface", "loginterror").getMessage(params)+e.getMessage());
				}
			}

			throw new MXSystemException("system", "unknownerror", e);
		}
	}

	/**
	 * This will sync the primary object structure specified by ifaceName.
	 *
	 * @param data Integration data
	 * @param sender External system that is sending the data
	 * @param ifaceName Interface name to use
	 * @param info UserInfo that contains information about the user on whose behalf the transaction is being performed
	 * @param trans MXTransaction object from client-initiated transactions. If null then the service should create its own MXTransaction
	 * @return Any data that needs to be sent back to the external system
	 * @throws MXException
	 * @throws RemoteException
	 */
	@Override
	public byte[] internalProcessExternalData(byte[] data, String sender, String ifaceName, UserInfo info, MXTransaction trans)
		throws MXException, RemoteException
	{
		boolean created = false;
		try
		{
			if(IntegrationContext.getCurrentContext() == null)
			{
				IntegrationContext.createCurrentContext();
				created = true;
			}

			EnterpriseServiceInfo entInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
			String mosName = entInfo.getMosName();
			String messageType = entInfo.getMessageType();
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
			if (mosInfo.isQueryOnly())
			{
				String[] params = {mosName};
				throw new MXApplicationException("iface", "queryonlyoper", params);
			}
			if (!messageType.equals("Create") && !messageType.equals("Delete") && !messageType.equals("Sync") && !messageType.equals("Update"))
			{
				String[] params = {messageType};
				throw new MXApplicationException("iface", "invalidentmsgtype", params);
			}
			IntegrationContext.getCurrentContext().setProperty("syncresponse", "1");

			return processExternalData(data, sender, ifaceName, info, trans, false);
		}

		finally
		{
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}

	/**
	 * Gets the name of the object structure to use for a given interface table.
	 *
	 * @param entityName Name of the table
	 * @return Returns the name of the object structure that the table is related to
	 * @throws RemoteException
	 * @throws MXException
	 */
	public String getOSNameForIfaceTable(String entityName) throws RemoteException, MXException
	{
		return InterTablesCache.getInstance().getMosNameForTable(entityName);
	}




	/**
	 * Populates the queue list field with queue names.
	 *
	 * @param validateAgainst instance of <code>HashSet</code>
	 * @param nqDescription description of the queue list
	 * @return List of queue names
	 * @throws RemoteException
	 */
	public List<String> populateQueueList(HashSet<String> validateAgainst, String nqDescription) throws RemoteException
	{
		List<String> result = new ArrayList<String>();
		MaxQueueCache queueInstance = MaxQueueCache.getInstance();
		Map<String, QueueConfig> queueMap = queueInstance.getQueueConfig();
		Set<Map.Entry<String, QueueConfig>> queuesToAdd = queueMap.entrySet();
		Iterator<Map.Entry<String, QueueConfig>> queueIT = queuesToAdd.iterator();
		while (queueIT.hasNext())
		{
			Map.Entry<String, QueueConfig> queueEntry = queueIT.next();
			if(queueEntry.getValue().isSequential())
			{
				continue;
			}
			result.add("MDBMIF."+queueEntry.getValue().getNormalizedName());
		}

		return result;
	}

	/**
	 * Gets the internet URL or name of the tool for the object launch OMP.
	 *
	 * @param launchEntryName Name of the OMP Launch entry interface
	 * @param mainMbo Mbo that will be passed to the OMP
	 * @return Returns a string array where the first element is the URL, and
	 * 		   the second element is the target window name
	 * @throws RemoteException
	 * @throws MXException
	 */
	public String[] getTargetWindow(String launchEntryName, MboRemote mainMbo) throws RemoteException, MXException
	{
		String ret[] = new String[2];
		String url = "";
		OmpServiceRemote ompService = (OmpServiceRemote)MXServer.getMXServer().lookup("OMP");

		//if there is a launch point np entry then any main record
		//is selected then use that instead of the default URL.
		//get the launch point non persist set
		MboSetRemote ompList = ompService.getOMPList(launchEntryName, mainMbo);
		if(ompList == null || ompList.count() < 1)
		{
			//use defaulturl
			url = ompService.getURL(launchEntryName, null, mainMbo);
		}

		else
		{
			if(ompList.count() == 1)
			{
				url =  ompService.getURL(launchEntryName, (OmpRemote)ompList.getMbo(0), mainMbo);
			}
		}

		MaxLaunchEntryInfo mlei = ompService.getLaunchEntry(launchEntryName);
		if(url == null || url.equals(""))
		{
			throw new MXApplicationException("iface", "NotValidLaunchEntry");
		}

		ret[0] = url;
		ret[1] = mlei.getTargetWindow();
		return ret;
	}

	/**
	 * Invokes the Java method of the specified invoke channel for the given Mbo
	 *
	 * @param channelName The InvokeChannel name (for example, APPR.BCKEND)
	 * @param mbo The Mbo underlying the object structure being processed by the user. This Mbo is made available to the invoke channels.
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void invokeChannel(String channelName, MboRemote mbo) throws MXException, RemoteException
	{
		InvokeChannelCache.getInstance().getInvokeChannel(channelName).invoke(null, mbo, mbo, null);
	}


	/**
	 * Runs the web service specified via interaction.
	 *
	 *@param interactionName Interaction to run
	 *@param mbo Mbo which is passed into the interaction
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void wsinteraction(String interactionName, MboRemote mbo) throws RemoteException, MXException
	{

		InteractionProcesser processor = new InteractionProcesser(interactionName);
		processor.processInteraction(mbo);

	}

	/**
	 * Transforms the specified data using the BiDi configuration of the destination
	 * external system or the one given in the metadata.
	 *
	 * @param metaData Output metadata map
	 * @param data Integration data to transform in byte array format
	 * @throws MXException If there are any transformation errors
	 * @return Transformed data in byte array format
	 */
	public byte[] bidiTransformData(Map<String,?> metaData, byte[] data) throws MXException
	{
		if(data != null && metaData != null)
		{

			String bidiConfig = null;
			String extSysName = (String)metaData.get("destination");
			if(extSysName != null)
			{
				ExtSystemInfo extSysInfo = ExtSystemCache.getInstance().getExtSystemInfo(extSysName);
				bidiConfig = extSysInfo.getBidiConfig();
				if(bidiConfig != null)
				{
					((Map)metaData).put("BIDICONFIG", bidiConfig);
				}
			}

			if(bidiConfig == null)
			{
				bidiConfig = (String)metaData.get("BIDICONFIG");
			}
			if(bidiConfig != null)
			{
				data = (byte[])BidiUtils.bidiTransformOutboundData(data,bidiConfig);
			}
		}

		return data;
	}

	/**
	 * @param extSysName
	 * @param pubChannelName
	 * @throws MXException
	 * @throws RemoteException
	 */
	
	public String getEndPointName(String extSysName, String pubChannelName)
			throws RemoteException, MXException
	{

		MaxExtIfaceOutInfo extChannelInfo =
				MaxExtIfaceOut.getMaxExtIfaceOut().getExtIfaceOutInfo(extSysName, pubChannelName);
		if(extChannelInfo == null)
		{
			String[] params = {extSysName, pubChannelName};
			throw new MXApplicationException("iface", "noextchannel", params);
		}
		
		return extChannelInfo.getEndPoint();
		
		
	}

	
	public String getQueueToWrite() throws MXException
	
	{
		ExtSystemInfo info = ExtSystemCache.getInstance().getExtSystemInfo("NOTIFICATION");
		String queueName = info.getQueueNameOut();
		return queueName;	
	}
	
	/**
	 * Writes data for the given user to the notification queue.
	 * @throws MXException 
	 */
	public void writeDataToNotificationQueue(MXTransaction mxtran, String eventForUser, Map<String,String> properties, UserInfo userInfo,byte[] queueData,String textData, boolean syntheticEvent)
	    throws MXException
	{

		try 
		{
			String queueName = properties.get("destjndiname");
		
			QueueConfig config = (QueueConfig)(MaxQueueCache.getInstance().getQueueConfig()).get(queueName);
			String provider = config.getProvider();
			// Convert to JMSData object
			JMSData data = null;
			if(textData != null)
			{	
				data = new JMSData(textData.getBytes("utf-8"), properties, true);
			}
			else
			{	
				data = new JMSData(queueData, properties, true);
			}
			
			if(MXServer.isMTEnabled())
			{
				properties.put("TENANTID", MXServer.getTenantContext()+"");
				properties.put("USER", userInfo.getLoginID());
			}
			
			Map<String, JMSData> mapOfMessages =new HashMap<String, JMSData>();
			mapOfMessages.put("user:"+eventForUser, data);
			if(provider != null && !provider.isEmpty())
			{
				MIFMsgHubMXTransactable msgHubTxable = new MIFMsgHubMXTransactable();
				msgHubTxable.setUserInfo(userInfo);
				msgHubTxable.setSyntheticNotf(syntheticEvent);
				mxtran.add(msgHubTxable);	
				msgHubTxable.setMessages(mapOfMessages);
				msgHubTxable.setIsEvent(true);
			}
			else
			{
				JMSMXTransactable transactable = new JMSMXTransactable();
				transactable.setUserInfo(userInfo);
				transactable.setSyntheticNotf(syntheticEvent);
				mxtran.add(transactable);	
				transactable.setMessages(mapOfMessages);
				transactable.setIsEvent(true);
			}
		}	
		catch(Exception e)
		{
		    if ( MicUtil.INTEGRATIONLOGGER.isErrorEnabled() )
		    {
		      MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		    }
		 
			throw new MXApplicationException("iface", "queueprocesserror");
		  
		}
	}

	@Override
	public String getNormalizedName(String queueName) throws MXException {
		return MaxQueueCache.getInstance().getQueueConfig(queueName).getNormalizedName();
	}
	
	/**
	 * @param channelName Name of the publish channel
	 * @return the name of the object structure of the publish channel
	 * @throws MXException
	 */
	public String getMosNameForPubChannel(String channelName) throws MXException
	{
		PublishInfo pubInfo = PublishChannelCache.getInstance().getPublishInfo(channelName);
		return 	pubInfo.getMosName();	
	}
	
	public byte[] getBidiData(byte[] responseBody, String bidiFormat) throws MXException
	{
		return BidiUtils.bidiTransformInboundData(responseBody, bidiFormat);		
	}
	
	/**
	 * @param launchEntryName Name of the launch entry
	 * @param mainMbo Parent Mbo to launch the interface
	 * @throws RemoteException
	 * @throws MXException
	 */
	public String getLaunchURL(String launchEntryName, MboRemote mainMbo) throws RemoteException, MXException
	{
		
		OmpServiceRemote ompService = (OmpServiceRemote)MXServer.getMXServer().lookup("OMP");
		return ompService.getURL(launchEntryName, null, mainMbo);
	}
	
	/**
	 * @param irData
	 * @param extSystem
	 * @param sendListName
	 * @param orgId
	 * @param siteId
	 * @param sendUpdates
	 * @throws MXException
	 * @throws RemoteException
	 */
	public boolean checkStatus(StructureData irData, String extSystem, String sendListName, String orgId, String siteId, boolean sendUpdates) throws MXException, RemoteException
	{


		List sendList = ControlsCache.getInstance().getListControl(extSystem, sendListName, orgId,siteId);
		boolean inSendList = sendList.contains(irData.getCurrentData("STATUS"));
		if((irData.getCurrentMbo().isNull("SENDERSYSID") && !inSendList)
				|| (!sendUpdates && irData.getCurrentDataAsInt("STATUSIFACE") == 0))
		{
			if ( irData.isMultiObjectStructure() )
			{
				irData.removeCurrentObjectStructure();
				return false;
			}
			throw new MXApplicationException("iface", "SKIP_TRANSACTION");
		}

		if(!sendUpdates)
		{
			if(inSendList)
			{
				irData.setCurrentData("STATUSIFACE", 0);
			}
			else
			{
				irData.removeChildrenFromPrimaryObject();
			}
		}
		return true;
	}
}
