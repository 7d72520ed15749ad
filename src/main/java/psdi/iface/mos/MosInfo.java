package psdi.iface.mos;

import java.util.ArrayList;
import java.util.List;

/**
 * An object structure (a row of MAXINTOBJECT with its nodes): the business objects a message of the
 * structure holds, and how it is processed.
 */
public class MosInfo
{
	private final String intObjectName;
	private final String useWith;
	private final String procClass;
	private final String defClass;
	private final String authApp;
	private final boolean selfReferencing;
	private final boolean queryOnly;
	private final boolean flatSupported;
	private final boolean aliasConflict;
	final List<MosDetailInfo> details = new ArrayList<MosDetailInfo>();
	MosDetailInfo primary;

	MosInfo(String intObjectName, String useWith, String procClass, String defClass, String authApp, boolean selfReferencing, boolean queryOnly, boolean flatSupported, boolean aliasConflict)
	{
		this.intObjectName = intObjectName;
		this.useWith = useWith;
		this.procClass = procClass;
		this.defClass = defClass;
		this.authApp = authApp;
		this.selfReferencing = selfReferencing;
		this.queryOnly = queryOnly;
		this.flatSupported = flatSupported;
		this.aliasConflict = aliasConflict;
	}

	public String getIntObjectName()
	{
		return intObjectName;
	}

	/**
	 * What the structure is used with (INTEGRATION, REPORTING, OSLC, ...).
	 */
	public String getUseWithApp()
	{
		return useWith;
	}

	/**
	 * The inbound processing class, or null for the default.
	 */
	public String getProcClass()
	{
		return procClass;
	}

	/**
	 * The outbound definition class, or null for the default.
	 */
	public String getDefClass()
	{
		return defClass;
	}

	/**
	 * The application whose security applies to the structure.
	 */
	public String getAuthApp()
	{
		return authApp;
	}

	public boolean isSelfReferencing()
	{
		return selfReferencing;
	}

	public boolean isQueryOnly()
	{
		return queryOnly;
	}

	public boolean isFlatSupported()
	{
		return flatSupported;
	}

	public boolean hasAliasConflict()
	{
		return aliasConflict;
	}

	/**
	 * The top node.
	 */
	public MosDetailInfo getPrimaryMosDetailInfo()
	{
		return primary;
	}

	/**
	 * All nodes, in processing order.
	 */
	public List<MosDetailInfo> getMosDetailList()
	{
		return details;
	}

	/**
	 * The node of a hierarchy path (for example ASSET/ASSETMETER), or null.
	 */
	public MosDetailInfo getMosDetailInfo(String hierarchyPath)
	{
		for (MosDetailInfo detail : details)
			if (detail.getHierarchyPath().equalsIgnoreCase(hierarchyPath))
				return detail;
		return null;
	}
}
