/*
 * Platform stand-in: a row of CRONTASKINSTANCE.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class CrontaskInstance extends Mbo implements CrontaskInstanceRemote
{
	public CrontaskInstance(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
