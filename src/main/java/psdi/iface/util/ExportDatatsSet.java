/*
 * Mbo set whose rows are built as ExportDatats through getMboInstance, which the set calls for
 * each row it creates.
 */
package psdi.iface.util;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ExportDatatsSet extends MboSet {
	public ExportDatatsSet(MboServerInterface ms) throws RemoteException{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ExportDatats(ms);
	}
}
