package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * An interface table of an external system (a row of the non-persistent MAXIFACETBDATA): the
 * enterprise service or publish channel (IFACENAME), its table (IFACETBNAME), its object structure
 * (INTOBJECTNAME) and the end point (ENDPOINTNAME) of the table.
 */
public class MaxIfaceTbData extends NonPersistentMbo
{
	public MaxIfaceTbData(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Whether an end point is one of interface tables (handler IFACETABLE).
	 */
	public boolean validateEndPoint(String endPointName) throws MXException, RemoteException
	{
		SqlFormat where = new SqlFormat("endpointname = :1 and handlername = 'IFACETABLE'");
		where.setObject(1, "MAXENDPOINT", "ENDPOINTNAME", endPointName);
		MboSetRemote endPoints = getMboServer().getMboSet("MAXENDPOINT", getUserInfo());
		try
		{
			endPoints.setWhere(where.format());
			return !endPoints.isEmpty();
		}
		finally
		{
			endPoints.close();
		}
	}
}
