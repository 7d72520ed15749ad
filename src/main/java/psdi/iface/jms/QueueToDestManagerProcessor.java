/*
 * Delivers a message taken from a queue to an outbound destination through a Router handler, or
 * writes it to a file instead when the jmsoutdump system property selects it. Which handler is
 * used depends on whether the header names an endpoint.
 */
package psdi.iface.jms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.iface.router.Router;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class QueueToDestManagerProcessor implements MessageProcessor
{
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

	public QueueToDestManagerProcessor()
	{
	}

	/**
	 * 
	 * Sends the message to Destination
	 */
	@Override
	public void processMessage(Map<String,String> header, byte[] data, MXTransaction tx, UserInfo userInfo)
			throws MXException, RemoteException
	{
		// Boolean.getBoolean is true only if the jmsoutlog system property equals true, ignoring
		// case; when it is set, the IN and OUT lines are logged at error level.
		boolean isJMSLog = Boolean.getBoolean("jmsoutlog");
		String dumpId = System.getProperty("jmsoutdump");

		MicUtil.INTEGRATIONLOGGER.info("got message from queue " + header.get("destjndiname"));
		String destination = header.get("destination");
		String interfaceName = header.get("INTERFACE");
		String messageId = header.get("MEAMessageID");
		String endPointName = header.get("endpoint");

		if (isJMSLog)
			integrationLogger.error("IN destination=" + destination + " interface=" + interfaceName + " messageid="
					+ messageId);

		try
		{
			// A blank or unset jmsoutdump turns dumping off; * dumps every message, and any other
			// value dumps only the message with that MEAMessageID. A dumped message is not sent.
			if (dumpId != null && dumpId.trim().length() > 0 && (dumpId.equals(messageId) || dumpId.equals("*")))
			{
				String destDir = MicUtil.getMeaGlobalDir();
				File f = new File(destDir);
				if (!f.exists())
				{
					f.mkdirs();
				}
				// The file is named destination_interface_messageid.xml, e.g. D1_I1_42.xml.
				writeBytesToXML(data, new File(destDir + File.separator + destination + "_" + interfaceName + "_" + messageId
						+ ".xml"));
			}
			else
			{
        // A non-empty endpoint header takes precedence; otherwise the handler is looked up by
        // destination and interface.
        if (endPointName != null && endPointName.length() > 0)
        {
          Router.getHandler(endPointName).invoke(header, data);
        }
        else
        {
			    Router.getHandler(destination, interfaceName).invoke(header, data);
        }
			}
		}
		catch (Exception e)
		{
			// MXExceptions pass through unchanged; anything else, including the RuntimeException
			// from a failed dump, becomes an MXSystemException.
			if (e instanceof MXException)
			{
				throw ((MXException) e);
			}
			else
			{
				throw new MXSystemException("iface", "could_not_send", e);
			}
		}
		// Reached only when delivery or the dump succeeded.
		if (isJMSLog)
			integrationLogger.error("OUT destination=" + destination + " interface=" + interfaceName + " messageid="
					+ messageId);
	}

	/**
	 * Writes the message bytes to the given file.
	 */
	public void writeBytesToXML(byte[] bytes, File outFile)
	{
		FileOutputStream fo = null;
		try
		{
			// Overwrites any existing file; a write failure is printed and rethrown unchecked,
			// while a failure to close is only printed.
			fo = new FileOutputStream(outFile);
			fo.write(bytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (fo != null)
					fo.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
			}
		}
	}

}
