/*
 * The remote actions of an invoke channel (a row of MAXIFACEINVOKE).
 */
package psdi.iface.app.invoke;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MaxIfaceInvokeRemote extends MboRemote
{
	/**
	 * Puts sample request and reply messages of the channel's structures into reqxmldata and respxmldata.
	 */
	void createRequestXML() throws MXException, RemoteException;

	/**
	 * A user-defined copy of the channel.
	 */
	MboRemote duplicate() throws MXException, RemoteException;
}
