/*
 * Checks that a field names a publishable integration object. The relationship is keyed on the
 * owning record's intobjectname and excludes query-only objects. The list criteria offer only
 * objects whose usewith value maps to INTEGRATION. validate() runs the parent check, returns early
 * on null, then requires a matching row and an INTEGRATION usewith before running the parent check
 * a second time.
 */
package psdi.iface.app.publish;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Domain used for FLDINTEGRATIONOBJECT
 * Indicate a valid, non query-only Integration Object
 * used with INTEGRATION.
 */
public class FldIntegrationObject extends MAXTableDomain {

    public FldIntegrationObject(MboValue mbv) {
        super(mbv);
        // The :intobjectname bind takes the owning record's intobjectname, so the set holds only
        // the non-query-only object with that exact name.
        setRelationship("MAXINTOBJECT", "intobjectname=:intobjectname and queryonly=0");
        setListCriteria("queryonly=0 and usewith in (select value " +
                "from synonymdomain where domainid='INTUSEWITH' " +
                "and maxvalue = 'INTEGRATION')");
    }

    public void validate() throws MXException, RemoteException {
        // The parent check runs before the null test, so a null value is still subject to the
        // domain's own rules.
        super.validate();

        if (getMboValue().isNull()) {
            return;
        }

        MboRemote mbo = getMboValue().getMbo();

        MboRemote intObject = mbo.getMboSet("MAXINTOBJECT").moveFirst();
        // Because the relationship already excludes query-only rows, both an unknown name and a
        // query-only object end here with nomos.
        if (intObject == null) {
            String[] params = {getMboValue().getString()};
            throw new MXApplicationException("iface", "nomos", params);
        }
        // verify query only is not set
        if (intObject.getBoolean("queryonly")) {
            String[] params = {getMboValue().getString()};
            throw new MXApplicationException("iface", "mosqueryonly", params);            
        }
        // verify usewith value for MOS
        String useWith = getTranslator().toInternalString("INTUSEWITH", intObject.getString("usewith"));
        // The translated internal value is compared, but the message shows the raw external
        // usewith value.
        if (!useWith.equalsIgnoreCase("INTEGRATION")) {
            String[] params = {intObject.getString("usewith")};
            throw new MXApplicationException("iface", "mosusewith", params);
        }

        super.validate();
    }

}
