/*
 * Base for the message-driven beans. ejbCreate reads three environment entries: a required message
 * processor class, an optional delay and an optional error-queue flag. Each is looked up in its
 * own InitialContext, which is closed afterwards. onMessage refreshes the delay from a server
 * property, and it sleeps first only when the bean serves an error queue. It then converts the JMS
 * message to JMSData and passes it to processMessage, which subclasses may override. Any exception
 * goes to processError, which logs it and marks the transaction for rollback through the context
 * the container set earlier.
 */
package psdi.iface.jms;

import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Base class for message driven beans.
 */
public class JMSListenerBean implements MessageDrivenBean, MessageListener
{
	protected MessageDrivenContext m_context;
	protected MXTransaction mxtrans = null;
	protected MessageProcessor messageProcessorInstance = null;
	/**
	 * Stays null when neither MDBDELAY nor mxe.int.mdbdelay supplies a value, and in that case
	 * there is no sleep.
	 */
	protected Long mdbDelay = null;
	protected boolean errorQueue = false;
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.jms");

	@Override
	public void setMessageDrivenContext(MessageDrivenContext ctx)
	{
		integrationLogger.info("setMessageDrivenContext called");
		m_context = ctx;
	}

	public void ejbCreate() throws CreateException
	{
		integrationLogger.info("**************************** ejb create() ****************");
		
		//Look up the env-ref on the MDB and load the mdb specific message processor from the appserver
		InitialContext ic = null;
		try
		{
			ic = new InitialContext();
			String messageProcessor = (String) ic.lookup("java:comp/env/MESSAGEPROCESSOR");
			// If the entry is missing or the class cannot be instantiated, the bean cannot be
			// created, because there is no default processor.
			messageProcessorInstance = (MessageProcessor) Class.forName(messageProcessor).newInstance();
		}
		catch(Exception ex){
			throw new CreateException("Failed to find environment value "+ex);
		}finally {
			try {
				if(ic!=null){
					ic.close();
				}
			}catch(Exception e){
				if(integrationLogger.isErrorEnabled())
					integrationLogger.error( e.getMessage() , e);
			}
		}
		
		try {
			ic = new InitialContext();
			mdbDelay = (Long) ic.lookup("java:comp/env/MDBDELAY");
			integrationLogger.info("MDBDELAY set to=" + mdbDelay);
		} catch (NamingException ex) {
			integrationLogger.info("No MDBDELAY set");
		}finally {
			try {
				if(ic!=null){
					ic.close();
				}
			}catch(Exception e){
				if(integrationLogger.isErrorEnabled())
					integrationLogger.error( e.getMessage() , e);
			}
		}
		
		try {
			ic = new InitialContext();
			String eq = (String) ic.lookup("java:comp/env/ERRORQUEUE");
			integrationLogger.info("ERRORQUEUE set to=" + eq);
			// Only the exact strings "1" and "true" enable the flag, so "TRUE" leaves it false.
			if (eq != null) {
				if (eq.equals("1") || eq.equals("true"))
					errorQueue = true;
			}
		} catch (NamingException ex) {
			integrationLogger.info("Not an ERRORQUEUE");
		}finally {
			try {
				if(ic!=null){
					ic.close();
				}
			}catch(Exception e){
				if(integrationLogger.isErrorEnabled())
					integrationLogger.error( e.getMessage() , e);
			}
		}
	}
	
	/**
	 * Runs on every message, so a changed property takes effect without recreating the bean and
	 * overrides the JNDI value. A negative value such as "-1", or text that does not parse, leaves
	 * the previous delay in place.
	 */
	protected void setMDBDelay(){
		try {
			String sdelay = MXServer.getMXServer().getProperty("mxe.int.mdbdelay");
			if (sdelay != null) {
				if (integrationLogger.isDebugEnabled())
					integrationLogger.debug("mxe.int.mdbdelay=" + sdelay);
				long sleepDelay = Long.parseLong(sdelay);
				if (sleepDelay >= 0)
					mdbDelay = sleepDelay;
			}
		} catch (Exception re) {
			integrationLogger.error( re.getMessage() , re);
		}
	}

	@Override
	public void ejbRemove()
	{
		integrationLogger.info("ejbRemove called");
	}

	@Override
	public void onMessage(Message msg)
	{
		JMSData data = null;
		try
		{
			setMDBDelay();
			// A delay of 0 means no sleep.
			if ( (mdbDelay != null) && (mdbDelay > 0L) && (errorQueue) )
			{
				if (integrationLogger.isDebugEnabled())
					integrationLogger.debug("sleeping MDBDELAY " + mdbDelay);
				Thread.sleep(mdbDelay);
			}
			data = MessageUtil.createJMSData(msg);
			processMessage(data);
		}
		catch (Exception ex)
		{
			// data is still null here if the conversion itself threw.
			processError(data, ex);
		}
		finally
		{
			// The field is cleared after each message, whether it succeeded or failed.
			mxtrans = null;
		}
	}

	protected void processMessage(JMSData data) throws Exception
	{
		Map<String,String> properties = data.getMessageProperties();
		messageProcessorInstance.processMessage(properties, data.getMessageBody(), mxtrans, getUserInfo());
	}
    
	protected void processError(JMSData data,Throwable ex)
	{
		if(integrationLogger.isErrorEnabled())
			integrationLogger.error(ex.getMessage() , ex);
		m_context.setRollbackOnly();
	}

	/**
	 * Returns null here, so the base processMessage passes no user unless a subclass overrides
	 * this.
	 */
	protected UserInfo getUserInfo(){
		return null;
	}
}
