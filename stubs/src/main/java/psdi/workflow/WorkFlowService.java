/*
 * Platform stand-in for workflow: the service "WORKFLOW" (MAXSERVICE), which starts workflow
 * processes (table WFPROCESS) for records.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WorkFlowService extends AppService
{
	private static final long serialVersionUID = 1L;

	public WorkFlowService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * Starts the active revision of a process for a record: saves an active WFINSTANCE row with the
	 * process, its revision and the record's object name and unique id. A process without an active
	 * revision is an error.
	 */
	public WFInstanceRemote initiateWorkflow(String processName, MboRemote mbo) throws MXException, RemoteException
	{
		MboSetRemote processes = getMXServer().getMboSet("WFPROCESS", mbo.getUserInfo());
		processes.setQbeExactMatch(true);
		processes.setQbe("processname", processName);
		processes.setQbe("active", "1");
		MboRemote process = processes.moveFirst();
		if (process == null)
			throw new MXApplicationException("workflow", "noactiverevision", new String[] { processName });
		MboSetRemote instances = getMXServer().getMboSet("WFINSTANCE", mbo.getUserInfo());
		WFInstanceRemote instance = (WFInstanceRemote) instances.add();
		instance.setValue("processname", processName);
		instance.setValue("processrev", process.getLong("processrev"));
		instance.setValue("ownertable", mbo.getName());
		instance.setValue("ownerid", mbo.getUniqueIDValue());
		instance.setValue("active", true);
		instances.save();
		return instance;
	}
}
