/*
 * Each row of this set is built as a MaxIntErrorExtract, and the set adds nothing else to MboSet.
 */
package psdi.iface.app.interror;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The file imports whose failing documents are extracted (MAXINTERROREXTRACT).
 */
public class MaxIntErrorExtractSet extends MboSet
{
	public MaxIntErrorExtractSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The MboSet framework calls this for every row it loads or adds, so this choice decides the
	 * class of each row.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIntErrorExtract(ms);
	}
}
