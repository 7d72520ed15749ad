/*
 * When the exclude-by-default flag changes on an object structure detail, this creates
 * non-persistent exclude columns for the detail's object. It does so only when no other
 * non-deleted detail in the same set uses that object and the transaction isn't flagged
 * INTEGRATION.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * This field is part of MAXINTOBJECTDETAIL and controls the creation of the
 * exclude column definitions for the detail's object
 */
public class FldExcludeByDefault extends MboValueAdapter {
	public FldExcludeByDefault(MboValue mbv) {
		super(mbv);
	}

	@Override
	public void action() throws MXException, RemoteException {
		MaxIntObjectDetail thismbo = (MaxIntObjectDetail) getMboValue().getMbo();
		if (thismbo.isNull("objectname")) { // don't continue if the objectname
											// is blank
			return;
		}

		MboSetRemote strDetailSet = thismbo.getThisMboSet();
		strDetailSet.moveNext();
		int count = strDetailSet.count();
		boolean objectRepeated = false;
		// Every detail in the set is scanned, including ones not yet saved.
		for (int i = 0; i < count; i++) {
			MboRemote strDetailMbo = strDetailSet.getMbo(i);
			// Rows marked for deletion and this record itself are skipped, and object names are
			// compared case-insensitively.
			if (!strDetailMbo.toBeDeleted() && (!strDetailMbo.equals((MboRemote) thismbo))
					&& strDetailMbo.getString("objectname").equalsIgnoreCase(thismbo.getString("objectname"))) {
				objectRepeated = true; // only create maxintobcoldef records if it
										// is the first structure
			}
		}

		if (!objectRepeated) { // don't continue if the structure is NOT the first
								// structure
			if (!strDetailSet.getMXTransaction().getBoolean("INTEGRATION")) {
				thismbo.createNPExcludeColumns(thismbo.getString("objectname"));
			}
		}
	}
}
