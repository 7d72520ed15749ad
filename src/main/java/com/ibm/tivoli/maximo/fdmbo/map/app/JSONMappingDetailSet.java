/*
 * Set of JSON map detail rows; the framework calls getMboInstance for each row it builds, so every
 * row is a JSONMappingDetail offering getObjectInfo.
 */
package com.ibm.tivoli.maximo.fdmbo.map.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The details of JSON maps (JSONMAPDETAIL).
 */
public class JSONMappingDetailSet extends MboSet
{
	public JSONMappingDetailSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new JSONMappingDetail(ms);
	}
}
