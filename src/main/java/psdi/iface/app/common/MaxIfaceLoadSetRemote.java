package psdi.iface.app.common;

import java.rmi.RemoteException;

import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the set of the import/export options record (MaxIfaceLoadSet).
 */
public interface MaxIfaceLoadSetRemote extends NonPersistentMboSetRemote
{
	/**
	 * Says what the record is for: the signature option (IFIMPORT or IFEXPORT), the application
	 * and its main object, whether the REST interface asks, and the default count of records.
	 */
	void setImportExport(String optionName, String appName, String objectName, boolean fromRest, int maxCount) throws MXException, RemoteException;
}
