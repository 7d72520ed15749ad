/*
 * Platform stand-in: the set class of object ASSETMETER.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class AssetMeterSet extends MboSet implements AssetMeterSetRemote
{
	public AssetMeterSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AssetMeter(ms);
	}
}
