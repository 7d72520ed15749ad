package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface for INTOBJDETAIL mbo class
 * 
 * 
 */
public interface MaxIntObjectDetailRemote extends MboRemote {

    // Non Persistent
    /*
     * Creates the include columns for the given object.
     */
    void createNPIncludeColumns(String objectName) throws MXException,
            RemoteException;

    /*
     * Creates the exclude columns for the given object and returns them as a
     * map.
     */
    Map createNPExcludeColumns(String objectName) throws MXException,
            RemoteException;

    /*
     * Creates the alias entries.
     */
    void createNPAlias() throws MXException, RemoteException;

    /*
     * Fills up the top node for the given object.
     */
    void npTOpFillUp(String objectName) throws MXException, RemoteException;

    /*
     * Handles showing the relations of this node.
     */
    void handleShowRelation() throws MXException, RemoteException;

    /*
     * Fills in the relations of this node.
     */
    void fillRelations() throws MXException, RemoteException;

    // Sets the parent object id and object name of this node.
    void setParent(int parentObjId, String objectName) throws MXException,
            RemoteException;

}
