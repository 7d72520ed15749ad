/*
 * Serves the messages on a configured JMS queue as bus resources. A root request lists up to count
 * messages, each as a resource of its JMS properties with an "spi:" prefix, plus a link to a body
 * resource whose last path segment is the encoded MEAMessageID. A non-root request reads the queue
 * name and that id back from the path and returns the raw body of the one matching message. Both
 * paths look up the queue settings in MaxQueueCache, open a JMSQueueBrowser that is closed in
 * finally, and report browse failures as fault properties instead of throwing them.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSQueueBrowser;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.QueueConfig;
import psdi.util.MXException;

/**
 * handler for JMS Queue message resources
 */
public class BrowseJMSQueueResourceHandler extends BaseResourceHandler
{    
	public BrowseJMSQueueResourceHandler(BusResourceInfo resInfo, String contextURI)
	{
		super(resInfo, contextURI);
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.tivoli.maximo.oslc.provider.bus.BaseResourceHandler#handleRequest(com.ibm.tivoli.maximo.oslc.provider.bus.ResourceContext, com.ibm.tivoli.maximo.oslc.provider.bus.BusRequest)
	 */
	@Override
	public BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException
	{    
		BusResource map=null;
		if (resCtx.isRootRequest())
		{
			// The queue name comes from the parent resource; lean JSON stores it as "queueName",
			// otherwise as "spi:queueName".
			return(browseMessages(handlerResourceURI,(String)resCtx.getParentResource(request).getProperty(request.isLeanJson()?"queueName":"spi:queueName"),request));
		}
		else
		{
			// the encoded queue name is the third-last path segment
		    List<String> path = resCtx.getAbsolutePath();
			// For a path [p0, p1, q, p3, m] the size is 5, so index 2 picks q; the last segment,
			// m, is the message id read through getThisContext.
			String encodedQueueName = path.get(path.size() - 3);
			String queueName = OslcUtils.recoverResourceId(encodedQueueName);
			return(getMessage(OslcUtils.recoverResourceId(resCtx.getThisContext()),queueName));						
		}
	}	

	/**
	 * handles request for a single message
	 * @param meaId MEA message id of the message
	 * @param queueName name of the queue to browse
	 */
	public BusResource getMessage(String meaId, String queueName) throws MXException
	{
		QueueConfig queueConfig = MaxQueueCache.getInstance().getQueueConfig(queueName);		
		JMSQueueBrowser browser = null;
		String conFactName = queueConfig.getConfactName();
		String initialCtxFactory =queueConfig.getInitialCtxFactory();
		String user = queueConfig.getProviderUser();
		String pass = queueConfig.getProviderPassword();
		BusResource map=null;
		
		// Starts as an empty unstructured resource, so when no message matches the id it is
		// returned without data.
		map = (BusResource)new UnstructuredBusResource(handlerResourceURI);
		
		try
		{
			// The selector matches only the message whose MEAMessageID equals the id, and at most
			// one message is read.
			browser = new JMSQueueBrowser(queueName, conFactName, "MEAMessageID=" + toSelectorLiteral(meaId), queueConfig.getEnv(), user, pass);
			List<JMSData> list=  browser.getMessages(1);
			if (list != null && list.size() > 0)
			{
				JMSData data = list.get(0);
				Map<String, String>  props = data.getMessageProperties();
				// Non-text messages give their body bytes as they are; text bodies are encoded as
				// UTF-8 bytes.
				if (data.isTextMessage() == false)
				{
					((UnstructuredBusResource)map).setData(data.getMessageBody());
				}
				else
				{
					((UnstructuredBusResource)map).setData(data.getTextMessageBody().getBytes("UTF-8"));
				}
			}
		}
		catch (Exception ex)
		{
			// On failure, a new resource carrying the fault text replaces the partly filled one;
			// finally still closes the browser.
			map= (BusResource) createThisResource(false);
			map.setProperty("spi:browseFault", BusMemberService.throwableToString(ex));
			return map;
		}
		finally
		{
			if (browser != null)
				browser.close();
		}
		
		return map;
	}
	
	/**
	 * quotes a value as a JMS selector string literal
	 */
	private static String toSelectorLiteral(String value)
	{
		// Builds a JMS selector string literal by doubling single quotes, so a'b becomes 'a''b'
		// and cannot end the literal early; null becomes ''.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	public BusResourceCollection browseMessages(String queueURI, String queueName,BusRequest request) throws MXException
	{
		QueueConfig queueConfig = MaxQueueCache.getInstance().getQueueConfig(queueName);		
		JMSQueueBrowser browser = null;			
		String conFactName = queueConfig.getConfactName();
		String initialCtxFactory =queueConfig.getInitialCtxFactory();
		String user = queueConfig.getProviderUser();
		String pass = queueConfig.getProviderPassword();		
		
		BusResourceCollection rc = (BusResourceCollection)createThisResource(true);
		// Defaults to 5 and can be overridden by the first "spi:count" value in the where clause;
		// "10" gives 10, while a non-numeric value such as "ten" falls back to 5.
		int count = 5;
		Map<String, String[]>  where = request.getWhere();
		if (where != null && where.containsKey("spi:count"))
		{
			String ascount = where.get("spi:count")[0];
			try
			{
				count = Integer.parseInt(ascount);
			}	
			catch (Exception ex)
			{
				count = 5;
			}
		}
			
		try
		{
			// A null selector browses the queue without filtering.
			browser = new JMSQueueBrowser(queueName, conFactName, null, queueConfig.getEnv(), user, pass);
			List<JMSData> list=  browser.getMessages(count);
			if (list != null && list.size() > 0)
			{
				for (JMSData data : list)
				{
					Map<String, String>  props = data.getMessageProperties();
					// Instance of the Collection
					BusResource map = new BusResource();
					rc.addResource(map);
					
					Set<Map.Entry<String, String>> set = props.entrySet();
					
					String meaMessageID = props.get("MEAMessageID");
									
					for (Map.Entry<String,String> entry : set)
					{
						// Every JMS property of the message is copied under an "spi:" prefix.
						map.setProperty("spi:" + entry.getKey(), entry.getValue());
					}
					
					// The body is not included; the link's last segment is the encoded
					// MEAMessageID, which handleRequest decodes on the non-root path to fetch the
					// body.
					map.setProperty("jms:messageBody", new BusResource(handlerResourceURI+"/"+OslcUtils.encodeResourceId(meaMessageID))); 					
				}
			}
		}
		catch (Exception ex)
		{
			// A browse failure is reported through canBrowse=false and the fault text rather than
			// thrown.
			rc.setProperty("spi:canBrowse", false);
			rc.setProperty("spi:browseFault", BusMemberService.throwableToString(ex));
			return rc;
		}
		finally
		{
			if (browser != null)
				browser.close();
		}
		
		return rc;
	}	
}
