/*
 * Each row of this set becomes a MaxIntMsgTrk, so a row's displayMsg returns its stored ORIGMSG,
 * or null when nothing was stored.
 */
package psdi.iface.app.intmsgtrk;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tracked messages (MAXINTMSGTRK).
 */
public class MaxIntMsgTrkSet extends MboSet
{
	public MaxIntMsgTrkSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIntMsgTrk(ms);
	}
}
