/*
 * Checks an object name against MAXOBJECT and returns the lookup list sorted by objectname.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldAuthObjectName extends MAXTableDomain
{
	public FldAuthObjectName(MboValue mbv)
	{
		super(mbv);
		setRelationship("MAXOBJECT","objectname=:objectname");
		setErrorMessage("common","InvalidObjectName");
	}
	
	@Override
	   public MboSetRemote getList() throws MXException, RemoteException
	{
	      MboSetRemote msr = super.getList();
	      // Only the sort order is changed; the list criteria from super.getList stay as they are.
	      msr.setOrderBy("objectname asc");
		  return msr;
	}
}
