/*
 * Set of object structure records, creating a MaxIntObject for each row and reloading the object
 * structure cache after commit. Outside an MEA transaction the reload is skipped only when the
 * integration context marks a WSIO transaction with "1". Inside one it happens only when the
 * context flags INTCACHEREFRESHNEEDED as "1".
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.dm.util.DMUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MaxIntObjectSet extends MboSet
	implements MaxIntObjectSetRemote
{
	public MaxIntObjectSet(MboServerInterface ms)
		throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms)
		throws MXException, RemoteException
	{
		return new MaxIntObject(ms);
	}

	// After commit the object structure cache is reloaded; inside an MEA transaction only when a refresh was requested.
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		// With no current context, wsioTxn stays null and, outside an MEA transaction, the cache
		// is still reloaded.
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		String wsioTxn = null;
		if(ctx != null){
			wsioTxn=(String)ctx.getProperty("WSIOTXN");
		}		

	    if (!DMUtil.inMEATransaction(getMXTransaction())) {
	      	// no reload here for WSIO transactions
	    	if((wsioTxn == null || (wsioTxn != null && !wsioTxn.equals("1")))){
	    		MXServer.getMXServer().reloadMaximoCache(ObjectStructureCache.getInstance().getName(), true);
	    	}
	    }else if (null != ctx && "1".equals((String)ctx.getProperty("INTCACHEREFRESHNEEDED"))){
	      	MXServer.getMXServer().reloadMaximoCache(ObjectStructureCache.getInstance().getName(), true);
	    }
	}
}
