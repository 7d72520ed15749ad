/*
 * Suppresses outbound integration events for work orders that were changed through their parent,
 * deciding record by record from the changebyparent flag.
 */
package psdi.iface.app.wo;

import java.rmi.RemoteException;

import psdi.iface.mic.MaximoEventFilter;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.PublishInfo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class WOHierarchyEventFilter extends MaximoEventFilter{
	
	public  WOHierarchyEventFilter(PublishInfo pubInfo) throws MXException {
		super(pubInfo);
	}

	
	 
	protected boolean skipEventForHierarchy(MboRemote mbo) throws MXException, RemoteException {
		// Returning true skips the event. Records whose changebyparent is false fall through and
		// publish normally.
		if(mbo.getBoolean("changebyparent")) {
			System.out.println("Number" + "  "+mbo.getString("wonum"));
			  MicUtil.INTEGRATIONLOGGER.info("Skipping the event for mbo " + mbo.getName() + " as mbo has owner with the same name and the MOS is self referencing");
			  return true;
		}
		return false;
	}

}
