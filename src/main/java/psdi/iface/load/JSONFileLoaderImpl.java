/*
 * Loads or previews a JSON document for a given external system and enterprise service, parsing
 * the whole stream at once with the JSON library. A single JSON object is sent to one
 * FileLoaderProcess as one document at index 0; an array is sent entry by entry, starting after
 * the index the RecoveryService saved and stopping at an optional maxcount from the
 * IntegrationContext. Server-side loads save each entry's index for recovery. The process is
 * always closed and cleaned up, client loads commit, and previews with extraction and errors merge
 * their error files into extractOutputFile.
 */
package psdi.iface.load;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class JSONFileLoaderImpl extends FileLoaderImpl
{
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
    /**
     * Passed through to FileLoaderProcess; the preview constructor leaves it null.
     */
    private String processOwner = null;

    /*
     * This constructor will be used for both inbound file loading and preview
     * operations.
     */
    public JSONFileLoaderImpl(boolean preview, boolean fromClient,
            boolean isFileExtract, String fileName, String processOwner)
            throws MXException, RemoteException
    {
        super(preview, fromClient, isFileExtract, fileName);
        this.filetype = "JSON";
        this.processOwner = processOwner;
    }

    /*
     * This constructor will be used only for preview operations.
     */
    public JSONFileLoaderImpl(boolean preview) throws MXException,
            RemoteException
    {
        // Previews act as client calls with no extract, so recovery is never used for them.
        super(preview, true, false, null);
        this.filetype = "JSON";
    }

    /*
     * extSystemName and entServiceName must both be supplied; a null value
     * is rejected.
     */
    public void processJSONData(InputStream inStream, String extSystemName,
            String entServiceName, RecoveryService recoveryService,
            MboRemote npMbo) throws MXException
    {
        boolean nonDataError = false;
        FileLoaderProcess flp = null;
        // Declared outside the try so the catch block can report the array index being processed
        // when a failure happened.
        int j = 0;

        try
        {
            int startIndex = 0;

            /*
             * If processing an inbound file import, get the recovery
             * service variables.
             */
            if (!fromClient)
            {
                boolean recoveryExists = recoveryService.startRecovery();

                if (recoveryExists)
                {
                    String recLine = recoveryService.readRecoveryUnit();

                    if (recLine != null && !recLine.trim().equalsIgnoreCase(""))
                    {
                        // The saved value is the index of the last processed entry, so one is
                        // added to resume at the next; a saved "7" starts at index 8.
                        startIndex = Integer.parseInt(recLine) + 1;
                    }
                }
            }

            if (extSystemName == null)
            {
                MicUtil.INTEGRATIONLOGGER
                        .error("External System is null in the FLAT file");
                throw new MXApplicationException("iface", "nosysteminflatfile");
            }

            if (entServiceName == null)
            {
                MicUtil.INTEGRATIONLOGGER
                        .error("Enterprise Serivice is null in the FLAT file");
                throw new MXApplicationException("iface", "noifaceinflatfile");
            }

            validate(extSystemName, entServiceName);

            // The whole stream is parsed into memory before any document is processed.
            JSONArtifact ja = JSON.parse(inStream, true);

            // Delimiter, qualifier and column header are null because JSON has none.
            flp = new FileLoaderProcess(extInfo, extInInfo, ispreview,
                    fromClient, isFileExtract, filetype, fileName, null, null,
                    null, processOwner);

            if (ja instanceof JSONObject)
            {
                // A single object is processed as one document with no recovery write, so a
                // restart reprocesses it.
                flp.processData(OslcUtils.jsonToBytes((JSONObject) ja), 0,
                        npMbo);
            }
            else if (ja instanceof JSONArray)
            {
                int i = 0;
                int size = 0;
                // mc stays 0 and size 0 when no maxcount is set, which means no limit.
                Integer mc = 0;

                Object maxCount = IntegrationContext.getCurrentContext().getProperty("maxcount");

                if(maxCount != null)
                {
                    mc = (Integer) maxCount;
                    size = mc.intValue();
                }

                JSONArray jar = (JSONArray) ja;

                // Stop after maxcount entries when a limit is set
                for (j = startIndex; j < jar.size() && (i++ != mc || size == 0); j++)
                {
                    // A non-object entry throws ClassCastException, which ends as
                    // import_json_processing_error.
                    JSONObject jo = (JSONObject) jar.get(j);
                    flp.processData(OslcUtils.jsonToBytes(jo), j, npMbo);
                    if (!fromClient)
                    {
                        // Stores the array index itself, which is why recovery adds one when
                        // resuming.
                        recoveryService.writeRecoveryUnit(String.valueOf(j));
                    }
                }
            }

            if (fromClient && !ispreview)
            {
                flp.commit();
                flp.close();
            }
            else if (ispreview && isFileExtract && flp.isErrorOccured())
            {
                // the failed documents collected by the preview go into one extract file
                EnterpriseServiceInfo esInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(extInInfo.getInterface());
                List<String> tempFiles = flp.getTempFiles();
                if (flp.getMasterDoc() != null)
                    tempFiles.add(ErrorExtractor.writeExtractData(flp.getMasterDoc(), extSystemName, entServiceName, filetype, fileName, null, null, null,
                            MXServer.getMXServer().getDate(), true));
                extractOutputFile = ErrorExtractor.mergeFiles(tempFiles, extSystemName, filetype, fileName, MXServer.getMXServer().getDate(),
                        esInfo.getMosName(), esInfo.getMessageType());
            }
        }
        catch (IOException e)
        {
            nonDataError = true;

            if (integrationLogger.isInfoEnabled())
            {
                integrationLogger.info(e.getMessage(), e);
            }

            throw new MXSystemException("iface", "ioerror", e);
        }
        catch (Exception ee)
        {
            nonDataError = true;
            ee.printStackTrace();

            if (integrationLogger.isInfoEnabled())
            {
                integrationLogger.info(ee.getMessage(), ee);
            }

            if (ee instanceof MXException)
            {
                if (((MXException) ee).getErrorKey().equalsIgnoreCase(
                        "import_mx_processing_error"))
                {
                    throw (MXException) ee;
                }
                else
                {
                    // j is the 0-based index of the failing entry, or 0 if the failure happened
                    // before the array loop.
                    String[] params = { String.valueOf(j) };

                    if (integrationLogger.isInfoEnabled())
                    {
                        integrationLogger.info(
                                "Error processing inbound json file line "
                                        + params[0] + ee.getMessage(), ee);
                    }

                    throw new MXApplicationException("iface",
                            "import_json_parsing_error", params, ee);
                }
            }

            throw new MXApplicationException("iface",
                    "import_json_processing_error", ee);

        }
        finally
        {
            // Runs on success and failure, so the process is released even after a commit.
            if (flp != null)
            {
                flp.close();
                flp.processCleanup();
            }

            // Both flags are evaluated; a preview with a non-data failure gets its document
            // counters cleared, and failures doing so are only logged.
            if (nonDataError & ispreview)
            {
                try
                {
                    npMbo.setValueNull("totaldoc");
                    npMbo.setValueNull("validdoc");
                    npMbo.setValueNull("invaliddoc");
                }
                catch (Exception xx)
                {
                    if (integrationLogger.isInfoEnabled())
                    {
                        integrationLogger.info(xx.getMessage(), xx);
                    }

                }

            }
        }

    }
}
