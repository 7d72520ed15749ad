package psdi.iface.app.interror;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A file import whose failing documents are extracted (a row of MAXINTERROREXTRACT).
 */
public interface MaxIntErrorExtractRemote extends MboRemote
{
	/**
	 * Writes the failed messages of the import into an extract file; gives its name.
	 */
	String extracterrors() throws MXException, RemoteException;
}
