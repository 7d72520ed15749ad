/*
 * Models one link between an integration object and an application that imports or exports its
 * data. add() fills in a new row from its MAXINTOBJECT owner: the object name, the import or
 * export direction taken from the relation the set was opened through, and a primary object and
 * application found from the owner's top detail node. For new rows, save() then registers a
 * signature option and sometimes an application tool. To place the tool, it reads and advances a
 * counter held on the owning MaxIntObjectAppSet, so rows saved from one set share that counter.
 * modify() pushes the change up to the owner.
 */
package psdi.iface.app.intobject;

import com.ibm.tivoli.maximo.interaction.generate.OptionGenerator;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The relationship between an integration object and the functional application
 * that uses its data
 * 
 * 
 */
public class MaxIntObjectApp extends Mbo {

    /**
     * Constructor used by the underlying framework to instantiate this MBO
     * 
     * @param ms
     *            The MBO set that this MBO is associated with
     * 
     * @exception RemoteException
     */
    public MaxIntObjectApp(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Performs initialization at run-time. In this case, it renders the
     * integration object's name field set to `read only' so that its value
     * cannot be changed.
     * 
     * @exception MXException
     *                A general Maximo exception
     */
    @Override
    public void init() throws MXException {
        super.init();
        try {
            // The read-only flag is set on intobjectname alone; add() and propagateKeyValue still write that
            // field, passing 11L.
            String[] readOnlySysDef = { "intobjectname" };
            setFieldFlag(readOnlySysDef, MboConstants.READONLY, true);
        } catch (Exception e) {
            // Any failure, checked or runtime, is replaced by the cannot_initialise_structure
            // message, and the original exception is not attached.
            throw new MXApplicationException("iface",
                    "cannot_initialise_structure");
        }
    }

    /**
     * Performs additional processing when this MBO is added to its MBO set.
     * Sets the `intobjectname' field to be same as the parent object's
     * `intobjectname' field.
     * 
     * Also sets `usewith' to APPIMPORT or APPEXPORT according to the
     * relationship from which this object is being created.
     * 
     * Additionally, sets the maximum count to 100 and defaults the primary
     * object and application from the integration object's top node.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public void add() throws MXException, RemoteException {
        MboRemote owner = this.getOwner();
        // A row can only be created under a MAXINTOBJECT owner. A null owner or any other owner
        // type stops the add with wrongowner before any field is set.
        if (owner == null || !owner.getName().equals("MAXINTOBJECT")) {
            throw new MXApplicationException("iface", "wrongowner");
        }
        this.setValue("intobjectname", owner.getString("intobjectname"),
                11L);

        // mark usewith as APPIMPORT or APPEXPORT depending on the relationship
        String name = this.getThisMboSet().getRelationName();
        // The direction comes from the relation name alone. A set opened through
        // MAXINTOBJAPPIMPORT gets APPIMPORT, one opened through MAXINTOBJAPPEXPORT gets APPEXPORT,
        // and through any other relation usewith is left as it is.
        if (name.equals("MAXINTOBJAPPIMPORT")) {
            // Stored as the external value from the APPINTUSEWITH list; save() maps it back with
            // toInternalString before comparing it with APPIMPORT.
            this.setValue("usewith", this.getTranslator()
                    .toExternalDefaultValue("APPINTUSEWITH", "APPIMPORT", this),
                    11L);
        } else if (name.equals("MAXINTOBJAPPEXPORT")) {
            this.setValue("usewith", this.getTranslator()
                    .toExternalDefaultValue("APPINTUSEWITH", "APPEXPORT", this),
                    11L);
        }

        String primaryObjectName = null;
        MboSetRemote detailSet = owner.getMboSet("MAXINTOBJDETAIL");
        MboRemote detail = null;

        // The loop ends when getMbo returns null past the last row. The top node is the first
        // detail row with a null parentobjid, so if there are several such rows the first in set
        // order wins.
        for (int i = 0; (detail = detailSet.getMbo(i)) != null; i++) {
            if (detail.isNull("parentobjid")) {
                primaryObjectName = detail.getString("objectname");
                break;
            }
        }
        // set maxcount to 100...
        this.setValue("maxcount", 100, 11L);

        // Set default values for this app object
        this.setValue("userdefined", true, 11L);
        this.setValue("changedate", MXServer.getMXServer().getDate(),
                11L);
        this.setValue("changeby", this.getUserName(),
                11L);

        // no top node found, nothing more to default
        if (primaryObjectName == null) {
            // A row with no top node still keeps maxcount, userdefined and the change stamps set
            // above, but gets no primaryobject or app.
            return;
        }

        // set primary object name
        this.setValue("primaryobject", primaryObjectName,
                11L);

        // Find application name
        MboSetRemote appSet = this.getMboServer().getMboSet("MAXAPPS",
                this.getUserInfo());
        // The application is found by matching MAXAPPS.maintbname to the top node's object name,
        // with the value bound through SqlFormat as a MAINTBNAME value.
        SqlFormat sqf1 = new SqlFormat(this.getUserInfo(), "maintbname = :1");
        sqf1.setObject(1, "MAXAPPS", "MAINTBNAME", primaryObjectName);
        appSet.setWhere(sqf1.format());

        // Only the first matching application is considered; with no match, app stays empty.
        MboRemote appMbo = appSet.getMbo(0);
        String defaultApp = appMbo != null ? appMbo.getString("app") : null;
        appSet.close();
        if (appMbo != null) {

            // check for duplicates
            MboSetRemote thisSet = this.getThisMboSet();
            MboRemote checkMbo = null;

            // Checks the rows already in this set, skipping the new row itself by identity so it
            // never matches itself. If any other row already names the same app, add() returns and
            // app stays empty. For example, with rows for apps A and B present and a lookup that
            // yields B, the new row gets no app.
            for (int k = 0; (checkMbo = thisSet.getMbo(k)) != null; k++) {
                if (checkMbo == this) {
                    continue;
                } else if (checkMbo.getString("app").equals(defaultApp)) {
                    return;
                }
            }

            this.setValue("app", defaultApp,
                    11L);
        }
    }

    /**
     * Propagates a key value. If the KeyName is `intobjectname', set the Mbo's
     * `intobjectname' field to the specified KeyValue.
     * 
     * @param keyName
     *            The name of the key to propagate
     * @param keyValue
     *            The value of the key to propagate
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    public void propagateKeyValue(String keyName, String keyValue)
            throws MXException, RemoteException {
        // The key name is matched case-insensitively; any other key is ignored.
        if (keyName.equalsIgnoreCase("intobjectname")) {
            this.setValue("intobjectname", keyValue,
                    11L);
        }
    }

    /**
     * Performs additional processing prior to actually performing a save,
     * namely ensuring that the appropriate signature options are added to the
     * application.
     * 
     * @exception MXException
     *                A general Maximo exception
     * @exception RemoteException
     */
    @Override
    public void save() throws MXException, RemoteException {
        // Options and tools are only generated for rows being inserted; saving an existing row
        // goes straight to super.save().
        if (this.toBeAdded()) {
            String sigDesc = null;
            String imageSource = null;
            String sigName;
            String prerequisite = null;

            // Get the usewith
            String useWith = this
                    .getTranslator()
                    .toInternalString("APPINTUSEWITH", this.getString("usewith"), this);

            // Determine application import/export characteristics
            if (useWith.equals("APPIMPORT")) {
                // Import uses the IFIMPORT option with SAVE as its prerequisite. Every other
                // usewith value falls to export, with IFEXPORT and READ.
                sigName = MaxIntObjectAppSet.APPLICATION_IMPORT;
                sigDesc = this.getThisMboSet().getMessage("iface",
                        "ifimportdesc");
                imageSource = "nav_icon_import.gif";
                prerequisite = "SAVE";
            } else {
                sigName = MaxIntObjectAppSet.APPLICATION_EXPORT;
                sigDesc = this.getThisMboSet().getMessage("iface",
                        "ifexportdesc");
                imageSource = "nav_icon_export.gif";
                prerequisite = "READ";
            }

            // Add the signature options to the application
            OptionGenerator gen = new OptionGenerator();
            // The option is added to the row's app and is passed the set's MXTransaction, so it is
            // written as part of the same transaction as this save.
            gen.addSigOption(this.getString("app"), sigName, sigDesc, null,
                    null, prerequisite, this.getUserInfo(), this.getThisMboSet()
                            .getMXTransaction());

            // now work out if we should add an app tool
            MboSetRemote appSet = this.getMboServer().getMboSet("MAXAPPS",
                    this.getUserInfo());
            SqlFormat sqf1 = new SqlFormat(this.getUserInfo(), "app = :1");
            sqf1.setObject(1, "MAXAPPS", "APP", this.getString("app"));
            appSet.setWhere(sqf1.format());

            MboRemote appMbo = appSet.getMbo(0);
            String mainAppTable = appMbo != null ? appMbo.getString("maintbname") : null;
            appSet.close();
            // The app named on the row must exist in MAXAPPS; otherwise the save fails with
            // appnotfound. The signature option call above has already been made by then.
            if (appMbo == null) {
                throw new MXApplicationException("appsetup", "appnotfound");
            }

            // An app tool is added only when the application's main table is the row's primary
            // object.
            if (mainAppTable.equals(this.getString("primaryobject"))) {
                // actually need to add an app tool...
                int savedSpot = ((MaxIntObjectAppSet) this.getThisMboSet())
                        .getPreferredSpot();

                // The tool asks for a spot 10 beyond the set's last spot, and the spot that
                // addAppToolOption returns is stored back. With the initial 10, the first tool
                // asks for 20; if 20 comes back, the next new row in the same set asks for 30. The
                // cast needs this row's set to be a MaxIntObjectAppSet.
                int spot = gen.addAppToolOption(this.getString("app"), sigName,
                        imageSource, savedSpot + 10, this.getUserInfo(), this
                                .getThisMboSet().getMXTransaction());

                ((MaxIntObjectAppSet) this.getThisMboSet()).setPreferredSpot(spot);
            }
        }
        // Runs after the option work for new rows, and on its own for existing rows.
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
        // The owner is marked modified only when there is an owner and isBotcInstalled() returns
        // false. This override never calls super.modify().
        if ((this.getOwner() != null) && (!MXServer.isBotcInstalled())) {
            ((Mbo) this.getOwner()).modify();
        }
    }

}
