package psdi.iface.app.endpoint;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * A test of an end point (object MAXENDPOINTTEST, kept in memory): the data sent (testdata) and
 * the reply or error (response).
 */
public class MaxEndPointTest extends NonPersistentMbo
{
	public MaxEndPointTest(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}
}
