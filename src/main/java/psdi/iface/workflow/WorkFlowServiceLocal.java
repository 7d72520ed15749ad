package psdi.iface.workflow;

import javax.ejb.EJBLocalObject;

/** Local interface of the workflow service session bean. */
public interface WorkFlowServiceLocal extends EJBLocalObject
{
	public byte[] maxSecureProcessWorkflow(String loginid, String password, byte[] reqMosData, String wfName);

	public byte[] processWorkflow(byte[] reqMosData, String wfName);

	public byte[] secureProcessWorkflow(byte[] reqMosData, String wfName);
}
