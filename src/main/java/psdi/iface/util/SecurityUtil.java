package psdi.iface.util;

import java.rmi.RemoteException;
import java.security.Principal;

import psdi.iface.mic.MicUtil;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Sign-in for integration work: the integration user (property mxe.int.dfltuser), a user by login
 * id and password, or a user the application server has signed in; the tenant of the thread. The
 * tenant user and tenant code that the tenant filter sets and clears are read by nothing here, so
 * those calls keep nothing.
 */
public class SecurityUtil
{
	private static SecurityService security() throws MXException
	{
		try
		{
			return (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Whether a request without credentials runs as the integration user (property
	 * mxe.int.allowdefaultlogin, on by default).
	 */
	public static boolean isAllowDefaultLogin() throws MXException
	{
		return MicUtil.getBooleanProperty("mxe.int.allowdefaultlogin", true);
	}

	/**
	 * The user of a request without credentials: the integration user, where that is allowed.
	 */
	public static UserInfo getUserInfo() throws MXException
	{
		if (!isAllowDefaultLogin())
			throw new MXAccessException("access", "invaliduser");
		return getNewUserInfo();
	}

	/**
	 * The user of a request: the one the application server signed in (principal), else the one
	 * of the login id and password, else the integration user.
	 */
	public static UserInfo getUserInfo(String loginID, String password, Principal principal) throws MXException
	{
		try
		{
			if (principal != null)
				return security().getUserInfo(principal.getName());
			if (loginID != null)
				return security().getUserInfo(loginID, password);
			return getUserInfo();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Ends a user's sign-in (no session is kept here).
	 */
	public static void disconnectUser(UserInfo userInfo)
	{
	}

	/**
	 * The integration user (property mxe.int.dfltuser, else the administrator).
	 */
	public static UserInfo getNewUserInfo() throws MXException
	{
		String user = MicUtil.getProperty("mxe.int.dfltuser");
		return user == null ? getNewUserInfo(MicUtil.getProperty("mxe.adminuserloginid") == null ? "maxadmin" : MicUtil.getProperty("mxe.adminuserloginid"))
			: getNewUserInfo(user);
	}

	/**
	 * A user by login id, signed in without a password (a trusted caller, such as a queue).
	 */
	public static UserInfo getNewUserInfo(String loginID) throws MXException
	{
		try
		{
			return security().getUserInfo(loginID);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * A user by login id and tenant code ({loginid, tenant}), signed in without a password.
	 */
	public static UserInfo getNewUserInfo(String[] loginIDTenant) throws MXException
	{
		return getNewUserInfo(loginIDTenant[0]);
	}

	/**
	 * A user by login id and tenant code ({loginid, tenant}) with a password.
	 */
	public static UserInfo getNewUserInfo(String[] loginIDTenant, String password) throws MXException
	{
		try
		{
			return security().getUserInfo(loginIDTenant[0], password);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * A user by login id and tenant id ({loginid, tenantid}); the tenant becomes the thread's.
	 */
	public static UserInfo getNewUserInfoWithTenantID(String[] loginIDTenant) throws MXException
	{
		UserInfo userInfo = getNewUserInfo(loginIDTenant[0]);
		if (loginIDTenant[1] != null)
			MXServer.setTenantContext(userInfo, Integer.parseInt(loginIDTenant[1]));
		return userInfo;
	}

	public static void setTenantUserInfo(UserInfo userInfo)
	{
	}

	public static void cleanTenantUserInfo()
	{
	}

	public static void setTenantCodeContext(String code)
	{
	}

	public static void clearTenantCodeContext()
	{
	}
}
