package com.ibm.tivoli.maximo.oslc.provider;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.util.MXException;

/**
 * The object structures served as REST resources (read through the object structure cache).
 */
public class OslcResourceCache
{
	private static final OslcResourceCache instance = new OslcResourceCache();

	public static OslcResourceCache getInstance()
	{
		return instance;
	}

	/**
	 * Whether structures used with INTEGRATION are served too (property
	 * mxe.oslc.allowintegrationos), besides those used with OSLC.
	 */
	public boolean isAllowIntegrationOSAsResource() throws MXException
	{
		return MicUtil.getBooleanProperty("mxe.oslc.allowintegrationos", false);
	}

	/**
	 * The resource of a structure (any case), or null for an unknown structure.
	 */
	public OslcResourceInfo getOslcResourceInfo(String osName) throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		return mosInfo == null ? null : new OslcResourceInfo(mosInfo);
	}
}
