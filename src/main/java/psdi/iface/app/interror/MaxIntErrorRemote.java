package psdi.iface.app.interror;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A failed message of a queue (a row of MAXINTERROR).
 */
public interface MaxIntErrorRemote extends MboRemote
{
	/**
	 * Checks that the message is still held; throws iface/holdstatus when it is not.
	 */
	void canContinue() throws MXException, RemoteException;
}
