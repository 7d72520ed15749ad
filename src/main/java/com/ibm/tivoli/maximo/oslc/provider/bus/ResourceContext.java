package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.List;

/**
 * Where a bus request points: the path (from the route), the last segment, whether it names the
 * handler's resource itself (root request) or a member of it, and the parent resource.
 */
public class ResourceContext
{
	private final List<String> absolutePath;
	private final boolean rootRequest;
	private final BusResource parent;

	public ResourceContext(List<String> absolutePath, boolean rootRequest, BusResource parent)
	{
		this.absolutePath = absolutePath;
		this.rootRequest = rootRequest;
		this.parent = parent;
	}

	public boolean isRootRequest()
	{
		return rootRequest;
	}

	/**
	 * The last path segment.
	 */
	public String getThisContext()
	{
		return absolutePath.get(absolutePath.size() - 1);
	}

	public List<String> getAbsolutePath()
	{
		return absolutePath;
	}

	/**
	 * The member of the top resource the handler's resource is under.
	 */
	public BusResource getParentResource(BusRequest request)
	{
		return parent;
	}
}
