package psdi.iface.load;

import java.rmi.RemoteException;

import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.MaxExtIfaceIn;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Base of the file loaders (flat and JSON files): the import options, the external system and
 * enterprise service the file goes to, and the error extract file a preview wrote.
 */
public abstract class FileLoaderImpl
{
	protected String filetype = null;
	protected boolean fromClient = false;
	protected boolean ispreview = false;
	protected boolean isFileExtract = false;
	protected String fileName = null;
	protected ExtSystemInfo extInfo = null;
	protected MaxExtIfaceInInfo extInInfo = null;
	protected String extractOutputFile = null;

	/**
	 * @param preview validate each document and keep nothing
	 * @param fromClient the file was uploaded by a user (else read by a file consumer)
	 * @param isFileExtract write failing documents into an error extract
	 * @param fileName the name of the file imported
	 */
	public FileLoaderImpl(boolean preview, boolean fromClient, boolean isFileExtract, String fileName) throws MXException, RemoteException
	{
		this.ispreview = preview;
		this.fromClient = fromClient;
		this.isFileExtract = isFileExtract;
		this.fileName = fileName;
	}

	/**
	 * Takes the external system and its enterprise service; iface/nosystem when the system does not
	 * exist, iface/invalid_interface when the system has no such enterprise service.
	 */
	public void validate(String extSysName, String entServiceName) throws MXException
	{
		extInfo = ExtSystemCache.getInstance().getExtSystemInfo(extSysName);
		if (extInfo == null)
			throw new MXApplicationException("iface", "nosystem", new String[] { extSysName });
		extInInfo = MaxExtIfaceIn.getMaxExtIfaceIn().getMaxExtIfaceInInfo(extSysName, entServiceName);
		if (extInInfo == null)
			throw new MXApplicationException("iface", "invalid_interface", new String[] { entServiceName });
	}

	/**
	 * The name of the error extract file a preview wrote (in the folder
	 * errorextract/&lt;external system&gt;/&lt;file type&gt;files of the integration global folder), or null.
	 */
	public String getExtractOutputFile()
	{
		return extractOutputFile;
	}
}
