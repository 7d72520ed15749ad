/*
 * Each row of this set becomes an Omp, which adds nothing to Mbo, so each row is a plain record of
 * product and host name.
 */
package psdi.iface.app.omp;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The product installations (OMP).
 */
public class OmpSet extends MboSet
{
	public OmpSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Omp(ms);
	}
}
