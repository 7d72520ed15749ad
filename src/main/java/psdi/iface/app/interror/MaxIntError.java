package psdi.iface.app.interror;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A failed message of a queue (a row of MAXINTERROR, kept by psdi.iface.jms.MessageErrorHandler):
 * its queue, sender, service, status, delete flag and message properties, with its error
 * (relationship MAXINTERRORMSG). Delete flag 0: held; 2: its queue still tries it; 1: handled here,
 * so that its queue drops it when it comes again (and its rows go then).
 */
public class MaxIntError extends Mbo implements MaxIntErrorRemote
{
	public MaxIntError(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Checks that the message is still held as stored now: since the list was read, its queue
	 * may have processed it or taken it up again, or it may have been handled.
	 */
	public void canContinue() throws MXException, RemoteException
	{
		MboSetRemote stored = getMboSet("$STOREDERROR", "MAXINTERROR", "maxinterrorid = :maxinterrorid");
		stored.reset();
		MboRemote error = stored.getMbo(0);
		if (error == null || error.getInt("deleteflag") != 0)
			throw new MXApplicationException("iface", "holdstatus", new Object[] { getString("status") });
	}

	/**
	 * Processes the message again (see MaxIntErrorMsg.process).
	 */
	public void process() throws MXException, RemoteException
	{
		MboSetRemote messages = getMboSet("MAXINTERRORMSG");
		MboRemote message;
		for (int i = 0; (message = messages.getMbo(i)) != null; i++)
			((MaxIntErrorMsg) message).process();
	}

	/**
	 * Marks the message handled (delete flag 1).
	 */
	public void handled() throws MXException, RemoteException
	{
		setValue("deleteflag", 1L, MboConstants.NOACCESSCHECK);
		setValue("changedate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		setValue("changeby", getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK);
	}

	/**
	 * The properties the message had on its queue.
	 */
	public Map<String, String> getMessageProperties() throws MXException
	{
		Properties properties = new Properties();
		try
		{
			properties.load(new StringReader(getString("msgproperties")));
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "major", e);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String name : properties.stringPropertyNames())
			map.put(name, properties.getProperty(name));
		return map;
	}
}
