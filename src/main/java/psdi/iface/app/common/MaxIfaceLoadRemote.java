package psdi.iface.app.common;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboRemote;
import psdi.util.MXException;

/**
 * Remote interface of the import/export options record (MaxIfaceLoad).
 */
public interface MaxIfaceLoadRemote extends NonPersistentMboRemote
{
	/**
	 * Imports a file (XML or FLAT) into the record's object structure.
	 */
	void importData(InputStream in) throws MXException, RemoteException;

	/**
	 * Exports records of a set as the record's object structure into a file of the record's
	 * file type; gives the file name.
	 */
	String exportData(MboSetRemote mboSet, String objectName) throws MXException, RemoteException;
}
