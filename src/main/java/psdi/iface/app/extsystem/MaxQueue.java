/*
 * Maintains a queue definition record. It sets field defaults and decides which fields can be
 * edited, stamps who changed the record and when, and blocks deletion while an external system
 * still references the queue. It passes requests to view or delete queued messages to the MIC
 * service. init runs for every row and locks the key fields of rows that are already saved, while
 * add fills in defaults for new rows. In multi-tenant mode several methods compare the record's
 * tenant, found through getTenantId, with the current tenant context; validateMoveQueue switches
 * that context for its queries and restores it in a finally block.
 */
package psdi.iface.app.extsystem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.iface.mic.MicService;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxQueue extends Mbo implements MaxQueueRemote {

	public MaxQueue(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
	
	/**
	 * Runs for both new and saved rows. The provider-dependent flags below apply only to saved
	 * rows, because a new row is still being filled in by add.
	 */
	public void init() throws MXException {
		super.init();
		setFieldFlag("userdefined", MboConstants.READONLY, true);		
		try {
			// maxcount is reset to 1 on every load, so viewQueue reads at most one message unless
			// the user changes the value first.
			setValue("maxcount", 1, 11L);
		} catch (RemoteException re) {
			throw new MXApplicationException("system", "unknownobject");
		}
		
		if (!toBeAdded()) {
			// Key fields of an existing queue are read-only
			String scenario1[] = { "queuename", "issequential", "isinbound", "provider" };
			setFieldFlag(scenario1, MboConstants.READONLY, true);
			try {
				// A blank provider is treated the same as JMS, which makes the JMS connection
				// fields editable and the connection factory JNDI name required. Any other
				// provider reverses those flags and instead opens the retention time, and the
				// error queue too when the queue is not sequential.
				if (isNull("provider") || getString("provider").equals("JMS")) {
					setFieldFlag("PASSWORD", MboConstants.READONLY, false);
					setFieldFlag("SELECTOR", MboConstants.READONLY, false);
					setFieldFlag("QCONFACTJNDINAME", MboConstants.READONLY, false);
					setFieldFlag("QCONFACTJNDINAME", MboConstants.REQUIRED, true);
					setFieldFlag("ISCOMPRESS", MboConstants.READONLY, false);
					setFieldFlag("MAXTRYCOUNT", MboConstants.READONLY, false);
					setFieldFlag("USERID", MboConstants.READONLY, false);

					setFieldFlag("INCONFACTORY", MboConstants.READONLY, false);
					setFieldFlag("ISTEXT", MboConstants.READONLY, false);
					setFieldFlag("PROVIDERUSER", MboConstants.READONLY, false);
					setFieldFlag("PROVIDERPASSWORD", MboConstants.READONLY, false);
					setFieldFlag("ERRORQUEUE", MboConstants.READONLY, true);
					setFieldFlag("RETENTIONTIME", MboConstants.READONLY, true);
				} else {
					setFieldFlag("PASSWORD", MboConstants.READONLY, true);
					setFieldFlag("SELECTOR", MboConstants.READONLY, true);
					setFieldFlag("QCONFACTJNDINAME", MboConstants.READONLY, true);
					setFieldFlag("QCONFACTJNDINAME", MboConstants.REQUIRED, false);
					setFieldFlag("ISCOMPRESS", MboConstants.READONLY, true);
					setFieldFlag("MAXTRYCOUNT", MboConstants.READONLY, true);
					setFieldFlag("USERID", MboConstants.READONLY, true);

					setFieldFlag("INCONFACTORY", MboConstants.READONLY, true);
					setFieldFlag("ISTEXT", MboConstants.READONLY, true);
					setFieldFlag("PROVIDERUSER", MboConstants.READONLY, true);
					setFieldFlag("PROVIDERPASSWORD", MboConstants.READONLY, true);
					if (getBoolean("issequential")) {
						setFieldFlag("ERRORQUEUE", MboConstants.READONLY, true);
					} else {
						setFieldFlag("ERRORQUEUE", MboConstants.READONLY, false);
					}
					setFieldFlag("RETENTIONTIME", MboConstants.READONLY, false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// In multi-tenant mode the whole record becomes read-only unless the current tenant
			// context is 2 or the Botc flag is set.
			if (MXServer.isMTEnabled() && !MXServer.isBotcInstalled() && MXServer.getTenantContext() != 2) {
				this.setFlag(MboConstants.READONLY, true);
			}
		}
	}

	/**
	 * New queues default to user-defined, sequential and compressed, with a try count of 1. They
	 * are inbound unless Botc is installed, in which case they are outbound.
	 */
	public void add() throws MXException, RemoteException {
		setValue("userdefined", true, 11L);
		setValue("issequential", true, 11L);
		if(MXServer.isBotcInstalled()){
			setValue("isinbound", false, 11L);
		}
		else{
			setValue("isinbound", true, 11L);
		}
		setValue("iscompress", true, 11L);
		setValue("maxtrycount", 1);
		setValue("changedate", MXServer.getMXServer().getDate(), 11L);
		setValue("changeby", getUserName(), 11L);
		// The tenant code is copied from the first TENANTREG row whose tenantid equals the current
		// tenant context; the set is closed once that value has been read.
		if (MXServer.isMTEnabled()) {
			MboSetRemote set = getMboServer().getMboSet("TENANTREG", getUserInfo());
			SqlFormat sqf = new SqlFormat(getUserInfo(), set.getMboSetInfo().getEntityName() + ".tenantid = :1");
			sqf.setObject(1, "TENANTREG", "TENANTID", Integer.valueOf(MXServer.getTenantContext()).toString());
			set.setWhere(sqf.format());
			MboRemote data = set.moveFirst();
			setValue("tenantcode", data.getString("tenantcode"), MboConstants.NOACCESSCHECK);
			set.close();
		}
	}

	public void modify() throws MXException, RemoteException {
		setValue("changedate", MXServer.getMXServer().getDate(), 11L);
		setValue("changeby", getUserName(), 11L);
	}

	/**
	 * Checks run in order: the tenant check first, then the user-defined check, then the
	 * external-system reference check, and only after those the base checks.
	 */
	public void canDelete() throws MXException, RemoteException {
		if (MXServer.isMTEnabled() && (getTenantId(getName()) != 2)) {
			throw new MXApplicationException("mt", "landlordonlydeletequeue");
		}
		if (!getBoolean("userdefined")) {
			throw new MXApplicationException("iface", "cannotdeletenuqueue", new String[] { getString("queuename")});
		}
		
		// The queue's direction and ordering choose which MAXEXTSYSTEM column is searched. For
		// example, an inbound, non-sequential queue named Q blocks deletion if any external system
		// has incontqueuename = Q.
		if (!getBoolean("isinbound")) {
			MboSetRemote set = getMboSet("$outqueue", "MAXEXTSYSTEM", "outseqqueuename=:queuename");
			if (!set.isEmpty()) {
				throw new MXApplicationException("iface", "cannotdeleteQueue", new String[] { getString("queuename") });
			}
		} else if (getBoolean("issequential")) {
			MboSetRemote set = getMboSet("$inseqqueue", "MAXEXTSYSTEM", "inseqqueuename=:queuename");
			if (!set.isEmpty()) {
				throw new MXApplicationException("iface", "cannotdeleteQueue", new String[] { getString("queuename") });
			}
		} else {
			MboSetRemote set = getMboSet("$incontqueue", "MAXEXTSYSTEM", "incontqueuename=:queuename");
			if (!set.isEmpty()) {
				throw new MXApplicationException("iface", "cannotdeleteQueue", new String[] { getString("queuename") });
			}
		}
		super.canDelete();
	}
	
	/**
	 * Only the tenant that owns the record may view its messages.
	 */
	public List<String> viewQueue() throws MXException, RemoteException {
		if (MXServer.isMTEnabled() && getTenantId(getName()) != MXServer.getTenantContext()) {
			throw new MXApplicationException("mt", "viewothertenantsdata");
		}
		
		// A null maxcount is passed to the MIC service as -1; deleteQueue uses the same convention
		// for deletecount.
		int maxCount = 0;
		if (isNull("maxcount")) {
			maxCount = -1;
		} else {
			maxCount = getInt("maxcount");
		}
		
		// In count-only mode the count is not returned. It is delivered to the caller as the
		// "rowsviewed" application message, so this path always ends with an exception.
		if (getBoolean("countonly")) {
			int count = ((MicService)MXServer.getMXServer().lookup("MIC")).viewQueueData(getString("queuename"), getString("selector"), maxCount, 
											getUserInfo(), getBoolean("countonly"));
			String params[] = { String.valueOf(count) };
			throw new MXApplicationException("iface", "rowsviewed", params);
		}
		
		// The MIC service fills this list with the message contents it reads from the queue, up to
		// maxCount of them.
		List<String> list = new ArrayList<String>();
		((MicService)MXServer.getMXServer().lookup("MIC")).viewQueueData(getString("queuename"), getString("selector"), maxCount, 
										getUserInfo(), getBoolean("countonly"), list);
		return list;
	}
	
	/**
	 * This method never returns normally: after the MIC service deletes messages matching the
	 * selector, the number deleted is reported through the "rowsdeleted" message exception.
	 */
	public void deleteQueue() throws MXException, RemoteException {
		int maxCount = 0;
		if (isNull("deletecount")) {
			maxCount = -1;
		} else {
			maxCount = getInt("deletecount");
		}
		
		int count = ((MicService)MXServer.getMXServer().lookup("MIC")).deleteQueueData(getString("queuename"), getString("selector"), 
										maxCount, getUserInfo());
		String params[] = { String.valueOf(count) };
		throw new MXApplicationException("iface", "rowsdeleted", params);
	}
	
	/**
	 * Raises an error if a JMSQSEQCONSUMER cron task parameter, or any external system in any of
	 * its three queue columns, still names this queue in the queue's own tenant.
	 */
	public void validateMoveQueue() throws MXException, RemoteException {
		UserInfo oldUserInfo = null;
		int oldContext = -1;
		MboSetRemote cronSet = null;
		MboSetRemote extSystemSet = null;
		try {
			// For a queue owned by any tenant other than 2, the tenant context is switched to the
			// queue's tenant, so the system user info fetched next and the sets built from it
			// query that tenant's data.
			if (getTenantId(getName()) != 2) {
				oldContext = MXServer.getTenantContext();
				SecurityService secServ = (SecurityService)MXServer.getMXServer().lookup("SECURITY");
				oldUserInfo = secServ.getSystemUserInfo();
				MXServer.setTenantContext(oldUserInfo, getTenantId(getName()));
			}
			UserInfo tenantInfo = ((SecurityService)MXServer.getMXServer().lookup("SECURITY")).getSystemUserInfo();
			cronSet = MXServer.getMXServer().getMboSet("CRONTASKPARAM", tenantInfo);
			SqlFormat sqf1 = new SqlFormat("crontaskname = 'JMSQSEQCONSUMER' and parameter = 'QUEUENAME' and value = :1");
			sqf1.setObject(1, "CRONTASKPARAM", "VALUE", getString("queuename"));
			cronSet.setWhere(sqf1.format());
			if (!cronSet.isEmpty()) {
				throw new MXApplicationException("mt", "usebycrontask", new String[] { getString("queuename"), getString("tenantcode")});
			}
			cronSet.clear();
			extSystemSet = MXServer.getMXServer().getMboSet("MAXEXTSYSTEM", tenantInfo);
			SqlFormat sqf2 = new SqlFormat("outseqqueuename = :1 or inseqqueuename = :2 or incontqueuename = :3");
			sqf2.setObject(1, "MAXEXTSYSTEM", "OUTSEQQUEUENAME", getString("queuename"));
			sqf2.setObject(2, "MAXEXTSYSTEM", "INSEQQUEUENAME", getString("queuename"));
			sqf2.setObject(3, "MAXEXTSYSTEM", "INCONTQUEUENAME", getString("queuename"));
			extSystemSet.setWhere(sqf2.format());
			if (!extSystemSet.isEmpty()) {
				throw new MXApplicationException("mt","usebyextsystem", new String[] { getString("queuename"), getString("tenantcode") });
			}
			extSystemSet.clear();
		} finally {
			// The sets are closed in an inner try so that the tenant context is restored in the
			// outer finally even if a close throws.
			try {
				if (cronSet != null) {
					cronSet.close();
				}
				if (extSystemSet != null) {
					extSystemSet.close();
				}
			} finally {
				// This repeats the condition used when switching, so the context is restored only
				// when it was actually changed.
				if (getTenantId(getName()) != 2) {
					MXServer.setTenantContext(oldUserInfo, oldContext);
				}
			}
		}
	}

}
