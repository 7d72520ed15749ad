/*
 * Decides whether an outbound event on a business object should be dropped for one publish
 * channel. The constructor resolves the channel's object structure once, and every later check
 * reads that information. filterEvent applies three checks in a fixed order. First, an optional
 * channel-specific script decides, and its answer is final. Next, the event is dropped if an
 * integration operation triggered it. Last, for a self-referencing structure, the event is dropped
 * if it comes from a nested child object.
 */
package psdi.iface.mic;

import com.ibm.tivoli.maximo.script.ScriptCache;
import com.ibm.tivoli.maximo.script.ScriptDriverFactory;
import com.ibm.tivoli.maximo.script.ScriptService;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class MaximoEventFilter 
{
	protected PublishInfo pubInfo = null;
	/**
	 * Resolved from the channel's object structure name in the constructor and reused for every
	 * event.
	 */
	protected MosInfo mosInfo = null;
	
	public MaximoEventFilter(PublishInfo pubInfo) throws MXException
	{
		this.pubInfo = pubInfo;
		mosInfo = ObjectStructureCache.getInstance().getMosInfo(pubInfo.getMosName());
	}
    
	/*
	 *The primary MOS object is returned as the event objects
	 */
	public Set<String> getEventObjects() throws MXException
	{
		Set<String> eventObjects = new HashSet<String>();
		
		// Only the primary object of the structure is returned, so the set always holds exactly
		// one name.
		eventObjects.add(mosInfo.getPrimaryMosDetailInfo().getObjectName());
	    return eventObjects;
	}
	
	/*
	 * Returns true if the event needs to be discarded for further processing.
	 * Else false
	 */
	public boolean filterEvent(MboRemote mbo)  throws MXException, RemoteException
	{
		boolean skipEvent = false;
		
		//Check if user has defined a custom script filter for this event
		//the filter script result takes precedence over the recursion check
		Boolean scriptFilterEvent = isScriptFilterEvent(mbo);
		// A non-null script answer is returned as is, even false, so the recursion and hierarchy
		// checks never run. A null answer means there was no script or the script set no result.
		if(scriptFilterEvent != null){
			return scriptFilterEvent;
		}
		
		skipEvent = stopRecurrence(mbo);
		if(skipEvent){
			return skipEvent;
		}
		
		// The hierarchy check applies only to self-referencing structures. In every other case the
		// event is kept once the recursion check passes.
		if(mosInfo.isSelfReferencing()){
			skipEvent = skipEventForHierarchy(mbo);
		}
		
		return skipEvent;
	}
	
	/*
	 *Returns true if the script executed for the event filters it for further processing
	 *False if the script explicitly says this event cant be filtered
	 *If no script for the event, it returns null
	 */
	public Boolean isScriptFilterEvent(MboRemote mbo) throws MXException, RemoteException{
		// The script name is derived from the channel name, for example channel "mxwoInterface"
		// gives "PUBLISH.MXWOINTERFACE.EVENTFILTER".
		String scriptName = "PUBLISH."+pubInfo.getPublishChannelName().toUpperCase()+".EVENTFILTER";
		// check in cache and only if script exist then handle script 
		if (ScriptCache.getInstance().getScriptInfo(scriptName) == null)
		{
			// no script exists to process, return null 
			return null;
		}

		// execute the filter script 
		Map<String, Object> context = new HashMap<String, Object>();
		try
		{
			// These context keys are the variables the filter script can read.
			context.put("ifaceName", pubInfo.getPublishChannelName());
			context.put("osName", mosInfo.getIntObjectName());
			context.put("userInfo", mbo.getUserInfo());
			context.put("interactive", mbo.getUserInfo().isInteractive());
			context.put("mbo", mbo);
			// add the service object to the context to allow the script to call back into this mbo
			ScriptService service = new ScriptService(scriptName,null,(Mbo) mbo);
			context.put("service", service);
			context.put("scriptName",scriptName);
			ScriptDriverFactory.getInstance().getScriptDriver(scriptName).runScript(scriptName,context);
			// The script reports its decision by storing a Boolean under evalresult in the shared
			// context map.
			Boolean eval = (Boolean)context.get("evalresult");
			return eval==null?null:eval.booleanValue();
		}
		finally
		{
			// Runs even when the script throws, so the map drops its references to the mbo, user
			// and service.
			context.clear();
		}
	}
	
	/*
	 * return true if the event is fired for the child/parent of current MBO
	 */
	protected boolean skipEventForHierarchy(MboRemote mbo) throws MXException, RemoteException
	{
		//if the ueser has created a self referencing MOS, ie child relationship
		//and the mbo is a child of current MBO, then since we are sending the 
		//entire hierarchy for publish channel, this event does not have to be processed
		//"skipped"
		MboRemote ownerMbo = mbo.getOwner();
		// A nested event is one whose owner has the same object name as the object itself.
		if (ownerMbo != null && ownerMbo.getName().equals(mbo.getName())) 
		{
			// this is a nested event and the MOS is self referenced so skip this event
			MicUtil.INTEGRATIONLOGGER.info("Skipping the event for mbo " + mbo.getName() + " as mbo has owner with the same name and the MOS is self referencing");
			return true;
		}
		return false;
	}
	
	/*
	 * return true if the an integration event triggered ths flow and we have to some how prevent recursion
	 */
	protected boolean stopRecurrence(MboRemote mbo) throws MXException, RemoteException
	{
		//if the event is being fired because of a integration event, stop this from firing; need to stop the recurrence scenario
		// find the integration source info in the context.  If there is no context, the event is processed
		IntegrationContext context = IntegrationContext.getCurrentContext();
		// With no integration context on the current flow, the event did not come from an
		// integration operation and is kept.
		if(context == null){
			return false;
		}else{
			// if there is a source type set, then this flow was triggered from an integration source operation - 
			// so prevent the recurrence
			if(context.getStringProperty("sourcetype") != null){
				// disallow the event to be processed
				return true;
			}
		}
		return false;
	}
	
}
