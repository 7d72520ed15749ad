package com.ibm.tivoli.maximo.oslc.provider;

import psdi.mbo.MboSetRemote;

/**
 * Makes the paged serializer of a format.
 */
public class PagedDataSerializerFactory
{
	/**
	 * A serializer of a set in format JSON or XML (any case; anything else is XML), pageSize records
	 * a page. Query templates are not kept here: the records hold the structure's columns.
	 */
	public static PagedDataSerializer getPagedDataSerializer(String format, MboSetRemote mboSet, String osName, String queryTemplate, int pageSize)
	{
		return new PagedDataSerializer("JSON".equalsIgnoreCase(format), mboSet, osName, pageSize);
	}
}
