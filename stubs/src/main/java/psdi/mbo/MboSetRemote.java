/*
 * Platform stand-in: a set of records (one object, a where clause) as its callers see it.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * This declares only some of the methods of the platform's MboSetRemote. Code that calls any other
 * method of that interface will not compile against this stub.
 */
public interface MboSetRemote
{
	String getName() throws RemoteException;

	String getApp() throws RemoteException;

	void setApp(String app) throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;

	MboRemote getOwner() throws RemoteException;

	MboSetInfo getMboSetInfo() throws RemoteException;

	String getRelationName() throws RemoteException;

	String getMessage(String group, String key) throws RemoteException;

	MXTransaction getMXTransaction() throws RemoteException;

	void setMXTransaction(MXTransaction txn) throws RemoteException;

	void setWhere(String where) throws MXException, RemoteException;

	String getWhere() throws MXException, RemoteException;

	void setUserWhere(String where) throws MXException, RemoteException;

	String getCompleteWhere() throws MXException, RemoteException;

	void setOrderBy(String orderBy) throws MXException, RemoteException;

	void setQbe(String attr, String value) throws MXException, RemoteException;

	void setQbeExactMatch(boolean exact) throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	int getSize() throws MXException, RemoteException;

	boolean isEmpty() throws MXException, RemoteException;

	MboRemote getMbo() throws RemoteException;

	MboRemote getMbo(int index) throws MXException, RemoteException;

	MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

	MboRemote moveFirst() throws MXException, RemoteException;

	MboRemote moveNext() throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	MboRemote addAtEnd() throws MXException, RemoteException;

	void deleteAll() throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	void commit() throws MXException, RemoteException;

	boolean toBeSaved() throws RemoteException;

	void clear() throws MXException, RemoteException;

	void close() throws MXException, RemoteException;

	void cleanup() throws MXException, RemoteException;

	void selectAll() throws MXException, RemoteException;

	Vector<MboRemote> getSelection() throws MXException, RemoteException;

	double max(String attr) throws MXException, RemoteException;

	boolean hasWarnings() throws RemoteException;

	MXException[] getWarnings() throws RemoteException;

	void setInsertSite(String siteId) throws MXException, RemoteException;

	void setInsertOrg(String orgId) throws MXException, RemoteException;

	void setInsertItemSet(String itemSetId) throws MXException, RemoteException;

	void setInsertCompanySet(String companySetId) throws MXException, RemoteException;
}
