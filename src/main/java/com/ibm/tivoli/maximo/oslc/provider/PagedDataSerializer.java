package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;

import psdi.iface.mos.MOSStAXStructure;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The records of a set of a structure's top object, a page at a time: JSON arrays of records, or
 * Publish messages of the structure (XML). A page size of 0 or less puts all records on one page.
 */
public class PagedDataSerializer
{
	private final boolean json;
	private final MboSetRemote mboSet;
	private final String osName;
	private final int pageSize;
	private int start;

	PagedDataSerializer(boolean json, MboSetRemote mboSet, String osName, int pageSize)
	{
		this.json = json;
		this.mboSet = mboSet;
		this.osName = osName;
		this.pageSize = pageSize > 0 ? pageSize : Integer.MAX_VALUE;
	}

	/**
	 * Whether records remain.
	 */
	public boolean hasNextPage() throws MXException, RemoteException
	{
		return mboSet.getMbo(start) != null;
	}

	/**
	 * The next page, null when no records remain.
	 */
	public byte[] serializeNextPage() throws MXException, RemoteException
	{
		if (!hasNextPage())
			return null;
		byte[] data;
		if (json)
			data = OslcUtils.jsonarrayToBytes(OslcUtils.serializeMboSet(mboSet, osName, start, pageSize));
		else
			data = new MOSStAXStructure(null, null, osName, false, false, "Publish", false, false).serializeMboSet(mboSet, start, pageSize);
		start = (int) Math.min((long) start + pageSize, Integer.MAX_VALUE);
		return data;
	}
}
