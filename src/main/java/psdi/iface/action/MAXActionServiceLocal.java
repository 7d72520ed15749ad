/*
 * Declares the in-process calls of the action service bean. Each call takes message bytes and a
 * service name and returns bytes; the two maxSecure variants also take a login id and password.
 */
package psdi.iface.action;

import javax.ejb.EJBLocalObject;

/** Local interface of the standard (action) service session bean. */
public interface MAXActionServiceLocal extends EJBLocalObject
{
	public byte[] action(byte[] actionData, String maxServiceName);

	public byte[] wsAction(byte[] actionData, String wsName);

	public byte[] maxSecureAction(String loginid, String password, byte[] actionData, String maxServiceName);

	public byte[] wsMaxSecureAction(String loginid, String password, byte[] actionData, String wsName);

	/**
	 * Unlike the maxSecure pair, this call takes no login id or password argument.
	 */
	public byte[] secureAction(byte[] actionData, String maxServiceName);

	public byte[] wsSecureAction(byte[] actionData, String wsName);
}
