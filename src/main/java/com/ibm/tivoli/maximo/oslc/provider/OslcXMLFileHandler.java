package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.iface.mos.MOSStAXStructure;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The records of a set of a structure's top object (the request's page) as a Sync message of the
 * structure.
 */
public class OslcXMLFileHandler
{
	private final MboSetRemote mboSet;

	/**
	 * A handler of a set (resourceInfo may be null).
	 */
	public OslcXMLFileHandler(OslcResourceInfo resourceInfo, MboSetRemote mboSet)
	{
		this.mboSet = mboSet;
	}

	public OslcResourceResponse handleRequest(String osName, OslcRequest request) throws MXException, RemoteException
	{
		MOSStAXStructure structure = new MOSStAXStructure(null, null, osName, false, false, "Sync", false, false);
		byte[] xml = structure.serializeMboSet(mboSet, request.getPageStart(), request.getPageSize());
		return new OslcResourceResponse(xml, "application/xml", null);
	}
}
