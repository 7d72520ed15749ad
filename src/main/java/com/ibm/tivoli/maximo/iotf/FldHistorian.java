/*
 * Validates changes to the historian field: moving from NONE to CLOUDANT fails with
 * iotf/devicemappingexists when any IOTFDEVICEMAPPING row already exists for the record's org. Any
 * other change passes without a check.
 */
package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldHistorian extends MboValueAdapter {
	public FldHistorian(MboValue mbv) throws MXException {
		super(mbv);
	}

	@Override
	public void validate() throws MXException, RemoteException {
		String previousValue = mboValue.getPreviousValue().asString();
		String currentValue = mboValue.getCurrentValue().asString();
		
		// The comparisons are case-sensitive, so only these exact values trigger the lookup.
		if (currentValue.equals("CLOUDANT") && previousValue.equals("NONE"))
		{
			MboRemote ioftcfg = mboValue.getMbo();
			
			// check whether any device mappings are already defined for this org
			SqlFormat sqf = new SqlFormat("org = :1");
			sqf.setObject(1, "iotfdevicemapping", "org", ioftcfg.getString("org"));
			
			MboSetRemote iotfdevicemappingSet = null;
			
			try
			{
				iotfdevicemappingSet = ioftcfg.getMboSet("$deviceMapping", "IOTFDEVICEMAPPING", sqf.format());
				if (!iotfdevicemappingSet.isEmpty())
				{
					throw new MXApplicationException("iotf", "devicemappingexists");
				}
			}
			finally
			{
				// The lookup set is cleared in finally, which also runs when the
				// devicemappingexists error is thrown.
				if (iotfdevicemappingSet != null)
					iotfdevicemappingSet.clear();
			}
		}
	}
}
