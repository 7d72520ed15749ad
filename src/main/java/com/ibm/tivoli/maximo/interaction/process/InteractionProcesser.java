package com.ibm.tivoli.maximo.interaction.process;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.obp.OBPInfo;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.InvokeChannelCache;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Runs a web-service interaction for a record: the interaction's invoke channel serializes the
 * record, its request exit (WSIORequestExit) makes the operation's request of it, the end point
 * calls the web service, and the response exit (WSIOResponseExit) makes the response into the
 * reply structure that is written back into the record.
 */
public class InteractionProcesser
{
	private final String interactionName;

	/**
	 * A processer of the interaction of a name.
	 */
	public InteractionProcesser(String interactionName)
	{
		this.interactionName = interactionName;
	}

	/**
	 * Runs the interaction for a record, which takes the response (and is saved when the
	 * interaction commits its response). The context properties INTERACTION and INTERACTIONINFO
	 * tell the exits the interaction; endpointprops give the end point the operation's SOAP
	 * action and version (SOAPACTION, SOAPVERSION) and the interaction's address (ENDPOINTURL).
	 */
	public void processInteraction(MboRemote mbo) throws MXException, RemoteException
	{
		InteractionInfo info = InteractionCache.getInstance().getInteractionInfo(interactionName);
		if (info == null || !info.isActive())
			throw new MXApplicationException("iface", "interactionnotactive", new String[] { interactionName });
		OBPInfo obp = OBPGenerator.parse(info.getObp());
		Map<String, Object> endPointProps = new HashMap<String, Object>();
		if (obp.getSoapAction() != null)
			endPointProps.put("SOAPACTION", obp.getSoapAction());
		if (obp.getSoapVersion() != null)
			endPointProps.put("SOAPVERSION", obp.getSoapVersion());
		if (info.getEndPointURL() != null && info.getEndPointURL().length() > 0)
			endPointProps.put("ENDPOINTURL", info.getEndPointURL());
		boolean owner = IntegrationContext.getCurrentContext() == null;
		IntegrationContext ctx = owner ? IntegrationContext.createCurrentContext() : IntegrationContext.getCurrentContext();
		try
		{
			ctx.setProperty("INTERACTION", interactionName);
			ctx.setProperty("INTERACTIONINFO", info);
			ctx.setProperty("endpointprops", endPointProps);
			InvokeChannelCache.getInstance().getInvokeChannel(info.getChannelName()).invoke(null, mbo, mbo, null);
			if (info.isCommitResponse())
				mbo.getThisMboSet().save();
		}
		finally
		{
			if (owner)
				IntegrationContext.destroyCurrentContext();
			else
			{
				ctx.getProperties().remove("INTERACTION");
				ctx.getProperties().remove("INTERACTIONINFO");
				ctx.getProperties().remove("endpointprops");
			}
		}
	}
}
