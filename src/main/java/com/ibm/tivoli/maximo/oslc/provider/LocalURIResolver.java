package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Finds the records a resource path names: &lt;structure&gt;[/&lt;id&gt;[/&lt;child object&gt;[/&lt;id&gt;]...]],
 * ids being unique ids of the records.
 */
public class LocalURIResolver
{
	/**
	 * The collection or record of a path within a structure; path.get(0) is the structure.
	 */
	public ResolvedResource resolvePath(String osName, List<String> path, OslcRequest request) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		if (mosInfo == null)
			throw new MXApplicationException("system", "unknownobject", new String[] { osName });
		MosDetailInfo detail = mosInfo.getPrimaryMosDetailInfo();
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(detail.getObjectName(), request.getUserInfo());
		OslcUtils.setRestrictWhere(mboSet, mosInfo);
		MboRemote mbo = null;
		for (int i = 1; i < path.size(); i++)
		{
			if (i % 2 == 0)
			{
				detail = detail.getChild(path.get(i));
				if (detail == null)
					throw new MXApplicationException("oslc", "resourcenotfound", new String[] { path.get(i) });
				mboSet = mbo.getMboSet(detail.getRelation());
				mbo = null;
				continue;
			}
			long id = parseId(path.get(i));
			if (i == 1)
			{
				// keep the set to the one record, so that actions on it see only the record
				mboSet.setWhere(mboSet.getMboSetInfo().getUniqueIDName() + " = " + id);
				mbo = mboSet.getMbo(0);
			}
			else
			{
				int j = 0;
				while ((mbo = mboSet.getMbo(j)) != null && mbo.getUniqueIDValue() != id)
					j++;
			}
			if (mbo == null)
				throw new MXApplicationException("oslc", "resourcenotfound", new String[] { path.get(i) });
		}
		return new ResolvedResource(detail, mboSet, mbo);
	}

	private static long parseId(String id) throws MXException
	{
		try
		{
			return Long.parseLong(id);
		}
		catch (NumberFormatException e)
		{
			throw new MXApplicationException("oslc", "resourcenotfound", new String[] { id });
		}
	}

	/**
	 * A resolved path: a collection (a set) or one record.
	 */
	public static class ResolvedResource
	{
		private final MosDetailInfo detail;
		private final MboSetRemote mboSet;
		private final MboRemote mbo;

		ResolvedResource(MosDetailInfo detail, MboSetRemote mboSet, MboRemote mbo)
		{
			this.detail = detail;
			this.mboSet = mboSet;
			this.mbo = mbo;
		}

		public boolean isCollection()
		{
			return mbo == null;
		}

		/**
		 * Whether the path names an attachment record (object DOCLINKS).
		 */
		public boolean isAttachment()
		{
			return "DOCLINKS".equalsIgnoreCase(detail.getObjectName());
		}

		/**
		 * The structure node of the records.
		 */
		public MosDetailInfo getMosDetailInfo()
		{
			return detail;
		}

		public MboSetRemote getMboSet()
		{
			return mboSet;
		}

		/**
		 * The record, null for a collection.
		 */
		public MboRemote getMbo()
		{
			return mbo;
		}
	}
}
