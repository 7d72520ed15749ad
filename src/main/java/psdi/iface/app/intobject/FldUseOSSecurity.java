package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.dm.util.DMUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldUseOSSecurity extends MboValueAdapter 
{
	public FldUseOSSecurity(MboValue mbv) 
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException 
	{
		int userInput;
		MboRemote thisMbo = this.getMboValue().getMbo();
		if (!this.getMboValue().getBoolean()) //Disable security info from main table
		{
			if (!thisMbo.getUserInfo().isInteractive())
			{
				MaxIntObject intobj = (MaxIntObject) thisMbo;
				intobj.deleteApplicationEntries();
				if (!DMUtil.inMEATransaction())
				{
					//if not running inside MEA then save the changes
					intobj.getThisMboSet().save();
					intobj.getThisMboSet().reset();
				}
			}
			else
			{
				userInput = MXApplicationYesNoCancelException.getUserInput("DisableOSSecurity", MXServer.getMXServer(), thisMbo.getUserInfo());
				switch (userInput) 
				{
					case -1:
					{ // No answer yet, so ask the user.
						String params[] = {thisMbo.getString("authapp"), thisMbo.getString("intobjectname")};
						throw new MXApplicationYesNoCancelException("DisableOSSecurity", "iface",
								"disableossecurity", params);
					}
					case 2: 
					{ // Disable all authorizations
						MaxIntObject intobj = (MaxIntObject) thisMbo;
						intobj.deleteApplicationEntries();
						intobj.getThisMboSet().save();
						intobj.getThisMboSet().reset();
						break;
					}
					case 4:
					{
						thisMbo.setValue("useossecurity", this.getMboValue().getPreviousValue(), 11L);
						break;
					}
					default:
						break;
				}
			}
		}
		else
		{ //Create security info in the main table
			if (!thisMbo.getUserInfo().isInteractive())
			{
				MaxIntObject intobj = (MaxIntObject) thisMbo;
				intobj.generateApplicationEntries(false);
				if (!DMUtil.inMEATransaction())
				{
					//if not running inside MEA then save the changes
					intobj.getThisMboSet().save();
					intobj.getThisMboSet().reset();
				}
			}
			else
			{
				userInput = MXApplicationYesNoCancelException.getUserInput("EnableOSSecurity", MXServer.getMXServer(), thisMbo.getUserInfo());
				switch (userInput)
				{
					case -1:
					{ // No answer yet, so ask the user.
						String params[] = { thisMbo.getString("authapp"), thisMbo.getString("intobjectname") };
						throw new MXApplicationYesNoCancelException ("EnableOSSecurity", "iface", "enableossecurity", params); 
					}
					case 2: 
					{ // Enable all authorizations using default object config
						MaxIntObject intobj = (MaxIntObject) thisMbo;
						intobj.generateApplicationEntries(false);
						intobj.getThisMboSet().save();
						intobj.getThisMboSet().reset();
						break;
					}
					case 4: 
					{ // Cancel - reset to old value
						thisMbo.setValue("useossecurity", false, 11L);
						break;
					}
					default:
						break;
				}
				
			}
		}
	}
}
