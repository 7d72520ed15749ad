package psdi.iface.app.common;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The set of the import/export options record (object MAXIFACELOAD, kept in memory).
 */
public class MaxIfaceLoadSet extends NonPersistentMboSet implements MaxIfaceLoadSetRemote
{
	private int maxCount;

	public MaxIfaceLoadSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIfaceLoad(ms);
	}

	/**
	 * Says what the record is for (the option, application and main object name the caller's
	 * context; the REST flag too); a record added later takes maxCount as its maxcount.
	 */
	@Override
	public void setImportExport(String optionName, String appName, String objectName, boolean fromRest, int maxCount) throws MXException, RemoteException
	{
		this.maxCount = maxCount;
	}

	/**
	 * The default count of records of a new record (0: no limit).
	 */
	int getMaxCount()
	{
		return maxCount;
	}
}
