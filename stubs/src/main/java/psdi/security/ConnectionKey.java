/*
 * Platform stand-in: the key under which a user's database connection is handed out.
 */
package psdi.security;

import java.io.Serializable;

public class ConnectionKey implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String loginID;

	public ConnectionKey(String loginID)
	{
		this.loginID = loginID;
	}

	@Override
	public String toString()
	{
		return "ConnectionKey[" + loginID + "]";
	}
}
