/*
 * Platform stand-in for multi-tenancy: a database connection that works for one tenant at a time.
 * Multi-tenancy is off by default, so the stand-in's database hands out plain connections.
 */
package com.ibm.tivoli.maximo.dbmanage.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface MTConnection extends Connection
{
	/**
	 * Makes the connection work for the tenant of a tenant code.
	 */
	void setTargetContextByName(String tenantCode) throws SQLException;
}
