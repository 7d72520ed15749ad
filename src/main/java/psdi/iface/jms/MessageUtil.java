/*
 * Converts between JMS messages and JMSData values and supports a file-based recovery path for
 * messages. createJMSData reads a bytes or text body, inflating bytes bodies whose "compressed"
 * property is true, and copies the message properties plus redelivery details into a string map.
 * createMessage does the reverse, deflating bytes bodies on request and recording "compressed" and
 * "uncompressed_length" so the reading side can undo it. Recovery helpers build unique file paths
 * per destination, wrap message XML in a JMSRECOVERY document and rebuild JMSData from such a
 * file. Shared static state is a Random and a file-name counter guarded by a lock object.
 */
package psdi.iface.jms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.Resolver;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MessageUtil 
{
	/**
	 * java.util.Random is thread-safe, so concurrent generateUniqueID calls need no extra locking.
	 */
	private static Random random = new Random();
	/**
	 * Per-JVM counter, read and incremented only inside the syncLockObject block, so names made in
	 * the same millisecond still differ.
	 */
	private static long jmsFileNameCounter = 1;
	private static Object syncLockObject = new Object();
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.jms");

	public static String generateUniqueID() 
	{
		// random number, then system time in millisec, then another random number
		long t1 = System.currentTimeMillis();
		int t2 = random.nextInt(1000000);
		int t3 = random.nextInt(9999999);

		// Neither random part is zero-padded and the time and second random are joined without a
		// separator, e.g. t3=42, t1=1000, t2=7 gives "42.10007".
		String uniqueId = String.valueOf(t3) + "." + String.valueOf(t1) + String.valueOf(t2);
		return uniqueId;
	}

	public static byte[] uncompressMessage(byte[] cdata, int uncompressedLength) throws MXException 
	{
		try 
		{
			if (integrationLogger.isDebugEnabled()) 
			{
				integrationLogger.debug("compressed length " + cdata.length);
			}
			// A negative length is rejected; zero skips the loop and returns an empty array.
			if (uncompressedLength < 0)
			{
				throw new IllegalArgumentException("uncompressed length " + uncompressedLength);
			}
			Inflater inflater = new Inflater();
			try
			{
			inflater.setInput(cdata);
			ByteArrayOutputStream uncompData = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n = 0;
			// Output is capped at uncompressedLength: inflation stops once that many bytes exist
			// even if more data remains, or earlier when the stream ends.
			while (n < uncompressedLength && !inflater.finished())
			{
				// Each call asks only for what is still missing, e.g. a length of 10000 reads 8192
				// and then 1808 bytes.
				int count = inflater.inflate(buffer, 0, Math.min(buffer.length, uncompressedLength - n));
				// With no progress and no more input or a dictionary needed, looping again would
				// never advance; the result is then shorter than the declared length.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					break;
				}
				uncompData.write(buffer, 0, count);
				n += count;
			}
			if (integrationLogger.isDebugEnabled()) 
			{
				integrationLogger.debug("actual length " + n);
			}
			return uncompData.toByteArray();
			}
			finally
			{
				// end() frees the inflater's native resources on both the success and the failure
				// path.
				inflater.end();
			}
		} 
		catch (Exception e) 
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			// Every failure, including the negative-length check above, surfaces as this one
			// application error after logging.
			throw new MXApplicationException("iface", "decompresserror");
		}
	}

	public static byte[] compressMessage(byte[] messageBody) 
			throws MXException {
		try 
		{
			if (integrationLogger.isDebugEnabled()) 
			{
				integrationLogger.debug("actual length "
						+ messageBody.length);
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DeflaterOutputStream dou = new DeflaterOutputStream(bo);
			dou.write(messageBody);
			// close() finishes the deflate stream; reading the buffer before it would give
			// incomplete data.
			dou.close();
			byte[] cdata = bo.toByteArray();
			if (integrationLogger.isDebugEnabled()) 
			{
				integrationLogger.debug("compressed length " + cdata.length);
			}
			return cdata;
		} 
		catch (Exception e) 
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "compressionerror");
		}
	}

	public static Map<String, String> getProperties(Message msg) throws MXException 
	{
		try 
		{
			Enumeration setEnum = msg.getPropertyNames();
			String property = null;
			Map<String, String> map = new HashMap<String, String>();
			while (setEnum.hasMoreElements()) 
			{
				property = (String) setEnum.nextElement();
				// Every property is read as a string, whatever its JMS type.
				map.put(property, msg.getStringProperty(property));
			}

			// Add JMS Message ID to message properties
			map.put("JMSMessageID", msg.getJMSMessageID());

			// handling redelivery count
			String deliveryCount = msg.getStringProperty("JMSXDeliveryCount");

			// check whether the message has been redelivered
			if (msg.getJMSRedelivered()) 
			{
				map.put("redelivered", "true");
				// A non-numeric JMSXDeliveryCount makes new Integer throw, which ends up as
				// msgtodataerror below.
				if (deliveryCount == null) 
				{
					// if null make it as 2 since message has been redelivered
					map.put("deliverycount", new Integer(2).toString());
				} 
				else 
				{
					// set redeliverycount to map
					map.put("deliverycount", new Integer(deliveryCount).toString());
				}
			} 
			else 
			{
				// A message not flagged as redelivered is always reported as delivery 1, ignoring
				// JMSXDeliveryCount.
				map.put("deliverycount", new Integer(1).toString());
			}
			return map;
		} 
		catch (Exception e) 
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "msgtodataerror");
		}
	}

	private static byte[] getMessageBody(Message msg) throws MXException 
	{
		byte[] msgBody = null;
		boolean compressed = false;
		try 
		{
			String asCompressed = msg.getStringProperty("compressed");
			String asUncompressedLength = msg.getStringProperty("uncompressed_length");
			// A missing property means uncompressed; Boolean parsing yields true only for "true",
			// ignoring case.
			if (asCompressed != null) 
			{
				compressed = new Boolean(asCompressed).booleanValue();
			}

			// If message is compressed, then handles differently - uncompress
			// the
			// message.
			if (compressed) 
			{
				byte[] compressedMsgBody = readMessageBody(msg);
				if (msg instanceof BytesMessage) 
				{
					// Needs the uncompressed_length property; if it is absent, parseInt throws and
					// the call fails with msgtodataerror.
					msgBody = uncompressMessage(compressedMsgBody, Integer.parseInt(asUncompressedLength));
				} 
				else 
				{
					// A text message flagged compressed is passed on as its encoded text bytes,
					// not inflated.
					msgBody = compressedMsgBody;
				}
			} 
			else 
			{
				msgBody = readMessageBody(msg);
			}

		} 
		catch (Exception e) 
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "msgtodataerror");
		}
		return msgBody;
	}

	private static byte[] readMessageBody(Message msg) throws MXException 
	{
		try 
		{
			byte[] data = null;
			if (msg instanceof BytesMessage) 
			{
				// The whole body is read into one array sized from the body length cast to int.
				int dataSize = (int) ((BytesMessage) msg).getBodyLength();
				data = new byte[dataSize];
				((BytesMessage) msg).readBytes(data);
			} 
			else 
			{
				String msgTextData = ((TextMessage) msg).getText();
				String encoding = msg.getStringProperty("encoding");
				// Text is encoded with the message's "encoding" property, defaulting to UTF-8 when
				// missing or blank.
				if (encoding == null || encoding.trim().length() == 0) 
				{
					encoding = "UTF-8";
				}
				data = msgTextData.getBytes(encoding);

			}
			return data;
		} 
		catch (Exception e) 
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "msgtodataerror");
		}
	}

	public static JMSData createJMSData(Message msg) throws MXException 
	{
		// A null message yields null rather than an error.
		if (msg == null) {
			return null;
		}
		// Only bytes and text messages are handled; any other kind is rejected before its body is
		// read.
		if (!((msg instanceof BytesMessage) || (msg instanceof TextMessage))) 
		{
			throw new MXApplicationException("iface", "unsupportedmessageformat");
		}

		// get message body as byte[]
		byte[] msgBody = getMessageBody(msg);
		// get message properties
		Map<String, String> properties = getProperties(msg);
		// creation of JMSData
		return new JMSData(msgBody, properties);

	}

	public static Message createMessage(JMSData data, Session session) throws MXException 
	{
		try 
		{
			byte[] msgBody = data.getMessageBody();
			// get message properties
			Map<String, String> properties = data.getMessageProperties();
			if (properties == null) 
			{
				properties = new HashMap<String, String>();
			}

			Object o;

			// Text messages are never compressed and get no "compressed" property.
			if (data.isTextMessage()) 
			{
				// create a JMS Text message
				o = session.createTextMessage();
				// set the message body
				((TextMessage) o).setText(data.getTextMessageBody());
			} 
			else 
			{
				// create a JMS bytes message
				o = session.createBytesMessage();
				// A bytes message with a null body is sent empty and without a "compressed"
				// property.
				if (msgBody != null) 
				{
					// compress message if needed
					boolean compress = data.isCompress();
					int uncompressedLength = msgBody.length;
					if (compress) {
						// The original length is stored before compressing because
						// uncompressMessage needs it to bound its output.
						properties.put("uncompressed_length", String.valueOf(uncompressedLength));
						msgBody = compressMessage(msgBody);
					}
					// Written as "true" or "false" whenever a body exists, matching the Boolean
					// parse in getMessageBody.
					properties.put("compressed", String.valueOf(compress));
					// set the message body
					((BytesMessage) o).writeBytes(msgBody);
				}
			}
			if (properties != null) 
			{
				Set<String> set = properties.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) 
				{
					String headerName = itr.next();
					// Null or blank keys are skipped because JMS rejects empty property names.
					if (headerName != null && headerName.trim().length() != 0) 
					{
						String headerValue = properties.get(headerName);
						// set the property of the message
						((Message) o).setStringProperty(headerName, headerValue);
					}
				}
			}
			return (Message) o;

		} 
		catch (Exception e)
		{
			if (integrationLogger.isErrorEnabled()) 
			{
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "datatomsgerror");
		}
	}

	public static QueueEmailInfo getQueueEmailInfo(QueueConfig queueConfig) 
	{
		String recipients = null;

		// get email details
		QueueEmailInfo queueEmailInfo = new QueueEmailInfo();

		// Get global email
		recipients = MicUtil.getToEmail();

		// The global address wins; the queue's own address is used only when the global one is
		// blank.
		if (recipients == null || recipients.trim().length() == 0) 
		{
			// fall back to the queue's email address
			recipients = queueConfig.getEmailAddr();
		}

		// Check whether email to be sent
		if (recipients == null || recipients.trim().length() == 0) 
		{
			queueEmailInfo.setSendEmail(false);
		} 
		else 
		{
			queueEmailInfo.setSendEmail(true);
		}

		// get tokens
		if (queueEmailInfo.isSendEmail()) 
		{

			String[] toAddresses = null;

			// Comma-separated recipients are split and trimmed, e.g. "ops, admin" gives two
			// addresses; empty tokens between commas are dropped by StringTokenizer.
			if (recipients.indexOf(',') != -1) 
			{
				StringTokenizer st = new StringTokenizer(recipients, ",", false);
				toAddresses = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) 
				{
					toAddresses[i] = new String(st.nextToken().trim());
					i++;
				}
			} 
			else
			{
				toAddresses = new String[1];
				toAddresses[0] = new String(recipients.trim());
			}

			queueEmailInfo.setToAddresses(toAddresses);

			// From Email Address
			queueEmailInfo.setEmailFrom(MicUtil.getFromEmail());

			// Email Subject
			queueEmailInfo.setEmailSubject(Resolver.getResolver().getMessage("iface", "emailsubject").getMessage());
		}

		return queueEmailInfo;
	}

	public static boolean queueEmailToBeSent(Map msgProperties) throws RemoteException, MXException 
	{
		// Slashes in the JNDI name become dots so it forms one folder name, e.g. "jms/q1" becomes
		// "jms.q1"; a missing destjndiname throws NullPointerException.
		String queueNameFolder = ((String) msgProperties.get("destjndiname")).replace('/', '.');
		String fileDir = MicUtil.getMeaGlobalDir() + File.separator + "jmsrecovery" + File.separator + queueNameFolder;

		System.out.println("*********** queueEmailToBeSent() fileDir:" + fileDir);
		File dir = new File(fileDir);
		File[] msgFiles = dir.listFiles();
		// Returns false when the queue's recovery folder holds any file; a missing or empty folder
		// gives true.
		if (msgFiles != null && msgFiles.length > 0) 
		{
			return false;
		}

		return true;
	}

	public static void emailQueueError(QueueEmailInfo queueEmailInfo, Throwable t, String errorMsgGroup, String errorMsgKey, String queueName) 
	{
		String errorMessage = null;

		// Add Error Messages
		if (queueName != null) {
			Object[] params = { queueName };
			// The queue name fills the message's first parameter.
			errorMessage = Resolver.getResolver().getMessage(errorMsgGroup, errorMsgKey).getMessage(params) + System.getProperty("line.separator");
		} else {
			errorMessage = Resolver.getResolver().getMessage(errorMsgGroup, errorMsgKey).getMessage() + System.getProperty("line.separator");
		}

		// Get Stack Trace
		StringWriter writer = new StringWriter();
		// The full stack trace follows the resolved message line.
		t.printStackTrace(new PrintWriter(writer));
		errorMessage = errorMessage + writer.toString();
		try 
		{
			MXServer.sendEMail(queueEmailInfo.getToAddresses(), queueEmailInfo.getEmailFrom(), queueEmailInfo.getEmailSubject(), errorMessage);
		} 
		catch (Exception e) 
		{
			// Sending failures are only logged, so the caller is not interrupted.
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	public static String getJMSREcoveryFileName(Map msgProperties) throws RemoteException, MXException 
	{
		String fileDir = null;

		String queueNameFolder = ((String) msgProperties.get("destjndiname")).replace('/', '.');
		fileDir = MicUtil.getMeaGlobalDir() + File.separator + "jmsrecovery" + File.separator + queueNameFolder;

		File dir = new File(fileDir);
		if (!dir.exists()) 
		{
			// try to create the target directory
			boolean b = dir.mkdirs();
			// Failure to create the folder is logged, but the path is still returned.
			if (!b) 
			{
				MicUtil.INTEGRATIONLOGGER.error(Resolver.getResolver().getMessage("iface", "errorinerror").getMessage());
			}
		}

		// file name from current time, counter and server name
		StringBuffer fileName = null;

		// synchronized so that concurrent callers get distinct names
		synchronized (syncLockObject) {
			fileName = new StringBuffer();
			// Millis, counter and server name are joined without separators, e.g. time 1000,
			// counter 7, server "S1" gives "10007S1".
			fileName.append((new Long(System.currentTimeMillis())).toString());
			fileName.append(new Long(jmsFileNameCounter).toString());

			// also append integration server name
			fileName.append(MXServer.getMXServer().getName());

			// Incremented inside the lock so no two callers read the same counter value.
			jmsFileNameCounter++;
			MicUtil.INTEGRATIONLOGGER.info("jmsFileNameCounter and Generated JMSRecovery File name: " + jmsFileNameCounter + ":" + fileName);
		}

		return fileDir + File.separator + fileName;
	}

	public static Document convertBytesToRecoveryData(byte[] data, Map msgProperties) throws MXException, RemoteException 
	{
		Document jmsRecoveryDocument = null;
		Element jmsRecoveryTopElement = null;
		Element msgPropElement = null;
		Element inputMsgRootElement = null;

		// top level element
		jmsRecoveryTopElement = new Element("JMSRECOVERY");
		jmsRecoveryDocument = new Document(jmsRecoveryTopElement);

		// Set Message Properties
		msgPropElement = new Element("MSGPROP");
		jmsRecoveryTopElement.addContent(msgPropElement);

		msgPropElement.setAttribute("INTERFACE", (String) msgProperties.get("INTERFACE"));
		msgPropElement.setAttribute("SENDER", (String) msgProperties.get("SENDER"));
		msgPropElement.setAttribute("destination", (String) msgProperties.get("destination"));
		msgPropElement.setAttribute("interfacetype", (String) msgProperties.get("interfacetype"));
		msgPropElement.setAttribute("destjndiname", (String) msgProperties.get("destjndiname"));
		msgPropElement.setAttribute("MEAMessageID", (String) msgProperties.get("MEAMessageID"));

		// The bytes must parse as XML; the root is detached because JDOM lets an element have only
		// one parent before it moves under MSGDATA.
		inputMsgRootElement = XMLUtils.convertBytesToDocument(data).getRootElement();

		inputMsgRootElement.detach();
		Element msgDataElement = new Element("MSGDATA");
		msgDataElement.addContent(inputMsgRootElement);
		jmsRecoveryTopElement.addContent(msgDataElement);

		return jmsRecoveryDocument;
	}

	public static JMSData convertRecoveryDataToJMSData(String filename, boolean isCompress) throws MXException
	{
		// read file to a document and convert to JMSMessageData
		Document doc = XMLUtils.readXMLFileToDocument(filename);
		// When the reader returns null, no JMSData is built.
		if (doc == null) {
			return null;
		}

		// Get Root
		Element root = doc.getRootElement();
		// process msgprop
		Element msgProp = root.getChild("MSGPROP");
		String iface = msgProp.getAttributeValue("INTERFACE");
		String sender = msgProp.getAttributeValue("SENDER");
		String destination = msgProp.getAttributeValue("destination");
		String ifaceType = msgProp.getAttributeValue("interfacetype");
		String queueName = msgProp.getAttributeValue("destjndiname");
		String msgId = msgProp.getAttributeValue("MEAMessageID");

		Map<String, String> msgProperties = new HashMap<String, String>();
		msgProperties.put("INTERFACE", iface);
		msgProperties.put("SENDER", sender);
		msgProperties.put("destination", destination);
		msgProperties.put("interfacetype", ifaceType);
		msgProperties.put("destjndiname", queueName);
		msgProperties.put("MEAMessageID", msgId);

		// get the data
		Element msgData = (Element)root.getChild("MSGDATA").getChildren().get(0);
		// Only the first child of MSGDATA is used, detached and wrapped in a new document before
		// serializing.
		byte[] bytesData = XMLUtils.convertDocumentToBytes(new Document((Element)msgData.detach()));

		// The compression flag comes from the caller, not from the recovery file.
		JMSData jmsData = new JMSData(bytesData, msgProperties, isCompress);

		return jmsData;
	}

}
