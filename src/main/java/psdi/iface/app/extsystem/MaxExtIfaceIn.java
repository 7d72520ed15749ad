package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.iface.load.FlatFileLoaderImpl;
import psdi.iface.load.JSONFileLoaderImpl;
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An enterprise service of an external system (a row of MAXEXTIFACEIN: extsysname, ifacename).
 */
public class MaxExtIfaceIn extends Mbo implements MaxExtIfaceInRemote
{
	public MaxExtIfaceIn(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Imports a file uploaded by this record's user into the enterprise service with the flat or
	 * JSON file loader; the user is the context's importuserinfo (warnings of a preview go to it),
	 * a JSON file's documents have the mime type application/json.
	 * @param npMbo the record of the import options that a preview counts on (totaldoc, validdoc, invaliddoc)
	 * @return the loader, which knows the error extract file of a preview
	 */
	@Override
	public FileLoaderImpl importData(InputStream in, String fileType, String delimiter, boolean preview, MboRemote npMbo, boolean isFileExtract,
		String fileName, String textQualifier) throws MXException, RemoteException
	{
		boolean newContext = IntegrationContext.getCurrentContext() == null;
		IntegrationContext context = newContext ? IntegrationContext.createCurrentContext() : IntegrationContext.getCurrentContext();
		context.setProperty("importuserinfo", getUserInfo());
		try
		{
			if ("FLAT".equalsIgnoreCase(fileType))
			{
				FlatFileLoaderImpl loader = new FlatFileLoaderImpl(preview, true, delimiter, textQualifier, isFileExtract, fileName, null);
				loader.processFlatData(in, getString("extsysname"), getString("ifacename"), null, npMbo);
				return loader;
			}
			if ("JSON".equalsIgnoreCase(fileType))
			{
				context.setProperty("mimetype", "application/json");
				JSONFileLoaderImpl loader = new JSONFileLoaderImpl(preview, true, isFileExtract, fileName, null);
				loader.processJSONData(in, getString("extsysname"), getString("ifacename"), null, npMbo);
				return loader;
			}
			throw new MXApplicationException("iface", "invalidfiletype", new String[] { fileType });
		}
		finally
		{
			if (newContext)
				IntegrationContext.destroyCurrentContext();
		}
	}
}
