/*
 * Non-persistent row with no behaviour of its own; ParentObjNameSet creates these to list column
 * names for selection.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboRemote;
import psdi.util.MXException;

public class ParentObjName extends NonPersistentMbo
    implements NonPersistentMboRemote
{
    public ParentObjName(MboSet ms)
        throws MXException, RemoteException
    {
        super(ms);
    }
}
