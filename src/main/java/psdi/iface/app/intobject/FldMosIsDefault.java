package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * On default flag, check if another OS under this APP is default for its useWith
 * 
 */
public class FldMosIsDefault extends MboValueAdapter
{
	MboRemote appMbo = null;

	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosIsDefault(MboValue mbv)
	{
		super(mbv);
	}

	/** 
	 * Check if another OS under this APP is default for its useWith. Prompt user if yes.
	 * @throws MXException, RemoteException
	 */
	public void action() throws MXException, RemoteException 
	{
		if (!getMboValue().getBoolean())
		  	return;

	    MboRemote thisMbo = getMboValue().getMbo();

	    if (thisMbo.isNull("app"))
       	   	throw new MXApplicationException("iface", "missingurl", 
       	   	        new String[] {thisMbo.getMboValueInfoStatic("app").getTitle()});

	    if (!thisMbo.getUserInfo().isInteractive())
	    { 
	    	// no prompt will be given here. Here just reset default one as not default
	    	appMbo = getDefaultMbo();
	    	if(appMbo != null) {
	    		appMbo.setValue("isdefault", false, 11L);
	    		appMbo.getThisMboSet().setMXTransaction(thisMbo.getMXTransaction()); // in same transaction as thisMbo
	    	}
	    	
	    } else {
	    	// prompt to reset
		    int userInput = MXApplicationYesNoCancelException.getUserInput("HasDefaultOS", MXServer.getMXServer(), thisMbo.getUserInfo());
		    switch (userInput)
		    {
		    	case -1:
		    		// no answer yet: ask the user if another default exists
		    		appMbo = getDefaultMbo(); // this might be null because you don't have one anymore
		    		if(appMbo != null) {
		    			String [] params = {appMbo.getString("app"), appMbo.getString("intobjectname")};
		    			appMbo.getThisMboSet().close();
		    			throw new MXApplicationYesNoCancelException("HasDefaultOS","iface",
		    				"AppHasDefaultOS", params);
		    		}
					break;
		    	case 8:
		    	    appMbo = getDefaultMbo(); // the answer may come without the question in this field
		    	    if(appMbo != null) {
		    	    	appMbo.setValue("isdefault", false, 11L);
		    	    	appMbo.getThisMboSet().setMXTransaction(thisMbo.getMXTransaction()); // in same transaction as thisMbo
		    	    }
					break;
		    	case 16:
	    	    	thisMbo.setValue("isdefault", false, 11L);
		    		break;
		    }	    	
	    }
	}
	
	
	/** 
	 * Helper method to return MboRemote of the OS that is currently default for its use with
	 * 
	 */
	public MboRemote getDefaultMbo () throws MXException, RemoteException
	{
		MboRemote thisMbo = this.getMboValue().getMbo();   
		MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		MboSetRemote appSet = service.getMboSet("MAXINTOBJAPP", thisMbo.getUserInfo());
                               
		SqlFormat sqf1 = new	SqlFormat(thisMbo.getUserInfo(),"app = :1 and isdefault = 1 and usewith=:2"); 
		sqf1.setObject(1,"MAXINTOBJAPP","APP", thisMbo.getString("app"));
		sqf1.setObject(2,"MAXINTOBJAPP","USEWITH", thisMbo.getString("usewith"));
        appSet.setWhere(sqf1.format());
        
        MboRemote defMbo = appSet.getMbo(0);
        if (defMbo == null)
        	appSet.close();
        return defMbo;
	}
}
