package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The interface for MaxIntObjectCols
 * 
 * 
 * 
 */
public interface MaxIntObjectColsRemote extends MboRemote {

    /**
     * Returns true if this Integration Object Column Set is an EXCLUDE set
     * 
     * @return True if this Integration Object Column Set is an EXCLUDE Set,
     *         false otherwise
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    boolean isExclude() throws MXException, RemoteException;

    /**
     * Returns true if this Integration Object Column Set is a NONPERSISTENT set
     * 
     * @return True if this Integration Object Column Set is a NONPERSISTENT
     *         Set, otherwise returns false
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    boolean isNonPersistent() throws MXException, RemoteException;

}
