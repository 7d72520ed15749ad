package com.ibm.tivoli.maximo.oslc.provider;

import psdi.iface.mos.MosInfo;

/**
 * An object structure served as a REST resource (/os/&lt;name&gt;).
 */
public class OslcResourceInfo
{
	private final MosInfo mosInfo;

	public OslcResourceInfo(MosInfo mosInfo)
	{
		this.mosInfo = mosInfo;
	}

	/**
	 * The structure's name.
	 */
	public String getName()
	{
		return mosInfo.getIntObjectName();
	}

	public MosInfo getMosInfo()
	{
		return mosInfo;
	}
}
