/*
 * Platform stand-in: what a client reaches of the server over RMI.
 */
package psdi.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MXServerRemote extends Remote
{
	/**
	 * A service by name.
	 */
	Object lookup(String name) throws MXException, RemoteException;

	/**
	 * Signs a user in.
	 */
	UserInfo getUserInfo(String loginID, String password) throws MXException, RemoteException;
}
