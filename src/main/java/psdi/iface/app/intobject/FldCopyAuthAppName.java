/*
 * Domain for the copyauthapp field. It checks the value against MAXAPPS by app and builds its own
 * lookup of apps, excluding the app named by a subquery on maxintobject.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldCopyAuthAppName extends MAXTableDomain {

    public FldCopyAuthAppName( MboValue mbv ) throws MXException
    {
        super(mbv);
        setRelationship("MAXAPPS", "1=1");
        setRelationship("MAXAPPS", "app=:copyauthapp");
        setErrorMessage("common", "InvalidAppName");
        setLookupKeyMapInOrder(new String[] {getMboValue().getName()}, new String[] {"app"});
    }
    
    @Override
    public MboSetRemote getList() throws MXException, RemoteException
    {
      MboValue value = getMboValue(); 
      MboRemote thisMbo = value.getMbo();
      MboServerInterface service = getMboValue().getMbo().getMboServer();
	  // The list is a fresh MAXAPPS set from the server, so its rows are limited only by the where
	  // clause set below.
	  MboSetRemote set = service.getMboSet("MAXAPPS", thisMbo.getUserInfo());
	  SqlFormat sqf = new SqlFormat("app != (select authapp from maxintobject where intobjectname = :1)");
	  sqf.setObject(1, "MAXINTOBJECT", "INTOBJECTNAME", thisMbo.getString("intobjectname"));
	  set.setWhere(sqf.format());
	  return set;
    }

}
