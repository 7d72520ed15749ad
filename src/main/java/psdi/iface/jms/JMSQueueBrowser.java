package psdi.iface.jms;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/*
 * 	This class should be used whenever a view of the messages on a queue is
 * 	needed.
 * 
 */

public class JMSQueueBrowser extends JMSClient {

	private QueueBrowser qbrowser = null;
	private String selector = null;

	// maximum number of times the queue is checked for a message
	private static final int MAX_ITERATIONS = 3;

	/**
	 * 
	 * Constructor that will create the necessary Queue objects and create a
	 * browser.
	 * 
	 * @param destinationName
	 *            - Destination's JNDI name that will be browsed.
	 * @param conFactoryName
	 *            - ConnectionFactory JNDI name
	 * @param selector
	 *            - Selector string.
	 * @param env 
	 * 			  - Hashtable that holds the properties specific to the
	 * 			  initial context environment. Can be null.
	 * @throws MXException
	 */
	public JMSQueueBrowser( String destinationName, String conFactoryName,
			String selector, Properties env) throws MXException {

		this( destinationName, conFactoryName, selector, env, null, null );
	}

	/**
	 * Constructor that will create the necessary Queue objects and create a
	 * browser. The provider user name and password are not used.
	 * 
	 * @param destinationName
	 *            - Destination's JNDI name that will be browsed.
	 * @param conFactoryName
	 *            - ConnectionFactory JNDI name
	 * @param selector
	 *            - Selector string.
	 * @param env 
	 * 			  - Hashtable that holds the properties specific to the
	 * 			  initial context environment. Can be null.
	 * @param providerUserName
	 *            - ignored
	 * @param providerPassword
	 *            - ignored
	 * @throws MXException
	 */
	public JMSQueueBrowser(String destinationName, String conFactoryName,
			String selector, Properties env, String providerUserName, String providerPassword ) throws MXException {

		super(destinationName, conFactoryName,
				0,env);
		this.selector = selector;

		createClient();
	}

	/**
	 * 
	 * Constructor that will create the necessary Queue objects and create a
	 * browser.
	 * 
	 * @param destinationName
	 *            - Destination's JNDI name that will be browsed.
	 * @param selector
	 *            - Selector string.
	 * @param session - Session class
	 * @param env 
	 * 			  - Hashtable that holds the properties specific to the
	 * 			  initial context environment. Can be null.
	 * @throws MXException
	 */
	public JMSQueueBrowser( String destinationName, String selector,
							Session session, Properties env ) throws MXException {

		// call super class's constructor
		super(destinationName, session, env);
		this.selector = selector;

		createClient();
	}

	/**
	 * 
	 * This will instantiate a QueueBrowser.
	 * 
	 * @throws MXException
	 */
	protected void createClient() throws MXException {

		try {
			// instantiate the browser
			if(selector != null && selector.trim().length() > 0){
				qbrowser = session
						.createBrowser((Queue) destinationHandle, selector.trim());
			}
			else {
				qbrowser = session.createBrowser((Queue) destinationHandle);
			}
		} 
		catch (JMSException e) {
			if( jmsLogger.isErrorEnabled() ) {
				jmsLogger.error(e.getMessage(), e);
			}
			close();
			throw new MXApplicationException("iface", "jmssystemerr");
		}
	}

	public void close(){
		this.valid = false;
		try {
			if( qbrowser != null ){
				qbrowser.close();
			}

		} 
		catch (Exception e) {
			if( jmsLogger.isInfoEnabled() ) {
				jmsLogger.info(e.getMessage(), e);
			}
		}
		super.close();
	}

	/**
	 * 
	 * This will wait until a message matching the selector string arrives on
	 * the queue, checking at most MAX_ITERATIONS times.
	 * 
	 * @param sleepFrequency
	 *            - time to sleep between check each time in milliseconds.
	 */
	public void waitTillMessageInQueue( long sleepFrequency ) {
		if (selector == null){
			return;
		}
		Enumeration e = null;
		try {
			Thread.sleep(sleepFrequency);
			e = qbrowser.getEnumeration();
			int iternum = 1;
			while (!e.hasMoreElements()&&iternum<MAX_ITERATIONS) {
				//continue until we either find a message, or we exeed max iterations
				jmsLogger.info("..........");
				Thread.sleep(sleepFrequency);
				// re-instantiate the enumeration everytime.
				e = qbrowser.getEnumeration();
				iternum++;
			}
		} 
		catch (Exception ex) {
			if( jmsLogger.isErrorEnabled() ) {
				jmsLogger.error(ex.getMessage(), ex);
			}

		} 
		finally{
			clearEnumeration(e);
		}
	}

	/**
	 * 
	 * This will return a true if a message matching the selector string is
	 * found in the queue.
	 * 
	 * @return true or false, depending on whether a msg. is in the queue or not.
	 */
	public boolean isMessageInQueue() {

		Enumeration e = null;
		try {
			e = qbrowser.getEnumeration();
			if (!e.hasMoreElements()) {
				return false;
			}
			return true;
		} 
		catch (Exception ex) {
			if( jmsLogger.isErrorEnabled() ) {
				jmsLogger.error(ex.getMessage(), ex);
			}
		} 
		finally{
			clearEnumeration(e);
		}

		return false;
	}

	private void clearEnumeration(Enumeration set){
		//clear the enumeration as some MQ-jar implemenations have problems
		//with partially enumerated sets
		if(set == null){
			return;
		}

		while(set.hasMoreElements()){
			set.nextElement();
		}		
	}

	/**
	 * 
	 * This will return an arrayList of all the messages.
	 * 
	 * @return ArrayList of messages from the queue, or null if there were
	 *         errors. Otherwise, an empty arraylist will be returned.
	 */
	public List<JMSData> getAllMessages(){
		try {
			Enumeration set = qbrowser.getEnumeration();
			List<JMSData> list = new ArrayList<JMSData>();
			while(set.hasMoreElements()){
				Message msg = (Message) set.nextElement();
				if( msg instanceof BytesMessage ) {
					((BytesMessage) msg).reset();
				}
				JMSData data = MessageUtil.createJMSData(msg);
				list.add(data);
			}
			return list;
		} 
		catch (Exception e) {
			if( jmsLogger.isErrorEnabled() ) {
				jmsLogger.error(e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * 
	 * This will return a max of n messages from a queue.
	 * 
	 * @param n -
	 *            max number of messages needed.
	 * @return ArrayList of max of n messages from the queue, or null if there
	 *         were errors. Otherwise, an empty arraylist will be returned.
	 */

	public List<JMSData> getMessages(int n){
		try {
			Enumeration set = qbrowser.getEnumeration();
			List<JMSData> list = new ArrayList<JMSData>();
			while(set.hasMoreElements()){
				Message msg = (Message) set.nextElement();
				if( msg instanceof BytesMessage ) {
					((BytesMessage) msg).reset();
				}
				JMSData data = MessageUtil.createJMSData(msg);
				list.add(data);
				if (list.size() == n) {
					return list;
				}
			}
			return list;
		} 
		catch (Exception e) {
			if( jmsLogger.isErrorEnabled() ) {
				jmsLogger.error(e.getMessage(), e);
			}
		}

		return null;
	}

	public JMSClient createClientInSession() throws MXException {
		return createClientInSession(destinationName, env);
	}

	public JMSClient createClientInSession(String destinationName, Properties env ) throws MXException {
		return new JMSQueueBrowser(destinationName, selector, session, env);
	}
}
