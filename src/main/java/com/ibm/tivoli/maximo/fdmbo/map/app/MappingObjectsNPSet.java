package com.ibm.tivoli.maximo.fdmbo.map.app;

import java.rmi.RemoteException;
import java.util.regex.Pattern;

import com.ibm.tivoli.maximo.fdmbo.JSONObjectInfo;
import com.ibm.tivoli.maximo.fdmbo.JSONPropertyInfo;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The properties of an analysed JSON object to choose from (JSONMAPPINGOBJECTS, in memory).
 */
public class MappingObjectsNPSet extends NonPersistentMboSet
{
	private static final Pattern NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	public MappingObjectsNPSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new NonPersistentMbo(ms);
	}

	/**
	 * Adds a row (propertyname) per property of the object: for inbound maps the property's
	 * expression from the object (parentPath, $ when null: $.name, or $["name"] for a name that
	 * is no script name), for outbound maps its name.
	 */
	public void fillProperties(JSONObjectInfo objInfo, String parentPath, String direction) throws MXException, RemoteException
	{
		String path = parentPath == null ? "$" : parentPath;
		for (JSONPropertyInfo prop : objInfo.getPropertyMap().values())
		{
			String name = prop.getName();
			if (direction.equals("Inbound"))
				name = NAME.matcher(name).matches() ? path + "." + name : path + "[\"" + name.replace("\"", "\\\"") + "\"]";
			addAtEnd().setValue("propertyname", name, 11L);
		}
	}
}
