/*
 * Platform stand-in: the base of the field classes that MAXATTRIBUTE.CLASSNAME names; the record
 * framework calls initValue when a record is read or added, validate and action when a value is set.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;

public class MboValueAdapter
{
	protected MboValue mboValue;

	public MboValueAdapter(MboValue mbv)
	{
		mboValue = mbv;
	}

	public MboValue getMboValue()
	{
		return mboValue;
	}

	public void initValue() throws MXException, RemoteException
	{
	}

	public void validate() throws MXException, RemoteException
	{
	}

	public void action() throws MXException, RemoteException
	{
	}

	/**
	 * The values to choose from (none here).
	 */
	public MboSetRemote getList() throws MXException, RemoteException
	{
		return null;
	}

	public boolean hasList()
	{
		return false;
	}

	public Translator getTranslator() throws RemoteException
	{
		return MXServer.getMXServer().getMaximoDD().getTranslator();
	}
}
