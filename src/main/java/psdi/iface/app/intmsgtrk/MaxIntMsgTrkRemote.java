package psdi.iface.app.intmsgtrk;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The tracking of a message (a row of MAXINTMSGTRK).
 */
public interface MaxIntMsgTrkRemote extends MboRemote
{
	/**
	 * The stored message to show, or null.
	 */
	String displayMsg() throws MXException, RemoteException;
}
