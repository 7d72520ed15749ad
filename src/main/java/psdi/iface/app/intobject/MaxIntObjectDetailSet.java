/*
 * Holds the detail nodes of one integration object as a tree linked by objectid and parentobjid,
 * and answers navigation requests on it. getChildren and getTop walk the rows already in the set.
 * getParent and getSiblings replace the set's where clause and requery, so after those calls the
 * set holds only their results. Two pieces of shared state drive these calls: the integration
 * object name used by the queries and the row that getTop skips. They are set through
 * setOriginatingMosName and setOriginatingMbo, which must be called before the lookups that use
 * them. canAdd guards additions by the application's read-only status and the owner's configurable
 * flag.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.HierarchicalMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboValueData;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * "A set of the integration object nodes"
 * 
 * 
 */
public class MaxIntObjectDetailSet extends HierarchicalMboSet implements
        MaxIntObjectDetailSetRemote {

    /*
     * This is used to pass the name of the integration object when getParent
     * and getSibling were called.
     */
    private String originatingMosName = null;

    /*
     * This MBO is skipped when looking up the TOP node.
     */
    private MboRemote originatingMbo = null;

    /**
     * The class constructor which can throw MXException and RemoteExceptions
     * 
     * @param ms
     *            The MBO server interface
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MaxIntObjectDetailSet(MboServerInterface ms) throws MXException,
            RemoteException {
        super(ms);

    }

    /**
     * Performs additional initialisation steps when creating/instantiating a
     * new set.
     * 
     * <br />
     * In this case, adds a specified order clause (in this case, by
     * processorder) to the set of MBOs.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public void init() throws MXException, RemoteException {
        // Rows come back ordered by processorder ascending, so the index-based walks in
        // getChildren and getTop follow that order.
        this.setOrderBy("processorder asc");
    }

    /*
     * Checks whether a MBO may be added to the set
     * 
     * @exception MXException
     */
    public void canAdd() throws MXException {
        try {
            // A read-only INTOBJECT application blocks adds unless the set's app is RSCONFIG. When
            // getApp() is null, the add is not blocked at this step.
            if (MXServer.getMXServer().isReadOnlyApp("INTOBJECT")) {
                // "RSCONFIG" may still add
                if (this.getApp() != null
                        && !(this.getApp().equals("RSCONFIG"))) {
                    // The access/method message receives the operation ADD and this set's name as
                    // its parameters.
                    String[] params = { "ADD", this.getName() };
                    throw new MXApplicationException("access", "method", params);
                }
            }
            // Only sets owned by a MAXINTOBJECT are checked for configurability; sets with no
            // owner or another owner skip this check.
            if (this.getOwner() != null) {
                if (this.getOwner().getName().equals("MAXINTOBJECT")) {
                    /*
                     * If the IntegrationObject is not configurable then only
                     * integration level 1 is allowed to make the changes.
                     */
                    if (!((MaxIntObject) this.getOwner())
                            .getBoolean("configurable")) {
                        // Only a transaction INTLEVEL of exactly "1" may add to a non-configurable
                        // object; a null INTLEVEL is refused.
                        if (this.getMXTransaction().getString("INTLEVEL") == null
                                || !this.getMXTransaction()
                                        .getString("INTLEVEL").equals("1")) {
                            throw new MXApplicationException("iface",
                                    "cannotmodifynonconfigos");
                        }
                    }
                }
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * The overloaded factory method that creates a new instance of the
     * MaxIntObjectDetail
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
        return new MaxIntObjectDetail(ms);
    }

    /**
     * Returns immediate children for the specified node as rows of
     * MboValueData[] for the requested attributes
     * 
     * @param object
     *            The source Mbo Set type
     * @param key
     *            The key for the node
     * @param attrs
     *            The names of the requested attributes
     * @param maxRows
     *            the max. number of child rows to return
     * 
     * @return The result of retrieving the children of the integration object
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MboValueData[][] getChildren(String object, String key,
            String[] attrs, int maxRows) throws MXException, RemoteException {
        // Passes a null cardinality, which turns off cardinality filtering.
        return this.getChildren(object, key, attrs, maxRows, null);
    }

    /**
     * Method used for getting the Mbo data of the children of a particular MBO
     * given the objectId.
     * 
     * @param object
     *            The name of the Mbo set type to return
     * @param key
     * @param attrs
     *            The names of the requested attributes
     * @param maxRows
     *            The maximum number of child rows to return
     * @param cardinality
     *            The cardinality of the relation
     * 
     * @return Mbo Values Data
     *
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public MboValueData[][] getChildren(String object, String key,
            String[] attrs, int maxRows, String cardinality)
            throws MXException, RemoteException {

        // The key is matched against maxintobjdetailid to find the node's objectid, and children
        // are then the rows whose parentobjid equals it. If no row matches, objId stays 0 and only
        // rows with parentobjid 0 are returned.
        int objId = 0;

        // Both passes read rows already fetched into this set and issue no new where clause.
        for (int i = 0; i < this.count(); i++) {
            MboRemote ObjDetMbo = this.getMbo(i);

            if ((ObjDetMbo != null)
                    && (key.equalsIgnoreCase(ObjDetMbo
                            .getString("maxintobjdetailid")))) {

                objId = ObjDetMbo.getInt("objectid");
                // No need to check further.
                break;
            }
        }

        // Start to gather all the children of the node.
        List<MboValueData[]> lst = new ArrayList<MboValueData[]>();

        for (int i = 0; i < this.count(); i++) {
            MboRemote ObjDetMbo = this.getMbo(i);
            if (ObjDetMbo != null) {
                // A null cardinality accepts every child; otherwise relationcardinality must equal
                // it exactly, with case counting.
                boolean cardinalityMatches = (cardinality == null) ? true
                        : ObjDetMbo.getString("relationcardinality").equals(
                                cardinality);
                // Rows with a null parentobjid are top nodes and are never returned as children.
                // For example, when the key names a node with objectid 5 and cardinality is null,
                // every row with parentobjid 5 is returned; maxRows is not applied.
                if (!ObjDetMbo.isNull("parentobjid")
                        && (objId == ObjDetMbo.getInt("parentobjid"))
                        && cardinalityMatches) {
                    lst.add(ObjDetMbo.getMboValueData(attrs));
                }
            }
        }
        // The list is copied into a fixed array, so a node with no children yields an empty array,
        // not null.
        MboValueData[][] rows = new MboValueData[lst.size()][];
        int j = 0;
        for (MboValueData[] row : lst) {
            rows[j++] = row;
        }
        return rows;
    }

    /**
     * Gets the immediate parent of the current node (identified by key). The
     * result is returned as MboValueData[] for the requested attributes
     * 
     * @param object
     *            The source Mbo Set type
     * @param key
     *            The key for the node
     * @param attrs
     *            The names of the requested attributes
     * 
     * @return The result of retrieving the parent of the integration object
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MboValueData[] getParent(String object, String key, String[] attrs)
            throws MXException, RemoteException {
        // The set is reset and its QBE cleared before the new where clause replaces any earlier
        // one, so earlier filters do not narrow the parent lookup.
        this.reset();
        this.resetQbe();

        // The subquery finds the key node's parentobjid, and the outer query selects the node
        // whose objectid equals it within the originating integration object. For a top node the
        // subquery yields null, which matches no objectid, so the method returns null.
        String whereQuery = " intobjectname =:1 and objectid in "
                + "(select parentobjid from maxintobjdetail where maxintobjdetailid=:2)";
        SqlFormat sqf = new SqlFormat(this.getUserInfo(), whereQuery);
        sqf.setObject(1, "MAXINTOBJDETAIL", "INTOBJECTNAME",
                this.originatingMosName);
        sqf.setObject(2, "MAXINTOBJDETAIL", "MAXINTOBJDETAILID", key);
        String sql = sqf.format();
        this.setWhere(sql);
        this.reset();

        // Only the first fetched row is returned, as data for the requested attributes.
        if (!this.isEmpty()) {
            MboRemote mbo = this.getMbo(0);

            return mbo.getMboValueData(attrs);
        }

        return null;
    }

    /**
     * Returns all MBOs of type object that are siblings of the current node
     * (identified by key). The result is returned as rows of MboValueData[] for
     * the requested attributes
     * 
     * @param object
     *            The source Mbo Set type
     * @param key
     *            The key for the node
     * @param attrs
     *            The names of the begin queried attributes
     * 
     * @return The result of retrieving the siblings of the integration object
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MboValueData[][] getSiblings(String object, String key,
            String[] attrs, int maxRows) throws MXException, RemoteException {
        // Siblings share the key node's parentobjid and exclude the key node itself, with :2 bound
        // once and used in both places. A top node has a null parentobjid, and SQL "in" never
        // matches null, so a top node has no siblings and null is returned.
        String whereQuery = " intobjectname =:1 and maxintobjdetailid !=:2 "
                + "and parentobjid in (select parentobjid from maxintobjdetail where maxintobjdetailid=:2)";

        SqlFormat sqf = new SqlFormat(this.getUserInfo(), whereQuery);
        sqf.setObject(1, "MAXINTOBJDETAIL", "INTOBJECTNAME",
                this.originatingMosName);
        sqf.setObject(2, "MAXINTOBJDETAIL", "MAXINTOBJDETAILID", key);
        String sql = sqf.format();
        this.setWhere(sql);
        // Unlike getParent, this method does not call resetQbe() before refetching with the new
        // where clause.
        this.reset();

        if (!this.isEmpty()) {
            return this.getMboValueData(0, maxRows + 1, attrs);
        }

        return null;
    }

    /**
     * Gets the topmost node (which has no parent), skipping the originating
     * MBO. The result is returned as rows of MboValueData[] for the requested
     * attributes
     * 
     * @param attrs
     *            The names of the begin queried attributes
     * @param maxRows
     *            maxRows
     * 
     * @return The result of retrieving the top node of the integration object
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MboValueData[][] getTop(String[] attrs, int maxRows)
            throws MXException, RemoteException {
        // Scans the loaded rows in processorder and returns the first one with a null parentobjid
        // that is not originatingMbo. The skip compares by reference, so a different object
        // holding the same row data is not skipped. maxRows is not used, and at most one row is
        // returned.
        for (int i = 0; i < this.count(); i++) {
            MboRemote ObjDetMbo = this.getMbo(i);
            if (ObjDetMbo != null) {
                if (ObjDetMbo.isNull("parentobjid")) {
                    if (ObjDetMbo != this.originatingMbo) {
                        MboValueData[][] rows = new MboValueData[1][];
                        rows[0] = ObjDetMbo.getMboValueData(attrs);
                        return rows;
                    }
                }
            }
        }
        // Returns null when no top node is loaded, or when the only top node is the originating
        // row.
        return null;
    }

    /**
     * Returns all nodes of type object that are ancestors of the current node
     * (identified by key). The result is returned as rows of MboValueData[] for
     * the requested attributes
     * 
     * @param object
     *            The source Mbo Set type
     * @param key
     *            The key for the node
     * @param attrs
     *            The names of the begin queried attributes
     * @param maxRows
     *            maxRows
     * 
     * @return The result of getting the path to the top object of the
     *         integration objects node
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public MboValueData[][] getPathToTop(String object, String key,
            String[] attrs, int maxRows) throws MXException, RemoteException {
        // Not supported; always returns null.
        return null;
    }

    /**
     * Remote function for setting up the originating integration object name
     * 
     * @param origMosName
     *            The name of the originating integration object
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void setOriginatingMosName(String origMosName) throws MXException,
            RemoteException {
        // getParent and getSiblings bind this value as intobjectname in their queries; it stays in
        // effect until it is set again.
        this.originatingMosName = origMosName;
    }

    /**
     * Remote function for setting up the originating Mbo
     * 
     * @param origMbo
     *            The Originating MBO
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void setOriginatingMbo(MboRemote origMbo) throws MXException,
            RemoteException {
        // Held by reference and compared with != in getTop, so the skip only works when the same
        // MboRemote instance is passed.
        this.originatingMbo = origMbo;
    }
}
