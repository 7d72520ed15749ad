/*
 * Inbound processor for structure data that sets one processing rule per table. MAXCONDDETAIL rows
 * get REPLACE_ALL, and every other table gets PROCESS, without calling the base rule check.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.iface.mic.MicSetIn;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class MaxStructProcess extends MicSetIn
{

    HashMap allTable;

    public MaxStructProcess()
        throws MXException, RemoteException
    {
        allTable = new HashMap();
    }

    public int checkBusinessRules(MboSetRemote mboSet, String tableName)
        throws MXException, RemoteException
    {
        if (tableName.equals("MAXCONDDETAIL"))
        {
            return REPLACE_ALL;
        } else
        {
            return PROCESS;
        }
    }
}
