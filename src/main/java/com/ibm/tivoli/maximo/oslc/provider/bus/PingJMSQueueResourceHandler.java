/*
 * Runs diagnostic checks against a configured JMS queue, choosing the check from the last path
 * segment and reading the queue name from the parent resource. The connection, read and write
 * tests each return one resource of boolean flags, such as canConnect, canRead, canWrite and
 * canRollback. Each failure also adds a fault property holding BusMemberService.throwableToString
 * text instead of throwing. The read and write tests open a consumer or producer, do one read or
 * send, and then call rollbackTx in finally. Browsing lists messages the same way as the browse
 * handler, but links each body under "spi:messageBody".
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.iface.jms.JMSConsumer;
import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSProducer;
import psdi.iface.jms.JMSQueueBrowser;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.QueueConfig;
import psdi.util.MXException;

/**
 * handler for pinging JMS Queues
 */
public class PingJMSQueueResourceHandler extends BaseResourceHandler
{    
	public PingJMSQueueResourceHandler(BusResourceInfo resInfo, String contextURI)
	{
		super(resInfo, contextURI);
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.tivoli.maximo.oslc.provider.bus.BaseResourceHandler#handleRequest(com.ibm.tivoli.maximo.oslc.provider.bus.ResourceContext, com.ibm.tivoli.maximo.oslc.provider.bus.BusRequest)
	 */
	@Override
	public BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException
	{    
		BusResource map= null;
		// Contexts are matched case-insensitively; a context that matches none of the four leaves
		// map null, and null is what gets returned.
		if (resCtx.getThisContext().equalsIgnoreCase("testReadMessage"))
		{
			// As in the other branches, lean JSON reads "queueName" and other formats read
			// "spi:queueName" from the parent resource.
			map = testReadMessage(handlerResourceURI, (String)resCtx.getParentResource(request).getProperty(request.isLeanJson()?"queueName":"spi:queueName"));
		}
		else if (resCtx.getThisContext().equalsIgnoreCase("testWriteMessage"))
		{
			map = testWriteMessage(handlerResourceURI,(String)resCtx.getParentResource(request).getProperty(request.isLeanJson()?"queueName":"spi:queueName"));
		}
		else if (resCtx.getThisContext().equalsIgnoreCase("browseMessages"))
		{
			map = browseMessages(handlerResourceURI,(String)resCtx.getParentResource(request).getProperty(request.isLeanJson()?"queueName":"spi:queueName"),request);
		}
		else if (resCtx.getThisContext().equalsIgnoreCase("testProviderConnection"))
		{
			map = testConnection(handlerResourceURI,(String)resCtx.getParentResource(request).getProperty(request.isLeanJson()?"queueName":"spi:queueName"));
		}
		
		printProps(map);
		return(map);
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
		// Defaults to 5; the first "spi:count" value in the where clause replaces it, and a
		// non-numeric value falls back to 5.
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
			// A null selector browses the queue without filtering, reading at most count messages.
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
						// Every JMS property is copied with an "spi:" prefix, one resource per
						// message.
						map.setProperty("spi:" + entry.getKey(), entry.getValue());
					}
					
					// The body link uses "spi:messageBody", and its last segment is the encoded
					// MEAMessageID.
					map.setProperty("spi:messageBody", new BusResource(handlerResourceURI+"/"+OslcUtils.encodeResourceId(meaMessageID)));

									
				}
			}
		}
		catch (Exception ex)
		{
			// A browse failure is reported through canBrowse=false and the fault text instead of
			// being thrown.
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


	/**
	 * tests if a Queue connection to JMS can be made
	 */
	public BusResource testConnection(String queueURI, String queueName) throws MXException
	{
		BusResource map = (BusResource)createThisResource(false);
		
		try
    	{
			MaxQueueCache cache = MaxQueueCache.getInstance();
    		// A failure shows up as an exception, so returning normally is enough to set
    		// canConnect true.
    		cache.canCreateConnectionTo(queueName);
    		map.setProperty("spi:canConnect", true);
    	}
    	catch (Exception ex)
    	{
    		map.setProperty("spi:canConnect", false);
    		map.setProperty("spi:connectionFault", BusMemberService.throwableToString(ex));
			return map;
    	}
		return map;
	}

	/**
	 * Test reading message from JMS i.e can data be pulled out of the queue
	 */
	public BusResource testReadMessage(String queueURI, String queueName) throws MXException
	{
		QueueConfig queueConfig = MaxQueueCache.getInstance().getQueueConfig(queueName);
		
		
		JMSConsumer consumer = null;
		String conFactName = queueConfig.getConfactName();
		String initialCtxFactory =queueConfig.getInitialCtxFactory();
		String user = queueConfig.getProviderUser();
		String pass = queueConfig.getProviderPassword();		
		
		BusResource map = (BusResource)createThisResource(false);

    	try
    	{
    		consumer = new JMSConsumer(queueName, conFactName, null, 1, queueConfig.getEnv(), user, pass);
    		//test only
    		JMSData msg = consumer.getMessage(false);
    		map.setProperty("spi:canRead", true);
    		map.setProperty("spi:gotMessage", msg == null ? false:true);
    	}
    	catch (Exception ex)
    	{
    		map.setProperty("spi:canRead", false);
    		map.setProperty("spi:readFault", BusMemberService.throwableToString(ex));
			// The finally block runs before this return, so a failed read can still carry
			// canRollback and rollbackError beside readFault.
			return map;
    	}
    	finally
    	{
    		// Rollback runs whether or not the read succeeded, and its outcome is recorded as a
    		// separate flag.
    		if (consumer != null)
    		{
    			try
                {
    	            consumer.rollbackTx();
    	            map.setProperty("spi:canRollback", true);
                }
    			catch (Exception ee)
                {
    				map.setProperty("spi:canRollback", false);
    				map.setProperty("spi:rollbackError", BusMemberService.throwableToString(ee));
                }
    		}
    	}		

		return map;
	}

	/**
	 * writes a test message into the queue and rolls it back
	 */
	public BusResource testWriteMessage(String queueURI, String queueName) throws MXException
	{
		QueueConfig queueConfig = MaxQueueCache.getInstance().getQueueConfig(queueName);		
		JMSProducer producer = null;
		String conFactName = queueConfig.getConfactName();
		String initialCtxFactory =queueConfig.getInitialCtxFactory();
		String user = queueConfig.getProviderUser();
		String pass = queueConfig.getProviderPassword();		

		BusResource map = (BusResource)createThisResource(false);
		
		try
		{
    		producer = new JMSProducer(queueName, conFactName, 1, queueConfig.getEnv(), user, pass);
    		// The test sends a fixed text payload, "hello".
    		JMSData data = new JMSData("hello", null);
    		//test only
    		producer.sendMessage(data, false);
    		// Set only once sendMessage returns without an exception.
    		map.setProperty("spi:canWrite", true);
    	}
    	catch (Exception ex)
    	{
    		map.setProperty("spi:canWrite", false);
    		map.setProperty("spi:writeFault", BusMemberService.throwableToString(ex));
			return map;
    	}
    	finally
    	{
    		// The send is followed by rollbackTx in finally, and its result is recorded in
    		// canRollback, with rollbackError added on failure.
    		if (producer != null)
    		{
    			try
                {
    	            producer.rollbackTx();
    	    		map.setProperty("spi:canRollback", true);
                }
    			catch (Exception ee)
                {
    				map.setProperty("spi:canRollback", false);
    				map.setProperty("spi:rollbackError", BusMemberService.throwableToString(ee));
                }
    		}
    	}
   		

		return map;
	}
	
}
