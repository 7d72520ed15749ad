/*
 * Platform stand-in for the request log: writes one row of table REQUESTLOG per request.
 */
package com.ibm.tivoli.maximo.reqlog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class RequestLogger
{
	RequestLogger()
	{
	}

	/**
	 * Records a request: the calling component (e.g. "ENTMIF", "SOAP"), the requesting user, when,
	 * the service or resource, the HTTP method, the sizes of request and response, the error text
	 * (null on success), the HTTP status and the message (null when messages are not kept).
	 * The user the row is written as and the context (callers pass null) are not recorded.
	 */
	public void logRequest(UserInfo userInfo, String app, String userId, Date requestDate, String resourceName, String httpMethod,
		Long requestSize, Long responseSize, String errorMessage, Object context, int status, byte[] payload)
		throws RemoteException, MXException
	{
		String sql = "insert into requestlog (app, userid, requestdate, resourcename, httpmethod, requestsize, responsesize, errormsg, status, payload)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, app);
			ps.setString(2, userId);
			ps.setTimestamp(3, requestDate == null ? null : new Timestamp(requestDate.getTime()));
			ps.setString(4, resourceName);
			ps.setString(5, httpMethod);
			ps.setObject(6, requestSize);
			ps.setObject(7, responseSize);
			ps.setString(8, errorMessage);
			ps.setInt(9, status);
			ps.setBytes(10, payload);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
