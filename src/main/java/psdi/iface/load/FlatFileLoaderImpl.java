/*
 * Loads or previews a delimited flat file by reading it as UTF-8 through FlatFileParser, matching
 * or taking the external system and enterprise service named in the file, and checking that the
 * service's object structure supports flat data. Each record becomes a one-row FlatFileRowSet, is
 * turned into XML by FlatToXMLConverter and goes to one FileLoaderProcess per call, which the
 * finally block closes and cleans up. Server-side loads resume from the line the RecoveryService
 * saved and save the current line after every record. At the end, client loads commit, and
 * previews with extraction and errors merge their error files into extractOutputFile.
 */
package psdi.iface.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

import psdi.iface.intertables.FlatFileRowSet;
import psdi.iface.intertables.FlatRowSet;
import psdi.iface.intertables.FlatToXMLConverter;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class FlatFileLoaderImpl extends FileLoaderImpl
{
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
    /**
     * Field delimiter; it goes to the parser, to FileLoaderProcess and to the error extract
     * writer.
     */
    private String delim = null;
    /**
     * Only the first character is used as the quote character, so this must be non-null and
     * non-empty before processFlatData runs.
     */
    private String textQualifier = null;
    /**
     * Passed through to FileLoaderProcess; the preview-only constructor leaves it null.
     */
    private String processOwner = null;

    /* following variables is specific to Preview */
    private String action = null;
    private String langCode = null;

    /*
     * This constructor will be used for both inbound file loading and preview
     * operations.
     */
    public FlatFileLoaderImpl(boolean preview, boolean fromClient, String delimiter,
            String textQualifier, boolean isFileExtract, String fileName,String processOwner)
            throws MXException, RemoteException
    {
        // The type "FLAT" set next is handed on to FileLoaderProcess and ErrorExtractor, which
        // label their output with it.
        super(preview, fromClient, isFileExtract, fileName);
        this.filetype = "FLAT";
        this.delim = delimiter;
        this.textQualifier = textQualifier;
        this.processOwner = processOwner;
    }

    /*
     * This constructor will be used only for preview operations.
     */
    public FlatFileLoaderImpl(boolean preview, String delimiter, String textQualifier,
            String action, String transLangCode)
            throws MXException, RemoteException
    {
        // A preview always acts as a client call, with no extract and no file name.
        super(preview, true, false, null);
        this.filetype = "FLAT";
        this.delim = delimiter;
        this.textQualifier = textQualifier;
        this.action = action;
        this.langCode = transLangCode;
    }

    /*
     * extSystemName and entServiceName will be not null and this the case with
     * preview. If these two paramters are null, this the case with inbound flat
     * file loader.
     */
    public void processFlatData(InputStream inStream, String extSystemName, String entServiceName,
            RecoveryService recoveryService, MboRemote npMbo)
            throws MXException
    {
        FlatFileParser parser = null;
        boolean nonDataError = false;
        FileLoaderProcess flp = null;

        try
        {
            // Reading as UTF-8 makes decoding independent of the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
            int startIndex = 0;

            /*
             * If processing an inbound flat file import, get the recovery
             * service variables.
             */
            if(!fromClient)
            {
                boolean recoveryExists = recoveryService.startRecovery();

                if(recoveryExists)
                {

                    String recLine = recoveryService.readRecoveryUnit();

                    if(recLine != null && !recLine.trim().equalsIgnoreCase(""))
                    {
                        // The stored value is the parser's current line from the last record
                        // handled, passed as the parser's start index; a non-numeric value throws
                        // NumberFormatException, which the generic catch wraps as a parsing error.
                        startIndex = Integer.parseInt(recLine);
                    }
                }
            }

            parser = new FlatFileParser(reader, delim, textQualifier.charAt(0), startIndex);

            // if external system name and interface name are not null, we need to check if they
            // match with the one specified in the flat file

            if(extSystemName != null || entServiceName != null)
            {
                String fromFileExtSys = parser.getExtSysName();
                String fromFileEntSer = parser.getInterface();

                if(fromFileExtSys == null || !fromFileExtSys.equals(extSystemName)
                        || fromFileEntSer == null || !fromFileEntSer.equals(entServiceName))
                {
                    MicUtil.INTEGRATIONLOGGER
                            .error("External System name or Enterprise Serivice name in the flat file does not match with selected External System name or Enterprise Serivice name on the UI");
                    throw new MXApplicationException("iface", "systemservicedoesnotmatch");
                }
            }

            // Otherwise we need to get the external system name and interface
            // name from the flat file.

            if(extSystemName == null || entServiceName == null)
            {
                extSystemName = parser.getExtSysName();
                entServiceName = parser.getInterface();
            }

            if(extSystemName == null)
            {
                MicUtil.INTEGRATIONLOGGER.error("External System is null in the FLAT file");
                throw new MXApplicationException("iface", "nosysteminflatfile");
            }

            if(entServiceName == null)
            {
                MicUtil.INTEGRATIONLOGGER.error("Enterprise Serivice is null in the FLAT file");
                throw new MXApplicationException("iface", "noifaceinflatfile");
            }

            EnterpriseServiceInfo srvInfo = EnterpriseServiceCache.getInstance()
                    .getEnterpriseServiceInfo(entServiceName);
            MosInfo mInfo = ObjectStructureCache.getInstance().getMosInfo(srvInfo.getMosName());

            // Fails when flat data is not supported or when it is supported but aliases conflict,
            // which reduces to "not supported or alias conflict".
            if(!mInfo.isFlatSupported() || mInfo.isFlatSupported() && mInfo.hasAliasConflict())
            {
                String[] params = { srvInfo.getMosName() };
                throw new MXApplicationException("iface", "noflatoraliasexists", params);
            }

            // validate comes from the superclass and, judging by the later uses, fills extInfo and
            // extInInfo, which the loader process is built from.
            validate(extSystemName, entServiceName);

            List lstOneRecord = parser.nextRecord();

            // An empty file still creates a process and commits it, so the run completes with no
            // records.
            if(lstOneRecord == null)
            {
                if(integrationLogger.isDebugEnabled())
                {
                    integrationLogger
                            .debug("FlatFileLoaderImpl.java: Initial lstOneRecord is null. No more data. Commit() & Close().");
                }

                // isFileExtract is forced to true only while this process is built, and the
                // original value is put back so later branches see the caller's setting.
                boolean origIsFileExtract = isFileExtract;

                if(!origIsFileExtract)
                {
                    isFileExtract = true;
                }

                flp = new FileLoaderProcess(extInfo, extInInfo, ispreview, fromClient,
                        isFileExtract, filetype, fileName, delim, textQualifier,
                        parser.getColHeader(), processOwner);

                flp.commit();
                flp.close();

                if(origIsFileExtract != isFileExtract)
                {
                    isFileExtract = origIsFileExtract;
                }
            }
            else
            {
                // With at least one record, the process is built with the caller's extract flag
                // and committed later.
                flp = new FileLoaderProcess(extInfo, extInInfo, ispreview, fromClient,
                        isFileExtract, filetype, fileName, delim, textQualifier,
                        parser.getColHeader(), processOwner);
            }

            while(lstOneRecord != null)
            {
                // Each record is converted on its own, as a one-element row set list, so one bad
                // record yields its own document.
                FlatFileRowSet rowSet = new FlatFileRowSet(lstOneRecord.iterator());
                List<FlatRowSet> lst = new ArrayList<FlatRowSet>();
                ((List) lst).add(rowSet);

                // The action and translation language come from the file header through the
                // parser, not from the fields set by the preview constructor.
                FlatToXMLConverter xmlConverter = new FlatToXMLConverter(lst,
                        extInInfo.getInterface(), parser.getAction(), parser.getTransLanguage());

                /*
                 * Convert the record into XML bytes.
                 */
                byte[] btxml = xmlConverter.convert();

                /*
                 * Hand each record's XML to the loader process.
                 */
                flp.processData(btxml, parser.getCurrentLine(), npMbo);

                if(!fromClient)
                {
                    // Saving after each record lets a restarted load skip what was already
                    // processed.
                    recoveryService.writeRecoveryUnit(String.valueOf(parser.getCurrentLine()));
                }

                lstOneRecord = parser.nextRecord();
            }

            int lineNumbOfCurrRecord = parser.getCurrentLineIndex();

            if(integrationLogger.isDebugEnabled())
            {
                integrationLogger
                        .debug("FlatFileLoaderImpl.processFlatData: Last flat file line # processed is: "
                                + lineNumbOfCurrRecord);
            }

            // ****************************************************
            // Write the last processed line number into a file.
            // *************** ********************************
            writeToFile(lineNumbOfCurrRecord);

            /*
             * Here, we commit the records that are parsed from flat file.
             */
            if(fromClient && !ispreview)
            {
                flp.commit();
                flp.close();
            }
            else if(ispreview && isFileExtract)
            {
                String extSysName = extInInfo.getExtSysName();
                List<String> tempFiles = flp.getTempFiles();
                Document masterDoc = flp.getMasterDoc();

                // With no errors the master document is dropped, no extract is written and
                // extractOutputFile keeps its prior value.
                if(!flp.isErrorOccured())
                {
                    /*
                     * Set the master document so that we don't produce empty
                     * data package.
                     */
                    masterDoc = null;
                }
                else
                {
                    String entSrvcName = this.extInInfo.getInterface();
                    EnterpriseServiceInfo esInfo = EnterpriseServiceCache.getInstance()
                            .getEnterpriseServiceInfo(entSrvcName);
                    String mosName = esInfo.getMosName();
                    String operation = esInfo.getMessageType();

                    /*
                     * If we have not written anything into the temp file -- we
                     * will write whatever exist in the masterdoc.
                     */
                    if(masterDoc != null)
                    {

                        // The leftover master document becomes one more temp file, stamped with
                        // the server date, so the merge includes it.
                        tempFiles.add(ErrorExtractor.writeExtractData(masterDoc, extSysName,
                                entSrvcName, filetype, fileName, delim, textQualifier,
                                parser.getColHeader(), MXServer.getMXServer().getDate(), true));
                        masterDoc = null;

                    }

                    /*
                     * Merge the temp files into one output file. This method
                     * returns the file that is generated.
                     */
                    extractOutputFile = ErrorExtractor.mergeFiles(tempFiles, extSysName, filetype,
                            fileName, MXServer.getMXServer().getDate(), mosName, operation);

                }
            }

        }
        catch(IOException e)
        {
            // Marks a failure outside record data so the finally block clears the preview
            // counters.
            nonDataError = true;

            if(integrationLogger.isInfoEnabled())
            {
                integrationLogger.info(e.getMessage(), e);
            }

            throw new MXSystemException("iface", "ioerror", e);
        }
        catch(Exception ee)
        {
            nonDataError = true;
            ee.printStackTrace();

            if(integrationLogger.isInfoEnabled())
            {
                integrationLogger.info(ee.getMessage(), ee);
            }

            // The processing error is rethrown unchanged; any other MXException, including the
            // name, header and flat-support checks above, is rewrapped as a parsing error with a
            // line number.
            if(ee instanceof MXException)
            {
                if(((MXException) ee).getErrorKey().equalsIgnoreCase("import_mx_processing_error"))
                {
                    throw (MXException) ee;
                }
                else
                {
                    String[] params = { String
                            .valueOf(parser == null ? 0 : parser.getCurrentLine() + 1) };

                    if(integrationLogger.isInfoEnabled())
                    {
                        integrationLogger.info("Error processing inbound flat file line "
                                + params[0] + ee.getMessage(), ee);
                    }

                    throw new MXApplicationException("iface", "import_flat_parsing_error", params,
                            ee);
                }
            }

            // Runtime failures such as a missing qualifier character or an unknown service end up
            // here.
            throw new MXApplicationException("iface", "import_flat_processing_error", ee);

        }
        finally
        {
            // Runs on success and failure alike, so the process is always released even after a
            // commit.
            if(flp != null)
            {
                flp.close();
                flp.processCleanup();
            }

            // The non-short-circuit & evaluates both flags; in a preview with a non-data failure
            // the totals are blanked so stale counts are not shown.
            if(nonDataError & ispreview)
            {
                try
                {
                    npMbo.setValueNull("totaldoc");
                    npMbo.setValueNull("validdoc");
                    npMbo.setValueNull("invaliddoc");
                }
                catch(Exception xx)
                {
                    // Errors while clearing counters are only logged so they do not replace the
                    // exception already in flight.
                    if(integrationLogger.isInfoEnabled())
                    {
                        integrationLogger.info(xx.getMessage(), xx);
                    }

                }

            }
        }

    }

    /*
     * Method to write the last processed line number to a file
     */
    public void writeToFile(int lineNum)
            throws IOException, MXException
    {
        if(integrationLogger.isInfoEnabled())
        {
            integrationLogger
                    .info("Enter FlatFileLoaderImpl.writeToFile() with param: " + lineNum);
        }

        // The file lives in the JVM's working directory and FileWriter overwrites it, so it holds
        // only the latest line number, for example "42".
        String fileToWrite = System.getProperty("user.dir") + File.separator
                + "importCountFile.txt";

        integrationLogger.debug("FlatFileLoaderImpl.writeToFile: File to write is: " + fileToWrite);

        File countFile = new File(fileToWrite);
        FileWriter fw = new FileWriter(countFile);

        fw.write(String.valueOf(lineNum));
        fw.close();

        if(integrationLogger.isDebugEnabled())
        {
            integrationLogger.debug(
                    "FlatFileLoaderImpl.writeToFile: Writing: " + lineNum + " to file " +
                            fileToWrite);
        }

        if(integrationLogger.isInfoEnabled())
        {
            integrationLogger.info("Exiting FlatFileLoaderImpl.writeToFile()");
        }
    }
}
