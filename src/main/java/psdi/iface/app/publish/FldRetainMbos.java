/*
 * Rejects clearing this yes/no field on a record named MAXIFACEOUT while that record still has at
 * least one related MAXIFACEOUTPROCMBO row; setting it to true, or any other record name, passes
 * unchecked.
 */
package psdi.iface.app.publish;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldRetainMbos extends MAXTableDomain  {

	public FldRetainMbos(MboValue mbv) throws RemoteException {
		super(mbv);
	}
	
    public void validate() throws MXException, RemoteException
    {
        if(!getMboValue().getBoolean())
        {
            try
            {
                Mbo maxIfaceOutMbo = getMboValue().getMbo();
                if (maxIfaceOutMbo.getName().equalsIgnoreCase("MAXIFACEOUT"))
                {
                    MboSetRemote maxIfaceProcSetRemote = maxIfaceOutMbo.getMboSet("MAXIFACEOUTPROCMBO");
                    // Reset discards rows already fetched into the related set, so count()
                    // reflects the stored related rows.
                    maxIfaceProcSetRemote.reset();                    
                    if(maxIfaceProcSetRemote.count() >= 1)
                        throw new MXApplicationException("iface", "nomborulesallowed");
                }    
            }
            catch(RemoteException e)
            {
                // A RemoteException is only logged, so validation does not fail because of it.
                getMboValue().getMbo().getMboLogger().error(e);
            }
        }
    }

}
