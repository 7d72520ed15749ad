package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomain;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Use with field is a synonym domain. The internal value saved in database is different
 * from the display value which INTOBJECT user sees on screen. When user selects display value, 
 * the internal value is implicitly set to the corresponding value in database for this 
 * synonym domain, which is usually a generic name.
 
 */
public class FldMosUseWith extends SynonymDomain
{	
	/**
	 * default constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosUseWith(MboValue mbv)
	{
		super(mbv);
		setDomainId("INTUSEWITH");
	}

	/**
	 * Sets the use with description and the flags of the app and flat supported fields.
	 * @throws MXException, RemoteException
	 */
	public void action() throws MXException, RemoteException 
	{
	    Mbo thisMbo = getMboValue().getMbo();
	    MboServerInterface service = thisMbo.getMboServer();
	    MboSetRemote synDomSet = service.getMboSet("SYNONYMDOMAIN", thisMbo.getUserInfo());
	    try {
        SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo()," domainid =:1 and value=:2");
	    sqf.setObject(1,"SYNONYMDOMAIN","DOMAINID", "INTUSEWITH");
    	sqf.setObject(2,"SYNONYMDOMAIN","VALUE", getMboValue().getString());
    	synDomSet.setWhere(sqf.format());
    	synDomSet.reset();
    	if(synDomSet.isEmpty()) // If synDomSet is empty then throw an exception.
    	{
    		throw new MXApplicationException("iface", "wrongUseWithDomainValue");
    	}else{
    		// value from description field is stored in the use with description
    		String desc = synDomSet.getMbo(0).getString("description");    		
    		thisMbo.setValue("usewithdescription",desc,11L);//INTOBJECT.USEWITHDESCRIPTION field.
    	
	         // app is required if used with reporting
    		boolean isReporting = synDomSet.getMbo(0).getString("maxvalue").equalsIgnoreCase("REPORTING");
    		thisMbo.setFieldFlag("app",MboConstants.REQUIRED,isReporting);

    		if(!synDomSet.getMbo(0).getString("maxvalue").equalsIgnoreCase("INTEGRATION"))
    		{
    			thisMbo.setValue("flatsupported", false, 11L); //Set this FLAT supported checkbox to be unchecked.
    			thisMbo.setFieldFlag("flatsupported",MboConstants.READONLY,true);//make this flag read only
    		}
    		else if(thisMbo.getBoolean("flatsupported"))
    		{
    			thisMbo.setFieldFlag("flatsupported",MboConstants.READONLY,true);//make this flag read only
    		}else{
    			thisMbo.setFieldFlag("flatsupported",MboConstants.READONLY,false);
    		}    		
    		thisMbo.setFieldFlag("app",MboConstants.REQUIRED,isReporting);
    	}
	    } finally {
	        synDomSet.close();
	    }
  	}
}
