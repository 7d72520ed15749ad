/*
 * Platform stand-in for multi-tenancy: how a table's rows are stored, shared by the system
 * (SYSTEM) or per tenant (TENANT, rows with a TENANTID).
 */
package com.ibm.tivoli.maximo.dbmanage.connection;

public enum MTStorageType
{
	SYSTEM, TENANT;

	/**
	 * The storage type of a name (any case); SYSTEM when none is given.
	 */
	public static MTStorageType getMTStorageType(String name)
	{
		return name == null || name.trim().isEmpty() ? SYSTEM : valueOf(name.trim().toUpperCase());
	}

	/**
	 * Whether the rows are kept per tenant.
	 */
	public boolean isNotSystem()
	{
		return this != SYSTEM;
	}
}
