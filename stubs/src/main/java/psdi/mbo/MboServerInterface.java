/*
 * Platform stand-in: the server as the record framework sees it.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MboServerInterface
{
	MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException;
}
