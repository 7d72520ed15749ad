/*
 * Runs the Kafka error cleanup once for each tenant listed in tenantreg, using a system database
 * connection for the query. For each tenant id it switches the server's tenant context, looks up
 * that tenant's system user from the SECURITY service, and passes that user to KafkaErrorsCleanUp.
 * It then restores the context in a finally block before moving to the next row. Any failure,
 * including a failing cleanup for one tenant, ends the loop and surfaces as a single
 * MXSystemException.
 */
package psdi.iface.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import psdi.security.ConnectionKey;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class KafkaTenantErrorsCleanUp {
	
	DBManager dbm = null;
	UserInfo landlordUserInfo = null;
	
	public void cleanErrors() throws MXException{
		
		ConnectionKey conKey = null;
		Connection con = null;
		Statement s = null;
		try {
			UserInfo landlordInfo = MXServer.getMXServer().getSystemUserInfo();
			dbm = MXServer.getMXServer().getDBManager();
			conKey = dbm.getSystemConnectionKey();
			con = dbm.getConnection(conKey);
			s = con.createStatement();
			String sql = "select tenantid from tenantreg  where status in (select value from synonymdomain where domainid='TENANTSTATUS' and maxvalue='ACTIVE') ";			
			ResultSet rs = s.executeQuery(sql);
			
			while(rs.next()) {
				int tenantID = rs.getInt(1);
				UserInfo tenantInfo;
				try {
										
					// The tenant context must be set before the SECURITY lookup, so that
					// getSystemUserInfo returns this tenant's system user rather than the
					// landlord's. If the lookup fails, the tenant is skipped; the continue still
					// runs the finally block, so the context is reset.
					MXServer.setTenantContext(landlordInfo, tenantID);
					try {
						tenantInfo = ((SecurityService) MXServer.getMXServer().lookup("SECURITY")).getSystemUserInfo();
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					KafkaErrorsCleanUp kafkaErrorsCleanup = new KafkaErrorsCleanUp();
					kafkaErrorsCleanup.clearMessageReprocessing(tenantInfo);
					
				} finally {
					// switch back to the landlord tenant
					MXServer.setTenantContext(landlordInfo, 2);
				}
								
			}
		} catch(Exception e) {
			
			// Because this catch wraps the whole loop, an exception from one tenant's cleanup
			// stops the remaining tenants from being processed.
			throw new MXSystemException("mt", "loadTenantRegFail", e);
			
		} finally {
			try {
				if(s != null)
					s.close();
			} catch(Exception e) {
			}
			// Closing the Statement also closes its ResultSet, as JDBC specifies. The connection
			// is then released by its key.
			dbm.freeConnection(conKey);
		}
		
	}
}
