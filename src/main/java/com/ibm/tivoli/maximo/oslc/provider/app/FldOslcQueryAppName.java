/*
 * Domain for an application-name field, drawn from MAXAPPS rows whose apptype is neither OS nor WC
 * and sorted by app. Under a MAXINTOBJECT owner, validate checks a non-null value against that
 * same filter and clears clausename. In that case getList also leaves out the owner's authorizing
 * app. For other owners validate performs no check and getList falls back to the relationship set
 * in the constructor.
 */
package com.ibm.tivoli.maximo.oslc.provider.app;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Filter for the application name field of a record owned by MAXINTOBJECT.
 *
 */
public class FldOslcQueryAppName extends MAXTableDomain {

	public FldOslcQueryAppName(MboValue mbv) throws MXException {
		super(mbv);
		 setRelationship("MAXAPPS", "apptype not in ('OS', 'WC')");
		 setListOrderBy("app asc");
		 // The chosen app value is copied into this field's app attribute.
		 setLookupKeyMapInOrder( new String[] { "app" }, new String[] { "app" } );
	}


	public void validate() throws MXException, RemoteException 
	{
		MboValue value = getMboValue();
		MboRemote thisMbo = value.getMbo();

		MboRemote owner = thisMbo.getOwner();

		if (owner !=null && owner.getName().equals("MAXINTOBJECT")) 
		{
			// A null value skips the lookup, but clausename is still cleared below.
			if (!value.isNull()) 
			{
				MboServerInterface service = getMboValue().getMbo().getMboServer();
				MboSetRemote appSet = service.getMboSet("MAXAPPS", thisMbo.getUserInfo());
				try {
					SqlFormat sqf1 = new SqlFormat(thisMbo.getUserInfo(),"app = :1 and apptype not in ('OS', 'WC')");
					// The value is bound as a parameter typed like MAXAPPS.APP rather than
					// concatenated into the SQL.
					sqf1.setObject(1, "MAXAPPS", "APP", value.getString());
					appSet.setWhere(sqf1.format());
					
					// No row at index 0 means the app does not exist or is an OS or WC app, and
					// appnotfound is raised with the value.
					MboRemote appMbo = appSet.getMbo(0);
					if (appMbo == null) {
						Object[] params = { value.getString() };
						throw new MXApplicationException("appsetup", "appnotfound",
		        		params);

					}
				} finally {
					appSet.close();
				}
			}
			thisMbo.setValueNull("clausename", 11L);
		}
		
	}
	
	public psdi.mbo.MboSetRemote getList()
      throws MXException,RemoteException
	{
		MboValue value = getMboValue();
		MboRemote thisMbo = value.getMbo();

		MboRemote owner = thisMbo.getOwner();

		if (owner !=null && owner.getName().equals("MAXINTOBJECT")) 
		{

			MboServerInterface service = getMboValue().getMbo().getMboServer();
			MboSetRemote set = service.getMboSet("MAXAPPS", getMboValue().getMbo().getUserInfo());
			set.setOrderBy("app asc");
			
			// With no authapp on the owner, every app except OS and WC types is listed.
			if (owner.isNull("authapp")){
				set.setWhere("apptype not in ('OS', 'WC')");
				
			}else{
				// The subquery removes the owner's authorizing app. For example, an object
				// structure whose authapp is WOTRACK lists every eligible app except WOTRACK.
				SqlFormat sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(), "app != (select authapp from maxintobject where intobjectname = :1) and apptype not in ('OS', 'WC')");
				sqf.setObject(1, "MAXINTOBJECT", "INTOBJECTNAME", getMboValue().getMbo().getOwner().getString("intobjectname"));
				set.setWhere(sqf.format());
			}
			
			return set;
			
		} else 
		{
			return super.getList();
		}
	}
   
  
}
