/*
 * A row of MAXOBJECTAPPAUTH: the application that authorizes a business object in object
 * structures. Its set reloads the authorization cache on commit.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class MaxObjectAppAuth extends Mbo
{
	public MaxObjectAppAuth(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
