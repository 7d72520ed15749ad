package psdi.iface.app.omp;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A product installation (a row of OMP): its product name and host name.
 */
public class Omp extends Mbo implements OmpRemote
{
	public Omp(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
