/*
 * Set of application authorization records for object structures, creating a MaxObjectAppAuth per
 * row. Every commit reloads the object application authorization cache, so saved changes reach
 * that cache.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.iface.mos.ObjectAppAuthCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MaxObjectAppAuthSet extends MboSet
{
    public MaxObjectAppAuthSet(MboServerInterface ms)
        throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms)
        throws MXException, RemoteException
    {
        return new MaxObjectAppAuth(ms);
    }

    public void commit()
        throws MXException, RemoteException
    {
        super.commit();
        MXServer.getMXServer().reloadMaximoCache(ObjectAppAuthCache.getInstance().getName(), true);
    }
}
