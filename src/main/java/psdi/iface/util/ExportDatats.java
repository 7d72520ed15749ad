package psdi.iface.util;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * Used to store the MBOs timestamps of exports
 * that will be used in subsequent delta exports.
 */
public class ExportDatats extends Mbo {

    /**
     * Constructs a EXPORTDATATS object within the specified MBOSet.
     * @param ms The MBOSet that this Mbo belongs to.
     * @exception RemoteException remote exception
     */
    public ExportDatats(MboSet ms) throws RemoteException {
        super(ms);
    }	

}
