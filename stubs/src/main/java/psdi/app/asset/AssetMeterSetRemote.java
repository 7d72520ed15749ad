/*
 * Platform stand-in: the remote view of a set of asset meters (object ASSETMETER).
 */
package psdi.app.asset;

import psdi.mbo.MboSetRemote;

public interface AssetMeterSetRemote extends MboSetRemote
{
}
