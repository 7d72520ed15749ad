package psdi.iface.app.intmsgtrk;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tracking of a message (a row of MAXINTMSGTRK, written by psdi.iface.mic.MsgTracker): its
 * external system, service, mode, current status with one MAXINTMSGTRKDTL row per status reached,
 * and, where its service or channel stores messages, the message itself (ORIGMSG).
 */
public class MaxIntMsgTrk extends Mbo implements MaxIntMsgTrkRemote
{
	public MaxIntMsgTrk(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The stored message to show; null when the message was not stored.
	 */
	public String displayMsg() throws MXException
	{
		return isNull("origmsg") ? null : getString("origmsg");
	}
}
