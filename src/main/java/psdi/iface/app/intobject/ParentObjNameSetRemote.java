/*
 * Remote view of ParentObjNameSet, letting callers fill the column list from a parent set and copy
 * the selected columns back.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

public interface ParentObjNameSetRemote extends NonPersistentMboSetRemote {

	public void fillData(MboSetRemote parent)
			throws MXException, RemoteException;

	public void fillParent(MboSetRemote parent)
			throws MXException, RemoteException;
}
