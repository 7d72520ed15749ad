package psdi.iface.app.interror;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The error of a failed message (a row of MAXINTERRORMSG).
 */
public interface MaxIntErrorMsgRemote extends MboRemote
{
	/**
	 * Processes the message again.
	 */
	void process() throws MXException, RemoteException;
}
