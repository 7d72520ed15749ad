/*
 * On a structure not yet saved, this flag governs the relation field of its new detail rows.
 * Setting it true makes relation editable on each new row. Setting it false clears relation and
 * makes it read-only on new rows whose parentobjid is 0. The work runs in validate, and saved
 * structures are left untouched.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldSelfReferencing extends MboValueAdapter
{
	public FldSelfReferencing(MboValue mbv) 
	{
		super(mbv);
	}
	
	@Override
	public void validate() throws MXException, RemoteException
	{
		MboValue value = this.getMboValue();
		if(value.getBoolean() && value.getMbo().toBeAdded())
		{
			MboSetRemote msr = value.getMbo().getMboSet("MAXINTOBJDETAIL");
			int i = 0;
			for (MboRemote detailMbo = msr.getMbo(i);detailMbo != null;detailMbo = msr.getMbo(i)) {
				if(detailMbo.toBeAdded()) {
					detailMbo.setFieldFlag("relation", MboConstants.READONLY, false);
				}
				i++;
			}
		} 
		else if(!value.getBoolean() && value.getMbo().toBeAdded()) {
			MboSetRemote msr = value.getMbo().getMboSet("MAXINTOBJDETAIL");
			int i = 0;
			for (MboRemote detailMbo = msr.getMbo(i);detailMbo != null;detailMbo = msr.getMbo(i)) {
				// Rows with a parentobjid of 0 are the ones without a parent, so they lose their
				// relation.
				if(detailMbo.toBeAdded() && (detailMbo.getInt("parentobjid") == 0)) {
					detailMbo.setValueNull("relation");
					detailMbo.setFieldFlag("relation", MboConstants.READONLY, true);
				}
				i++;
			}
		}
	}
}
