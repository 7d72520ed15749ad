/*
 * Platform stand-in: the base of the cron tasks, and their scheduler: each active row of
 * CRONTASKINSTANCE (its task class from CRONTASKDEF) runs cronAction again and again, waiting the
 * interval of its schedule ("30s", "5m", "1h", "1d": the first part of SCHEDULE) between runs.
 * Parameters come from CRONTASKPARAM, else from the task's declared defaults.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class SimpleCronTask
{
	private static ScheduledExecutorService scheduler;
	private static final List<SimpleCronTask> running = new ArrayList<SimpleCronTask>();

	private CrontaskInstanceRemote instance;
	private long interval = 60000L;
	private long sleepTime = -1;
	private Date lastRun;

	/**
	 * Starts every active cron task instance.
	 */
	static synchronized void startAll(MXServer server) throws MXException, RemoteException
	{
		scheduler = Executors.newScheduledThreadPool(4);
		MboSetRemote instances = server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo());
		instances.setWhere("active = 1");
		for (MboRemote inst = instances.moveFirst(); inst != null; inst = instances.moveNext())
		{
			String className = null;
			try (Connection conn = server.getDBManager().getSystemConnection();
				PreparedStatement ps = conn.prepareStatement("select classname from crontaskdef where crontaskname = ?"))
			{
				ps.setString(1, inst.getString("crontaskname"));
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
						className = rs.getString(1);
				}
				SimpleCronTask task = (SimpleCronTask) Class.forName(className).getConstructor().newInstance();
				task.interval = parseInterval(inst.getString("schedule"));
				task.setCrontaskInstance((CrontaskInstanceRemote) inst);
				task.init();
				task.start();
				running.add(task);
				task.schedule();
			}
			catch (SQLException | ReflectiveOperationException | RuntimeException e)
			{
				MXLoggerFactory.getLogger("maximo.crontask").error("Cron task " + className + " did not start", e);
			}
		}
	}

	/**
	 * Stops every running cron task.
	 */
	static synchronized void stopAll()
	{
		if (scheduler != null)
			scheduler.shutdownNow();
		for (SimpleCronTask task : running)
			task.stop();
		running.clear();
	}

	private static long parseInterval(String schedule)
	{
		String first = schedule == null ? "" : schedule.split(",")[0].trim().toLowerCase();
		if (first.isEmpty())
			return 60000L;
		long n = Long.parseLong(first.substring(0, first.length() - 1));
		switch (first.charAt(first.length() - 1))
		{
			case 'd':
				return TimeUnit.DAYS.toMillis(n);
			case 'h':
				return TimeUnit.HOURS.toMillis(n);
			case 'm':
				return TimeUnit.MINUTES.toMillis(n);
			default:
				return TimeUnit.SECONDS.toMillis(n);
		}
	}

	private void schedule()
	{
		long delay = sleepTime >= 0 ? sleepTime : interval;
		sleepTime = -1;
		scheduler.schedule(() -> {
			try
			{
				if (isOKToRun(MXServer.getMXServer()))
				{
					cronAction();
					lastRun = new Date();
				}
			}
			catch (Throwable t)
			{
				getCronTaskLogger().error(t.getMessage(), t);
			}
			if (!scheduler.isShutdown())
				schedule();
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** Hook: the task was made. */
	public void init()
	{
	}

	/** Hook: the task starts running. */
	public void start()
	{
	}

	/** Hook: the task stops. */
	public void stop()
	{
	}

	/** Hook: one run of the task. */
	public void cronAction()
	{
	}

	/** Hook: may the task run now on this server? */
	public boolean isOKToRun(MXServerRemote server)
	{
		return true;
	}

	/** Hook: the parameters the task takes, with their defaults. */
	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException
	{
		return null;
	}

	/** Hook: a record that checks parameter values. */
	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote instance) throws MXException, RemoteException
	{
		return null;
	}

	/**
	 * When the task last ran (null before its first run).
	 */
	public Date getLastRunDate()
	{
		return lastRun;
	}

	public void setCrontaskInstance(CrontaskInstanceRemote instance)
	{
		this.instance = instance;
	}

	/**
	 * The time to wait before the next run; afterwards the schedule's interval applies again.
	 */
	public void setSleepTime(long sleepTime)
	{
		this.sleepTime = sleepTime;
	}

	public String getName() throws MXException, RemoteException
	{
		return instance.getString("crontaskname");
	}

	public MXLogger getCronTaskLogger()
	{
		try
		{
			return MXLoggerFactory.getLogger("maximo.crontask." + getName());
		}
		catch (MXException | RemoteException e)
		{
			return MXLoggerFactory.getLogger("maximo.crontask");
		}
	}

	/**
	 * The value of a parameter of this instance, else its declared default.
	 */
	public String getParamAsString(String name) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select value from crontaskparam where crontaskname = ? and instancename = ? and upper(parameter) = upper(?)"))
		{
			ps.setString(1, instance.getString("crontaskname"));
			ps.setString(2, instance.getString("instancename"));
			ps.setString(3, name);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
					return rs.getString(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		CrontaskParamInfo[] params = getParameters();
		if (params != null)
			for (CrontaskParamInfo param : params)
				if (param != null && name.equalsIgnoreCase(param.getName()))
					return param.getDefault();
		return null;
	}

	public boolean getParamAsBoolean(String name) throws MXException, RemoteException
	{
		return MXFormat.stringToBoolean(getParamAsString(name));
	}

	/**
	 * The user the instance runs as (CRONTASKINSTANCE.RUNASUSERID).
	 */
	public UserInfo getRunasUserInfo() throws MXException, RemoteException
	{
		return ((SecurityService) MXServer.getMXServer().lookup("SECURITY")).getUserInfo(instance.getString("runasuserid"));
	}
}
