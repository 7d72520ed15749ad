/*
 * Hands a message taken from an inbound queue to the MIC service for processing, or writes it to a
 * file instead when the jmsindump system property selects it. Before processing, the mapping id,
 * mime type and action type header values are copied into the current IntegrationContext. That
 * context is created if none exists and is destroyed afterwards only if this call created it.
 */
package psdi.iface.jms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class QueueToMaximoProcessor implements MessageProcessor
{
    protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

    public QueueToMaximoProcessor()
    {
    }

    /**
     * 
     * Processes the inbound message into Maximo
     */
    @Override
    public void processMessage(Map<String,String> header, byte[] data, MXTransaction tx, UserInfo userInfo)
            throws MXException, RemoteException
    {
        // True only when the jmsinlog property is the string true, ignoring case; the IN and OUT
        // lines are then logged at error level.
        boolean isJMSLog = Boolean.getBoolean("jmsinlog");
        String dumpId = System.getProperty("jmsindump");

        String sender = header.get("SENDER");
        String interfaceName = header.get("INTERFACE");
        String messageId = header.get("MEAMessageID");
        String mappingId = header.get("mappingid");
        String mimeType = header.get("mimetype");
        String actionType = header.get("actiontype");

        if (isJMSLog)
            integrationLogger.error("IN sender=" + sender + " interface=" + interfaceName + " messageid=" + messageId);
        integrationLogger.info("got message from queue " + header.get("destjndiname"));

        boolean created = false;
        // A blank or unset jmsindump turns dumping off; * matches every message, and any other
        // value matches only an equal MEAMessageID. Dumped messages are not processed, and a write
        // failure escapes as the RuntimeException from writeBytesToXML, since no try surrounds
        // this call.
        if (dumpId != null && dumpId.trim().length() > 0 && (dumpId.equals(messageId) || dumpId.equals("*")))
        {
            String destDir = MicUtil.getMeaGlobalDir();
            File f = new File(destDir);
            if (!f.exists())
            {
                f.mkdirs();
            }
            // The file is named sender_interface_messageid.xml in the global directory, e.g.
            // S1_I1_42.xml.
            writeBytesToXML(data,
                    new File(destDir + File.separator + sender + "_" + interfaceName + "_" + messageId + ".xml"));
        }
        else
        {
            try
            {
                // created records whether this call made the context, so a context set up by a
                // caller is reused and left in place.
                if (IntegrationContext.getCurrentContext() == null)
                {
                    IntegrationContext.createCurrentContext();
                    created = true;
                }
                // Only non-empty header values are copied, so an absent header leaves any existing
                // property of that name in the context untouched.
                if (mappingId != null && mappingId.length() > 0)
                    IntegrationContext.getCurrentContext().setProperty("mappingid", mappingId);
                if (mimeType != null && mimeType.length() > 0)
                    IntegrationContext.getCurrentContext().setProperty("mimetype", mimeType);
                if (actionType != null && actionType.length() > 0)
                    IntegrationContext.getCurrentContext().setProperty("actiontype", actionType);

                // process the data
                ((MicService) MXServer.getMXServer().lookup("MIC")).processExternalData(data, sender, interfaceName,
                        userInfo, tx, true);

            }
            finally
            {
                // Runs even when processing throws, so a context created here never outlives the
                // call.
                if (created)
                {
                    IntegrationContext.destroyCurrentContext();
                }
            }
        }
        // Skipped if processing threw, since the exception propagates out of the try.
        if (isJMSLog)
            integrationLogger.error("OUT sender=" + sender + " interface=" + interfaceName + " messageid=" + messageId);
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
