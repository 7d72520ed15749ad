/*
 * Queries the MAXINTOBJECT set and fails if any integration object has a usewith value that the
 * INTUSEWITH synonym domain maps to the internal value MIGRATIONMGR.
 */
package psdi.iface.app.intobject.unittest;

import java.rmi.RemoteException;

import org.junit.Assert;
import org.junit.Test;

import psdi.iface.app.intobject.MaxIntObjectSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.unittest.ActionsUtil;
import psdi.util.MXException;

public class CheckUseWithMigrationManagerTest {

    @Test
    public void checkUseWith() throws RemoteException, MXException {
        MaxIntObjectSetRemote maxIntSet = (MaxIntObjectSetRemote) MXServer.getMXServer().getMboSet("MAXINTOBJECT", ActionsUtil.getUserInfo());
        // The subselect gathers every external value whose internal maxvalue is MIGRATIONMGR, so
        // records using any synonym of it are caught.
        String whereClause = "usewith in (select value from synonymdomain where domainid='INTUSEWITH' and maxvalue = 'MIGRATIONMGR')";
        SqlFormat sqf = new SqlFormat(ActionsUtil.getUserInfo(), whereClause);
        maxIntSet.setWhere(sqf.format());
        if (!maxIntSet.isEmpty()) {
            Assert.fail("Usewith MIGRATIONMGR was found");
        }

    }

}
