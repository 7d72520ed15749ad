package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An action on the records of an object structure (parameter action of a request on
 * /os/&lt;structure&gt;[/&lt;id&gt;]; table OSLCACTION names the class). The caller sets the structure and
 * the set of the addressed records (the collection, or the one record).
 */
public abstract class RESTActionHandler
{
	protected String osName;
	protected MboSetRemote mboSet;

	/**
	 * Whether the action runs on GET (otherwise on POST).
	 */
	public boolean isGET()
	{
		return false;
	}

	/**
	 * Runs the action with the request body (actionData, may be empty).
	 */
	public abstract OslcResourceResponse action(OslcRequest request, byte[] actionData) throws MXException, RemoteException;
}
