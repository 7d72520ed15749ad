/*
 * A bus resource that also keeps an ordered list of member resources, which BusRouteHandler
 * renders as the member array of its JSON.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.ArrayList;
import java.util.List;

/**
 * A bus resource holding member resources.
 */
public class BusResourceCollection extends BusResource
{
	private final List<BusResource> members = new ArrayList<BusResource>();

	public BusResourceCollection(String uri)
	{
		super(uri);
	}

	public void addResource(BusResource resource)
	{
		members.add(resource);
	}

	public List<BusResource> getResources()
	{
		return members;
	}
}
