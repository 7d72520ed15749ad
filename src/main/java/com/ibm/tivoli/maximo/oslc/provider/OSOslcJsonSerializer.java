package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;

import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The JSON of the records of an object structure: a collection
 * {"member": [records], "href", "responseInfo": {"totalCount", "pagenum"}} of the request's page
 * (non-lean names: rdfs:member, rdf:about, oslc:responseInfo), or one record (OslcUtils.serializeMbo).
 */
public class OSOslcJsonSerializer
{
	private final String osName;
	private final OslcRequest request;

	/**
	 * A serializer of a structure's records for a request (resourceInfo may be null).
	 */
	public OSOslcJsonSerializer(String osName, OslcRequest request, OslcResourceInfo resourceInfo)
	{
		this.osName = osName;
		this.request = request;
	}

	/**
	 * The collection of the records of the request's page.
	 */
	public OslcResourceResponse serializeResource(MboSetIterator records) throws MXException, RemoteException
	{
		boolean lean = request.isLeanJSON();
		MosDetailInfo primary = ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo();
		int start = request.getPageStart();
		int size = request.getPageSize();
		JSONArray members = new JSONArray();
		int total = 0;
		while (records.hasNext())
		{
			MboRemote mbo = records.next();
			if (total >= start && members.size() < size)
				members.add(OslcUtils.serializeMbo(mbo, primary, OslcUtils.getResourceURI(osName, mbo)));
			total++;
		}
		JSONObject info = new JSONObject();
		info.put(lean ? "totalCount" : "oslc:totalCount", total);
		info.put(lean ? "pagenum" : "spi:pagenum", size == Integer.MAX_VALUE ? 1 : start / size + 1);
		JSONObject jo = new JSONObject();
		jo.put(lean ? "member" : "rdfs:member", members);
		jo.put(lean ? "href" : "rdf:about", OslcUtils.getResourceBaseURI() + "os/" + osName.toLowerCase());
		jo.put(lean ? "responseInfo" : "oslc:responseInfo", info);
		return new OslcResourceResponse(jo);
	}

	/**
	 * One top record of the structure.
	 */
	public OslcResourceResponse serializeResource(MboRemote mbo) throws MXException, RemoteException
	{
		MosDetailInfo primary = ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo();
		return new OslcResourceResponse(OslcUtils.serializeMbo(mbo, primary, OslcUtils.getResourceURI(osName, mbo)));
	}
}
