package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The URI of a record of a REST resource (absolute or relative as the request asked).
 */
public class LocalURIGenerator
{
	/**
	 * &lt;base&gt;os/&lt;structure&gt;/&lt;unique id&gt; of a top record of the resource's structure.
	 */
	public String getURI(MboRemote mbo, OslcResourceInfo resourceInfo) throws MXException, RemoteException
	{
		return OslcUtils.getResourceURI(resourceInfo.getName(), mbo);
	}
}
