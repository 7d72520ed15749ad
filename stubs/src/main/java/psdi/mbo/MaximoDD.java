/*
 * Platform stand-in: the data dictionary: the definitions of the objects, read from the database
 * when first asked for.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaximoDD
{
	private final MXServer server;
	private final Map<String, MboSetInfo> infos = new ConcurrentHashMap<String, MboSetInfo>();
	private final Translator translator;

	public MaximoDD(MXServer server)
	{
		this.server = server;
		this.translator = new Translator(server);
	}

	/**
	 * The definition of an object (any case), or null for an unknown one.
	 */
	public MboSetInfo getMboSetInfo(String objectName) throws MXException
	{
		String name = objectName.toUpperCase();
		MboSetInfo info = infos.get(name);
		if (info == null)
		{
			try (Connection conn = server.getDBManager().getSystemConnection())
			{
				info = MboSetInfo.load(conn, name);
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
			if (info != null)
				infos.put(name, info);
		}
		return info;
	}

	public Translator getTranslator()
	{
		return translator;
	}
}
