package psdi.iface.migexits;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.iface.mic.StructureData;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An exit that turns the external form of a message into the structure's form (setDataIn) and
 * back (setDataOut); subclasses do the work, this one passes the message on unchanged.
 */
public class ExternalExit extends BaseExit
{
	/**
	 * Runs the inbound exit on a message.
	 */
	public final StructureData callExitsIn(UserInfo userInfo, String extSystem, String ifaceName, String ifaceType, String mosName, StructureData erData,
		MXTransaction mxTrans, String messageType) throws MXException, RemoteException
	{
		initExitsIn(extSystem, mxTrans, userInfo, ifaceName, ifaceType, mosName, messageType);
		try
		{
			conn = getMboServer().getDBConnection(userInfo.getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			return setDataIn(erData);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			if (conn != null)
				getMboServer().freeDBConnection(userInfo.getConnectionKey());
		}
	}

	/**
	 * Runs the outbound exit on a message.
	 */
	public final StructureData callExitsOut(String extSystem, String mosName, String ifaceName, StructureData irData, MXTransaction mxTrans, UserInfo userInfo,
		String ifaceType, String messageType) throws MXException, RemoteException
	{
		this.ifaceType = ifaceType;
		initExitsOut(extSystem, mosName, ifaceName, mxTrans, userInfo, messageType);
		try
		{
			conn = getMboServer().getDBConnection(userInfo.getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			return setDataOut(irData);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			if (conn != null)
				getMboServer().freeDBConnection(userInfo.getConnectionKey());
		}
	}

	/**
	 * The structure's form of an inbound message.
	 */
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		return erData;
	}

	/**
	 * The external form of an outbound message.
	 */
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		return irData;
	}
}
