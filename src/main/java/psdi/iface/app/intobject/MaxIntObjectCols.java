/*
 * Represents one column entry of an integration object node, whose behaviour depends on the
 * relation name of the set it was fetched through (EXCLUDE, NONPERSISTENT, RESSETTING or
 * MAXINTOBJCOLS). init() flags the key fields, add() copies keys and change stamps from the owning
 * node, save() refuses exclude columns on non-configurable integration objects, and modify() marks
 * the owner modified and stamps the change. Several checks walk a two-level chain, from the owning
 * node up to that node's own owner.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The MAXINTOBJCOL table
 * 
 * 
 */
public class MaxIntObjectCols extends Mbo implements MaxIntObjectColsRemote {

    /**
     * Constructor used by the underlying framework to instantiate this MBO
     * 
     * @param ms
     *            The MBO set in which to contain this MBO
     * 
     * @exception RemoteException
     */
    public MaxIntObjectCols(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Performs additional processing at MBO run-time initialization
     * 
     * @exception MXException
     *                A general Maximo exception
     */
    @Override
    public void init() throws MXException {
        super.init();
        try {
            MboRemote owner = this.getOwner();
            // make the key fields read only
            if (!this.toBeAdded()) {
                if (owner != null) {
                    if (owner.getOwner() != null) {
                        String[] readOnlySysDef = { "intobjectname",
                                "objectname" };
                        this.setFieldFlag(readOnlySysDef,
                                MboConstants.READONLY, true);

                        // If not User Defined make the Name column Read-Only
                        if (!owner.getOwner().getBoolean("userdefined")) {
                            // name also gets the read-only flag when the grandparent's userdefined is false,
                            // so only columns under a user-defined grandparent leave name
                            // unflagged.
                            String[] readOnlyUserDef = { "name" };
                            this.setFieldFlag(readOnlyUserDef,
                                    MboConstants.READONLY, true);
                        }
                    }
                }
            } else {
                // New rows always get the read-only flag on both key fields, whatever their owner.
                String[] readOnlySysDef = { "intobjectname", "objectname" };
                this.setFieldFlag(readOnlySysDef, MboConstants.READONLY,
                        true);
            }
            // When INTOBJECT is a read-only app, the whole row gets the read-only flag on top of any field
            // flags above.
            if (MXServer.getMXServer().isReadOnlyApp("INTOBJECT")) {
                this.setFlag(MboConstants.READONLY, true);
            }

        } catch (Exception e) {
            // The cause is logged before it is replaced, since the thrown message carries no
            // detail of it.
            MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
            throw new MXApplicationException("iface",
                    "cannot_initialise_structure");
        }
    }

    /**
     * Performs additional processing when a new MBO is added to this MBO's MBO
     * set. Sets the newly added MBO's `intobjectname' field to the name of the
     * integration object to which it is being added and sets the change data and
     * change by fields accordingly.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public void add() throws MXException, RemoteException {
        MboRemote owner = this.getOwner();
        // Defaults are applied only under an owner that is not MAXINTOBJECT, because both
        // intobjectname and objectname are copied from that owner. Rows with no owner, or with a
        // MAXINTOBJECT owner, are returned from unchanged.
        if ((owner == null) || (owner.getName().equals("MAXINTOBJECT"))) {
            return;
        }
        this.setValue("intobjectname", owner.getString("intobjectname"),
                11L);
        this.setValue("objectname", owner.getString("objectname"),
                11L);

        // Set default values for this column
        this.setValue("changedate", MXServer.getMXServer().getDate(),
                11L);
        this.setValue("changeby", this.getUserName(),
                11L);
        // The type follows from the set's relation: an EXCLUDE set gives EXCLUDE, a NONPERSISTENT
        // set gives NONPERSISTENT, and any other relation leaves intobjfldtype untouched.
        if (isExclude()) {
            this.setValue("intobjfldtype", "EXCLUDE",
                    11L);
        } else if (isNonPersistent()) {
            this.setValue("intobjfldtype", "NONPERSISTENT",
                    11L);
        }
    }

    /**
     * Performs additional processing when this MBO is saved. Checks that an
     * exclude column has not been added to a non-configurable object and throws
     * an exception if it has.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void save() throws MXException, RemoteException {
        // Only rows in an EXCLUDE set are checked; all other rows save directly.
        if (this.isExclude()) {
            // Only allow addition of an EXCLUDE column if the object is being
            // added to a configurable object
            if (this.getOwner() != null) {
                if (this.getOwner().getOwner() != null) {
                    // The check applies only when the owner's owner is a MAXINTOBJECT. With a
                    // shorter chain or any other grandparent, the save proceeds.
                    if (this.getOwner().getOwner().getName()
                            .equals("MAXINTOBJECT")) {
                        if (!((MaxIntObject) this.getOwner().getOwner())
                                .getBoolean("configurable")) {
                            // A non-configurable object still accepts the column when the
                            // transaction's INTLEVEL is exactly "1". A null or any other INTLEVEL
                            // throws cannotmodifynonconfigos. MaxIntObjectDetailSet.canAdd()
                            // applies the same rule.
                            if (this.getMXTransaction().getString("INTLEVEL") == null
                                    || !this.getMXTransaction()
                                            .getString("INTLEVEL").equals("1")) {
                                throw new MXApplicationException("iface",
                                    "cannotmodifynonconfigos");
                            }
                        }
                    }
                }
            }
        }
        super.save();
    }

    /**
     * Marks the parent object as modified when the attributes of this object
     * are modified.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void modify() throws MXException, RemoteException {
        // Unlike MaxIntObjectApp, the owner is marked modified here without any isBotcInstalled
        // check.
        if (this.getOwner() != null) {
            ((Mbo) this.getOwner()).modify();
        }
        // The stamps are written only when not already modified, so a value the caller set in this
        // edit is kept, and later modify calls leave the first stamp alone.
        if (!this.getMboValue("changedate").isModified()) {
            this.setValue("changedate", MXServer.getMXServer().getDate(),
                    11L);
        }
        if (!this.getMboValue("changeby").isModified()) {
            this.setValue("changeby", this.getUserName(),
                    11L);
        }
    }

    /**
     * Overloaded method to ensure that this MBO cannot be undeleted while its
     * owner is marked for deletion
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void undelete() throws MXException, RemoteException {
        MboRemote owner = this.getOwner();
        // A row with no owner can always be undeleted. With an owner, undelete proceeds only while
        // the owner is not marked for deletion.
        if (owner != null) {
            if (owner.toBeDeleted()) {
                throw new MXApplicationException("iface", "cannotundelete");
            }
        }
        super.undelete();
    }

    /**
     * Don't copy intobjectname, changeby or changedate when doing a copy
     * 
     * @param mvi
     *            The Mbo Value Information relating to the field to be copied
     * 
     * @return True if the field should not be copied else returns false
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws MXException,
            RemoteException {
        // Names are compared case-insensitively, so any capitalisation of these three fields is
        // skipped during a copy.
        if (mvi.getName().equalsIgnoreCase("INTOBJECTNAME")) {
            return true;
        } else if (mvi.getName().equalsIgnoreCase("CHANGEBY")) {
            return true;
        } else if (mvi.getName().equalsIgnoreCase("CHANGEDATE")) {
            return true;
        }
        return false;
    }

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
    @Override
    public boolean isExclude() throws MXException, RemoteException {
        // The type is known only from the relation name of the containing set, so the same row
        // fetched through another relation reports false.
        String relationName = this.getThisMboSet().getRelationName();
        if (relationName.equals(MaxIntObjectDetailSet.EXCLUDE)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this Mbo is NONE.
     * 
     * @return True if this Integration Object is NONE, false otherwise
     * 
     * @throws RemoteException
     * @throws MXException
     */
    public boolean isNone() throws MXException, RemoteException {
        String relationName = this.getThisMboSet().getRelationName();

        // True only when the set was opened through the MAXINTOBJCOLS relation.
        if (relationName.equals(MaxIntObjectDetailSet.MAXINTOBJCOLS)) {
            return true;
        }

        return false;
    }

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
    @Override
    public boolean isNonPersistent() throws MXException, RemoteException {
        String relationName = this.getThisMboSet().getRelationName();
        if (relationName.equals(MaxIntObjectDetailSet.NONPERSISTENT)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this Integration Object Column Set is a RESSETTING set.
     * 
     * @return True if this Integration Object Column Set is a RESSETTING Set,
     *         otherwise false
     * 
     * @throws RemoteException
     * @throws MXException
     */
    public boolean isRestrictSetting() throws MXException, RemoteException {
        String relationName = this.getThisMboSet().getRelationName();

        // Matches RESSETTING only; a set opened through RESSETTINGNP returns false.
        if (relationName.equals(MaxIntObjectDetailSet.RESSETTING)) {
            return true;
        }

        return false;
    }
}
