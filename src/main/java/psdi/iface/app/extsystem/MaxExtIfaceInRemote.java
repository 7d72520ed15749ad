package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of an enterprise service of an external system (MaxExtIfaceIn).
 */
public interface MaxExtIfaceInRemote extends MboRemote
{
	/**
	 * Imports a file (FLAT or JSON) into the enterprise service: each document goes to the
	 * system's inbound queue, or in preview is validated and nothing kept (counts on npMbo).
	 */
	FileLoaderImpl importData(InputStream in, String fileType, String delimiter, boolean preview, MboRemote npMbo, boolean isFileExtract, String fileName,
		String textQualifier) throws MXException, RemoteException;
}
