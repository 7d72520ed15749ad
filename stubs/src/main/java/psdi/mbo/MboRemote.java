/*
 * Platform stand-in: a record (business object) as its callers see it.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public interface MboRemote
{
	String getName() throws RemoteException;

	String getString(String attr) throws MXException, RemoteException;

	int getInt(String attr) throws MXException, RemoteException;

	long getLong(String attr) throws MXException, RemoteException;

	double getDouble(String attr) throws MXException, RemoteException;

	boolean getBoolean(String attr) throws MXException, RemoteException;

	Date getDate(String attr) throws MXException, RemoteException;

	byte[] getBytes(String attr) throws MXException, RemoteException;

	boolean isNull(String attr) throws MXException, RemoteException;

	boolean isModified(String attr) throws MXException, RemoteException;

	void setValue(String attr, String value) throws MXException, RemoteException;

	void setValue(String attr, String value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attr, boolean value) throws MXException, RemoteException;

	void setValue(String attr, boolean value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attr, long value) throws MXException, RemoteException;

	void setValue(String attr, long value, long accessModifier) throws MXException, RemoteException;

	/**
	 * Unlike Maximo's MboRemote, which also has setValue forms without an access modifier for
	 * double and Date, and forms for int and float, this stub declares only the overloads shown
	 * here.
	 */
	void setValue(String attr, double value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attr, Date value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attr, byte[] value) throws MXException, RemoteException;

	void setValue(String attr, byte[] value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attr, MboValueData value, long accessModifier) throws MXException, RemoteException;

	void setValueNull(String attr) throws MXException, RemoteException;

	void setValueNull(String attr, long accessModifier) throws MXException, RemoteException;

	void setFieldFlag(String attr, long flag, boolean state) throws RemoteException;

	void setFieldFlag(String[] attrs, long flag, boolean state) throws RemoteException;

	MboValueData getMboInitialValue(String attr) throws MXException, RemoteException;

	MboValueData[] getMboValueData(String[] attrs) throws MXException, RemoteException;

	MboValueInfo getMboValueInfoStatic(String attr) throws MXException, RemoteException;

	MboSetRemote getMboSet(String relationName) throws MXException, RemoteException;

	MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

	MboRemote getOwner() throws RemoteException;

	MboSetRemote getThisMboSet() throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;

	MXTransaction getMXTransaction() throws RemoteException;

	long getUniqueIDValue() throws MXException, RemoteException;

	boolean toBeAdded() throws RemoteException;

	boolean toBeDeleted() throws RemoteException;

	boolean toBeSaved() throws RemoteException;

	boolean isSelected() throws RemoteException;

	boolean isZombie() throws RemoteException;

	void select() throws MXException, RemoteException;

	void delete() throws MXException, RemoteException;

	void delete(long accessModifier) throws MXException, RemoteException;

	MboRemote copy() throws MXException, RemoteException;

	MboRemote blindCopy(MboSetRemote targetSet) throws MXException, RemoteException;
}
