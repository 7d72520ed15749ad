/*
 * Declares the remote operations of the integration object detail set, together with the
 * relationship names used for its subnodes. MaxIntObjectCols compares its own set's relation name
 * against several of these names to decide whether a column is an exclude, non-persistent,
 * restricted-setting or plain column.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.util.MXException;

/**
 * Remote interface for the MAXINTOBJDETAIL Mbo set
 * 
 * 
 */
public interface MaxIntObjectDetailSetRemote extends MboSetRemote {

    // Relationship names used for the integration object subnodes.
    String MAXINTOBJCOLS = "MAXINTOBJCOLS";
    /**
     * EXCLUDE and NONPERSISTENT also drive MaxIntObjectCols.add(), which writes the matching
     * intobjfldtype on new rows.
     */
    String EXCLUDE = "EXCLUDE";
    String NONPERSISTENT = "NONPERSISTENT";
    String USERCOLUMN = "USERCOLUMN";

    String RESSETTINGNP = "RESSETTINGNP";

    String EXCLUDENP = "EXCLUDENP";

    String NONPERSISTENTNP = "NONPERSISTENTNP";

    String RESSETTING = "RESSETTING";

    String MAXINTOBJALIAS = "MAXINTOBJALIAS";

    /**
     * Remote function for setting up the originating integration object name
     * 
     * @param origMosName
     *            Integration object name
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    void setOriginatingMosName(String origMosName) throws MXException,
            RemoteException;

    /**
     * Remote function for setting up the originating Mbo
     * 
     * @param origMbo
     *            MBO Instance
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    void setOriginatingMbo(MboRemote origMbo) throws MXException,
            RemoteException;

    /**
     * Exposes the cardinality-filtering overload remotely; a null cardinality returns children
     * whatever their relationcardinality.
     */
    public MboValueData[][] getChildren(String object, String key,
            String[] attrs, int maxRows, String cardinality)
            throws MXException, RemoteException;

}
