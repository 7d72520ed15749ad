/*
 * Platform stand-in: the remote view of an asset meter (object ASSETMETER): a meter of an asset
 * that takes readings.
 */
package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface AssetMeterRemote extends MboRemote
{
	MboRemote getPreviousMeterReading(Date date) throws MXException, RemoteException;

	Meter getTheMeter() throws MXException, RemoteException;

	void addReading() throws MXException, RemoteException;
}
