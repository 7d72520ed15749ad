/*
 * Checks that a field names a usable integration object. The constructor limits the MAXINTOBJECT
 * relationship and the lookup list to objects that are not query-only and whose usewith value maps
 * to INTEGRATION. validate() then fetches the chosen object and rejects it if it is missing,
 * query-only, or used with anything else, before running the parent domain check. A null value
 * skips these checks and only runs the parent validation.
 */
package psdi.iface.app.invoke;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *  Domain used for FLDINTEGRATIONOBJECT Indicate a valid,
 *  non query-only Integration Object used with INTEGRATION.
 */
public class FldIntegrationObject extends MAXTableDomain {

    public FldIntegrationObject(MboValue mbv) {
        super(mbv);
        // This relationship filters only on queryonly=0, so a query-only object returns no row and
        // fails with nomos rather than mosqueryonly.
        setRelationship("MAXINTOBJECT", "queryonly=0");
        setListCriteria(
                "queryonly=0 and usewith in (select value from synonymdomain where domainid='INTUSEWITH' and maxvalue = 'INTEGRATION')");
    }

    public void validate() throws MXException, RemoteException {
        if (getMboValue().isNull()) {
            super.validate();
            return;
        }

        MboRemote mbo = getMboValue().getMbo();
        String attrname = getMboValue().getAttributeName();

        MboRemote intObject = null;
        // The attribute name picks the relationship: intobjectname reads MAXINTOBJECT, and any
        // other attribute reads MAXINTOBJECTRESP, which must exist on the owning Mbo.
        if (attrname.equalsIgnoreCase("intobjectname")) {
            intObject = mbo.getMboSet("MAXINTOBJECT")
                    .moveFirst();
        } else {
            intObject = mbo.getMboSet("MAXINTOBJECTRESP")
                    .moveFirst();
        }
        if (intObject == null) {
            // The message parameter is the value the user entered, not a value taken from the
            // database.
            String[] params = { getMboValue().getString() };
            throw new MXApplicationException("iface", "nomos", params);
        }
        // verify query only is not set
        if (intObject.getBoolean("queryonly")) {
            throw new MXApplicationException("iface", "mosqueryonly");
        }
        // verify usewith value for MOS
        String useWith = getTranslator().toInternalString("INTUSEWITH",
                intObject.getString("usewith"));
        // The stored usewith value is an external synonym, so it is translated to its internal
        // value first; any synonym of INTEGRATION therefore passes.
        if (!useWith.equalsIgnoreCase("INTEGRATION")) {
            String[] params = { intObject.getString("usewith") };
            throw new MXApplicationException("iface", "mosusewith", params);
        }

        super.validate();
    }

}
