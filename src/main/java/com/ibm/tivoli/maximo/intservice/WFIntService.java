package com.ibm.tivoli.maximo.intservice;

import psdi.iface.workflow.WorkFlowServiceBean;
import psdi.util.MXException;

/**
 * The workflow services without an EJB container: for an API key, the bean runs as the key's user.
 */
public class WFIntService
{
	public byte[] maxAPIKeySecureProcessWorkflow(String apikey, byte[] data, String wfName) throws MXException
	{
		return APIKeyCaller.bean(new WorkFlowServiceBean(), APIKeyCaller.loginOf(apikey)).secureProcessWorkflow(data, wfName);
	}
}
