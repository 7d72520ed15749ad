package com.ibm.tivoli.maximo.oslc.provider;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Collection;

import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * CSV of the records of a set of a structure's top object (the request's page): a line of the
 * column names (aliases), then a line per record; values holding a comma, quote or line break are
 * quoted.
 */
public class OslcFlatFileHandler
{
	private final MboSetRemote mboSet;

	/**
	 * A handler of a set (resourceInfo may be null).
	 */
	public OslcFlatFileHandler(OslcResourceInfo resourceInfo, MboSetRemote mboSet)
	{
		this.mboSet = mboSet;
	}

	public OslcResourceResponse handleRequest(String osName, OslcRequest request) throws MXException, RemoteException
	{
		Collection<IfaceColumnInfo> columns = ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo().getColumns().values();
		StringBuilder csv = new StringBuilder();
		String sep = "";
		for (IfaceColumnInfo column : columns)
		{
			csv.append(sep).append(quote(column.getAliasName()));
			sep = ",";
		}
		csv.append("\r\n");
		int start = request.getPageStart();
		MboRemote mbo;
		for (int i = start; i - start < request.getPageSize() && (mbo = mboSet.getMbo(i)) != null; i++)
		{
			sep = "";
			for (IfaceColumnInfo column : columns)
			{
				csv.append(sep).append(quote(mbo.isNull(column.getName()) ? "" : mbo.getString(column.getName())));
				sep = ",";
			}
			csv.append("\r\n");
		}
		return new OslcResourceResponse(csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv", null);
	}

	private static String quote(String value)
	{
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
