/*
 * Dialog bean that imports a file into an external system's inbound interface. initialize refuses
 * to open while the interface set or its owning external system has unsaved changes. importdata,
 * as a long operation, and loadData, from a multipart request, both hand the file to loadImport.
 * loadImport scans the bytes, checks flat-file settings, calls importData on the parent record,
 * and reports success, warnings or errors in the "warningmsg" field for previews or as session
 * warnings otherwise. ispreview, isFileExtract and fileLoaderImpl are set by loadImport and read
 * by showPreview, so loadImport has to run before showPreview.
 */
package psdi.webclient.beans.extsystem;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.app.extsystem.MaxExtIfaceInRemote;
import psdi.iface.load.FileLoaderImpl;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class LoadBean extends DataBean
{
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	/**
	 * Set from the dialog's "ispreview" field in loadImport; decides both dialog closing and where
	 * messages go.
	 */
	boolean ispreview = false;
	boolean isFileExtract = false;
	/**
	 * Loader returned by the last import; showPreview checks it for null before reading the
	 * extract file name.
	 */
	FileLoaderImpl fileLoaderImpl = null;
	protected void initialize() throws MXException, RemoteException 
	{
	    MboSetRemote  extIfaceInSet= parent.getMboSet();
	    MboRemote mboRemote = extIfaceInSet.getOwner();
	    // Blocks the dialog while the set, or an owning MaxExtSystem record, has pending changes.
	    if (extIfaceInSet.toBeSaved() || (mboRemote != null && mboRemote.getName().equalsIgnoreCase("MaxExtSystem") && mboRemote.toBeSaved()))
	      throw new MXApplicationException("iface", "extsys_save_continue");
		super.initialize();
	}


	/**
	 * Executes the dialog's non-persistent set and then closes the dialog.
	 */
	public int load() throws MXException, RemoteException
	{
		((NonPersistentMboSetRemote) getMboSet()).execute();
		
		WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
		
		return 1;
		
	}
	
	public int importdata() throws MXException, RemoteException
	{
		// The file comes from the "importfile" app attribute; when it is null nothing is imported
		// and 1 is returned.
		UploadFile file = (UploadFile)app.get("importfile");
		if(file!=null){
			if(!clientSession.hasLongOpStarted())
			{	

			}
			if(clientSession.runLongOp(this, "importdata"))
			{				
				   loadImport(file);
			  }
			// After completion, the dialog closes only outside preview, since preview opens its
			// own results dialog; showPreview is called either way and outside preview only
			// flushes warnings.
			if(clientSession.hasLongOpCompleted())
			{
				 if(!ispreview)
				   WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
				 
				   showPreview();
			}
		}
		return 1;
	}
	
	
	public int loadData() throws MXException
	{
			HttpServletRequest	request	= clientSession.getRequest();
			if(MPFormData.isRequestMultipart(request))
			{
				WebClientEvent wce = clientSession.getCurrentEvent();
				ControlInstance uploadfileControl = wce.getSourceControlInstance();
				// The size limit is the upload control's "maxfilesize" property; a missing or
				// non-numeric value makes Integer.parseInt throw NumberFormatException.
				String maxfilesize = uploadfileControl.getProperty("maxfilesize");
				MPFormData mpData = new MPFormData(request, Integer.parseInt(maxfilesize));
				UploadFile file = new UploadFile(mpData.getFileName(), mpData.getFullFileName(), mpData.getFileContentType(), mpData.getFileOutputStream());
				loadImport(file);
				showPreview();
			}
	  
		 return 1;
	}
	
	public void loadImport(UploadFile file) throws MXException{
		String fileType = "";
		byte[] fileBytes;
		String delimiter = "";
		String textQualifier = "";
		String message = "";
		
		ByteArrayInputStream btIn = null;
		String fName = file.getFileName();		
		try {
			
			fileBytes = file.getFileOutputStream().toByteArray();
		
			btIn = new ByteArrayInputStream(fileBytes);
			// The scan runs before any field is set or data imported, and a failure lands in the
			// catch block below.
			OslcUtils.fileVirusScanner(fName, btIn);
			
				 getMbo().setValue("filename", fName);
			     fileType = getMbo().getString("filetype");
			     ispreview = getMbo().getBoolean("ispreview");
			     isFileExtract = getMbo().getBoolean("isfileextract");
			     // FLAT files require a delimiter and a text qualifier; other file types skip both
			     // checks.
			     if( fileType.equalsIgnoreCase( "FLAT" ) )
			     {
			        if( getMbo().isNull( "delimiter" ) )
			            throw new MXApplicationException(  "iface", "enterdelimiter");
			        if( getMbo().isNull( "textqualifier" ) )
			            throw new MXApplicationException(  "iface", "entertextqualifier");
			     }
			
			//Retrieve delimiter and text qualifier
			
			delimiter = getMbo().getString("delimiter");
			textQualifier = getMbo().getString("textqualifier");
			
			// importData gets the stream with the file type, settings, preview flag, this dialog's
			// record, extract flag and file name; its loader is kept for showPreview.
			MaxExtIfaceInRemote ifaceIn = (MaxExtIfaceInRemote) parent.getMbo();
			fileLoaderImpl = ifaceIn.importData(btIn, fileType, delimiter, ispreview, getMbo(),isFileExtract,fName,textQualifier);
			
			btIn.close();
			//if there are no warnings send successful message.
			if(!getMbo().getThisMboSet().hasWarnings())
			{
				if(ispreview)
				{
						 String params[] = {fName};
					 // With bidi enabled, the file name parameter is replaced by the buildAndPush
					 // result for the user's language.
					 if(BidiUtils.isBidiEnabled())
					            	 params[0] = BidiUtils.buildAndPush(getMbo().getName(), "filename", fName, getMbo().getUserInfo().getLangCode());
					 MXException 	caughtException	= new MXApplicationException("iface", "preview_successful", params);
				  
					message = message +(clientSession.getMessage(caughtException));
					if( integrationLogger.isInfoEnabled() )
						integrationLogger.info( message );

					getMbo().setValue("warningmsg", message);
					
				  
				}
				else
				{
					 String params[] = {fName};
				     if(BidiUtils.isBidiEnabled())
				            	 params[0] = BidiUtils.buildAndPush(getMbo().getName(), "filename", fName, getMbo().getUserInfo().getLangCode());
					 
					 MXException 	caughtException	= new MXApplicationException("iface", "successfully_processed_to_q", params);
					 
                     if( integrationLogger.isInfoEnabled() )
                         integrationLogger.info(caughtException.getMessage());

					 clientSession.addWarning(caughtException);
				}
				
				
			}
			else
			{  
				// With warnings, preview turns them into status text in warningmsg; otherwise they
				// are copied into the session's warnings.
				if(ispreview)
				{
					message = WebClientRuntime.createStatusText(getMbo().getThisMboSet().getWarnings(), clientSession);
					   
					if( integrationLogger.isInfoEnabled() )
						integrationLogger.info( message );
					
					   getMbo().setValue("warningmsg", message);
					
				}
				else
				{
					  clientSession.addMXWarnings(((MboSet)getMbo().getThisMboSet()).getWarnings());	
				}
			
			}
			
			

		}catch(Exception e){
			try{
			 // In preview, existing warnings are kept in front of the error text, so both appear
			 // together.
			 if(ispreview && getMbo().getThisMboSet().hasWarnings())
				   message = WebClientRuntime.createStatusText(getMbo().getThisMboSet().getWarnings(), clientSession);
			 
			 MXException 	caughtException	= null;
			 
			// A null or blank file name gives the generic "import_process_error"; any other name
			// gives "fileimport_process_error" with the name as parameter.
			if(fName==null || fName.trim().equals(""))
			{						
				caughtException	= new MXApplicationException("iface", "import_process_error", e);
				message = message + "\n" + clientSession.getMessage(caughtException);
			}
			else if(fName != null && !fName.trim().equalsIgnoreCase(""))
			{
				String params[] = {fName};
            	if(BidiUtils.isBidiEnabled())
            	 params[0] = BidiUtils.buildAndPush(getMbo().getName(), "filename", fName, getMbo().getUserInfo().getLangCode());
				caughtException	= new MXApplicationException("iface", "fileimport_process_error", params, e);
				message = message + "\n" + clientSession.getMessage(caughtException);
			}
						    
			// Preview shows the error in warningmsg without throwing; otherwise the error is
			// thrown to the caller.
			if(ispreview)
			   getMbo().setValue("warningmsg", message);
			else
			   throw caughtException;
			
			
			}catch(Exception ee){
		    	// MXExceptions, including the one thrown just above, propagate; any other
		    	// exception is only printed and the method returns normally.
		    	if(ee instanceof MXException)
		    		throw (MXException) ee;
		    	
		    	e.printStackTrace();
			}
			
		} finally{

			try
			{
				// Closing a ByteArrayInputStream has no effect, so the second close after the one
				// in the try block does no harm.
				if(btIn!=null)
				btIn.close();
				}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
		
	}
	
	//Used for the preview dialog
	public void showPreview() throws MXException {
		// Outside preview, only the warning flush at the end runs.
		if(ispreview)
		{
		   String pageid = app.getCurrentPageId();
		   WebClientRuntime.sendEvent(new WebClientEvent("previewresults", pageid, null, clientSession));
		   try
		    { 
           	if(ispreview){
           		// A download opens only when extraction is on, a loader exists and it reports a
           		// non-blank output file, e.g. type "XML", system "EXT1" and file "out.xml" give
           		// ".../intdownload/errorextract/EXT1/xmlfiles/out.xml".
           		if(isFileExtract && fileLoaderImpl != null){
           			String fileName = fileLoaderImpl.getExtractOutputFile();
           			if(fileName!=null && fileName.trim().length()>0){
           			String type = getMbo().getString("filetype").toLowerCase();
           			String extSysName = parent.getMbo().getString("extsysname");
           			String url = WebClientRuntime.getMaximoRequestContextURL(app.getWebClientSession().getRequest())
                    		+ "/intdownload/" + "errorextract" + "/" + extSysName + "/" + type + "files/" + fileLoaderImpl.getExtractOutputFile();
           			clientSession.getCurrentApp().openURL(url,true);
           			}
           		}
           		
           	}
		    }catch(Exception ee){
		    	// MXExceptions propagate; other failures are logged and the preview dialog is
		    	// still closed.
		    	if(ee instanceof MXException)
		    		throw (MXException) ee;
		    	
		    	MicUtil.INTEGRATIONLOGGER.error(ee.getMessage(),ee);
		    	
		    }
		    WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", pageid, null, clientSession));

		}
		// Session warnings are handled on every call, preview or not.
		clientSession.handleMXWarnings(false);
	}

	
	
	 /**
	  * Builds a flat list of column info for every detail of the named structure, in detail-list
	  * order and then each detail's key-set order; columns with the same name in different details
	  * are all kept.
	  */
	 private List<IfaceColumnInfo> getColumnsForIfaceTable(String mosName)
	            throws MXException
	    {
	        MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
	        List<MosDetailInfo> mosDetList = mosInfo.getMosDetailList();
	        List<IfaceColumnInfo> ifaceColsList = new ArrayList<IfaceColumnInfo>();
	        for(int i = 0; i < mosDetList.size(); i++)
	        {
	            MosDetailInfo mosDet = mosDetList.get(i);
	            Map<String, IfaceColumnInfo> cols = mosDet.getColumns();
	            Set<String> set = cols.keySet();
	            for(String colName : set)
	                ifaceColsList.add(cols.get(colName));

	        }

	        return ifaceColsList;
	    }
}
