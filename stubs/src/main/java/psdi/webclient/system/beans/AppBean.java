/*
 * Platform stand-in for the web client: the bean of an application's main record set.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class AppBean extends DataBean
{
	/** The where clause of the application's definition; the stand-in's applications have none. */
	protected String appWhere;

	@Override
	void start() throws MXException, RemoteException
	{
		initializeApp();
	}

	/**
	 * Starts the application: reads its records.
	 */
	public void initializeApp() throws MXException, RemoteException
	{
		initialize();
	}

	/**
	 * The application's Save action: writes the changes of the main set.
	 */
	public int SAVE() throws MXException, RemoteException
	{
		save();
		return 1;
	}
}
