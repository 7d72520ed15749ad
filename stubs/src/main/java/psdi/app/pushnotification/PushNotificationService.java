/*
 * Platform stand-in: the push notification service ("PUSHNOTIFICATION" of MAXSERVICE). Push is not
 * rebuilt: each message is kept as a row of PUSHOUTBOX.
 */
package psdi.app.pushnotification;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class PushNotificationService extends AppService
{
	private static final long serialVersionUID = 1L;

	public PushNotificationService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * Sends a push message of an event to a user (or person) of a push project: the JSON of the
	 * record and the text shown are kept as a row of PUSHOUTBOX.
	 */
	public void sendMessageforUserId(UserInfo userInfo, String json, String userId, String message, String eventName, String projectName) throws MXException
	{
		try (Connection conn = getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("insert into pushoutbox (userid, message, json, eventname, projectname) values (?, ?, ?, ?, ?)"))
		{
			ps.setString(1, userId);
			ps.setString(2, message);
			ps.setString(3, json);
			ps.setString(4, eventName);
			ps.setString(5, projectName);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
