/*
 * Lists the columns of an object structure level as non-persistent rows and writes the user's
 * picks into a parent set. fillData climbs from the parent set to the detail record, then reads
 * the columns cached for that structure and hierarchy path. fillParent adds one parent row for
 * each selected column.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ParentObjNameSet extends NonPersistentMboSet
    implements ParentObjNameSetRemote
{

    public ParentObjNameSet(MboServerInterface ms)
        throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms)
        throws MXException, RemoteException
    {
        return new ParentObjName(ms);
    }

    public void fillData(MboSetRemote parent)
        throws MXException, RemoteException
    {
        MboRemote owner = null;
        // A null parent is rejected with the table_cannotadd message, before any owner lookup.
        if (parent == null)
            throw new MXApplicationException("jspmessages", "table_cannotadd");
        if (parent.getName().equals("MAXTRANSFORMPROC"))
            owner = parent.getOwner().getOwner().getOwner();
        else
            owner = parent.getOwner().getOwner();
        String intObjectName = owner.getString("intobjectname");
        String objectName = owner.getString("objectname");
        // Columns come from the object structure cache, not the database, so they match the cached
        // definition for that hierarchy path.
        Map cols = ObjectStructureCache.getInstance().getMosInfo(intObjectName).getMosDetailInfo(owner.getString("hierarchypath")).getColumns();
        for (Iterator columns = cols.keySet().iterator(); columns.hasNext();)
        {
            IfaceColumnInfo info = (IfaceColumnInfo)cols.get(columns.next());
            MboRemote columnMbo = addAtEnd();
            columnMbo.setValue("columnname", info.getName());
            columnMbo.setValue("tbname", objectName);
            // Each row records the column name, the detail's object name and whether the column is
            // a key.
            columnMbo.setValue("iskeycol", info.isKey());
        }

    }

    public void fillParent(MboSetRemote parent)
        throws MXException, RemoteException
    {
        Vector selectedMbos = getSelection();
        MboRemote parentMbo = null;
        for (Enumeration e = selectedMbos.elements(); e.hasMoreElements();)
        {
            MboRemote tc = (MboRemote)e.nextElement();
            // A null entry ends the loop, so selections after it are not added.
            if (tc == null)
                break;
            parentMbo = parent.add();
            // Transform rows take the column name in transfieldname; other parent sets take it in
            // fieldname.
            if (parent.getName().equals("MAXTRANSFORMPROC"))
                parentMbo.setValue("transfieldname", tc.getString("columnname"));
            else
                parentMbo.setValue("fieldname", tc.getString("columnname"));
        }

    }

    public MboRemote setup()
        throws MXException, RemoteException
    {
        // Returns null, creating no initial row.
        return null;
    }
}
