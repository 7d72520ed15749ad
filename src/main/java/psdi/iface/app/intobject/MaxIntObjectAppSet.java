/*
 * Holds the MaxIntObjectApp rows and names the two signature options those rows register. Its
 * preferredSpot counter is shared by every row in one set instance: MaxIntObjectApp.save() reads
 * it, asks for a tool position 10 beyond it, and stores the returned position back.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of relationships between Integration Objects and the applications
 * that use their data
 * 
 * 
 */
public class MaxIntObjectAppSet extends MboSet {

    /**
     * The preferred spot for the placement of the application tool.
     */
    int preferredSpot = 10;

    /**
     * Signature option name for application import
     */
    public static final String APPLICATION_IMPORT = "IFIMPORT";

    /**
     * Signature option name for application export
     */
    public static final String APPLICATION_EXPORT = "IFEXPORT";

    /**
     * Constructor used by the underlying framework to instantiate this MBO SET
     * 
     * @param ms
     *            The Mbo Server Interface that this MBO Set is associated with
     * 
     * @exception RemoteException
     */
    public MaxIntObjectAppSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    /**
     * The overloaded factory method that creates a new instance of the
     * MaxIntObjectApp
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
        // Rows created here are MaxIntObjectApp instances, and those rows in turn cast
        // getThisMboSet() back to this class in save().
        return new MaxIntObjectApp(ms);
    }

    /**
     * Accessor for the preferred spot.
     * 
     * @return The preferred spot used for the placement of the application
     *         tool.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    int getPreferredSpot() throws MXException, RemoteException {
        // The counter starts at 10 for each new set instance and is only held in memory, so a
        // freshly built set starts again from 10.
        return this.preferredSpot;
    }

    /**
     * Mutator for the preferred spot.
     * 
     * @param spot
     *            The preferred spot to use for the placement of the application
     *            tool
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    void setPreferredSpot(int spot) throws MXException, RemoteException {
        // The new spot overwrites the old one without any comparison, so a smaller spot returned
        // by the generator moves later placements back.
        this.preferredSpot = spot;
    }

}
