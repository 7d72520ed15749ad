/*
 * A set whose rows are all created as MaxIntObjAlias, so each loaded or added row gets the alias
 * behavior.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxIntObjAliasSet extends MboSet
{
	public MaxIntObjAliasSet(MboServerInterface ms)throws RemoteException
	{
		super(ms);
	}
	
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException 
	{ 
		return new MaxIntObjAlias(ms); 
	}
}
