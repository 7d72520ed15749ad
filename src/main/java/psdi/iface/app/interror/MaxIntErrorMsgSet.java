/*
 * Each row of this set becomes a MaxIntErrorMsg, whose process method runs the failed message
 * again from its stored ERRORDATA.
 */
package psdi.iface.app.interror;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The errors of failed messages (MAXINTERRORMSG).
 */
public class MaxIntErrorMsgSet extends MboSet
{
	public MaxIntErrorMsgSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIntErrorMsg(ms);
	}
}
