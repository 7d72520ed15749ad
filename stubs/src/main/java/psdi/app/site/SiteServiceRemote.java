/*
 * Platform stand-in: the remote view of the site service ("SITE"): organizations and sites.
 */
package psdi.app.site;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface SiteServiceRemote extends Remote
{
	String getItemSetIdForOrg(UserInfo userInfo, String orgId) throws MXException, RemoteException;
}
