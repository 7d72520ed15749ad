/*
 * Creates MaxIntObjectCols rows, and sets the read-only flag on the whole set when INTOBJECT is a read-only
 * application, mirroring the per-row check in MaxIntObjectCols.init().
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The set of all MAXINTOBJCOLS rows
 * 
 * 
 */
public class MaxIntObjectColsSet extends MboSet implements
        MaxIntObjectColsSetRemote {

    /**
     * Constructor used by the underlying framework to instantiate this MBO SET
     * 
     * @param ms
     *            The Mbo Server Interface that this MBO Set is associated with
     * 
     * @exception RemoteException
     */
    public MaxIntObjectColsSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    /**
     * The overloaded factory method that creates a new instance of the
     * MaxIntObjectCols
     * 
     * @param ms
     *            The MBO set to contain this new MBO
     * 
     * @return The new Mbo
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        // Every row of this set is a MaxIntObjectCols, so the relation-based isExclude and
        // isNonPersistent checks apply to all of its rows.
        return new MaxIntObjectCols(ms);
    }

    /**
     * Perform additional initialisation when instantiating a new instance of
     * this set. In this case, render the set read only if the INTOBJECT
     * application is read only
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public void init() throws MXException, RemoteException {
        // The check runs each time init() is called, and this code only ever sets the flag to
        // true; it never clears it.
        if (MXServer.getMXServer().isReadOnlyApp("INTOBJECT")) {
            this.setFlag(MboConstants.READONLY, true);
        }
    }

}
