package com.ibm.tivoli.maximo.fdmbo.map.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.JSONObjectInfo;
import com.ibm.tivoli.maximo.fdmbo.JSONPathEvaluator;
import com.ibm.tivoli.maximo.fdmbo.analyze.JSONAnalyzer;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A detail of a JSON map (JSONMAPDETAIL), owned by its map (JSONMAPPING).
 */
public class JSONMappingDetail extends Mbo
{
	public JSONMappingDetail(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Returns the analysed JSON object of this detail: the object at the detail's JSON path
	 * (relproppath) in the sample JSON of its map (JSONDATA; of an array, its first element).
	 * Null where the map has no sample or the path leads to no object.
	 */
	public JSONObjectInfo getObjectInfo() throws MXException, RemoteException
	{
		MboRemote map = getOwner();
		if (map == null || map.isNull("jsondata"))
			return null;
		JSONArtifact json;
		try
		{
			json = JSON.parse(new ByteArrayInputStream(map.getString("jsondata").getBytes(StandardCharsets.UTF_8)));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("iface", "ioerror", new Object[] { e.getMessage() }, e);
		}
		if (json instanceof JSONArray)
		{
			Object first = ((JSONArray) json).isEmpty() ? null : ((JSONArray) json).get(0);
			json = first instanceof JSONObject ? (JSONObject) first : null;
		}
		if (!(json instanceof JSONObject))
			return null;
		return new JSONAnalyzer().analyze(JSONPathEvaluator.parseObjectPath((JSONObject) json, getString("relproppath"), -1));
	}
}
