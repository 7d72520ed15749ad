/*
 * Platform stand-in for workflow: a running workflow instance (a record of WFINSTANCE).
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface WFInstanceRemote extends MboRemote
{
	/**
	 * Completes the wait of the instance.
	 */
	void waitComplete() throws MXException, RemoteException;
}
