package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import org.jdom.Verifier;

import psdi.dm.util.DMUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The field stores the name of the object structure.
 * The name must be a valid XML element name and must not
 * be the name of an existing application.
 *
 */

public class FldOSName extends MboValueAdapter
{
	/**
	 * Default constructor
	 * @param mbv the mbo value
	 */
	public FldOSName(MboValue mbv)
	{
		super(mbv);
	}

	/**
     * Check if the name is a valid XML element name
     * Check if the name already exists as an application
     * 
	 * @throws RemoteException 
	 * @throws MXException 
     */
    public void validate() throws MXException, RemoteException
    {
    	super.validate();
    			
    	if (getMboValue().isNull())
    	{
    		return;
    	}
    	
    	MboValue value = getMboValue();
    	MboRemote thisMbo = value.getMbo();
    	
        if (Verifier.checkElementName(value.getString()) != null)
        {
    		String[] params = {value.getString()};    		
    		throw new MXApplicationException("iface", "invalidXMLTagChar", params);
        }    	
        
        // Check if name is already exist.
	    MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		MboSetRemote appSet = service.getMboSet("MAXAPPS", thisMbo.getUserInfo());                               
		SqlFormat sqf1 = new SqlFormat(thisMbo.getUserInfo(),"app = :1"); 
		sqf1.setObject(1,"MAXAPPS","APP", value.getString());
		try
		{
		appSet.setWhere(sqf1.format());
		
		// if there exists ones with this name and we are not in an MEA transaction, throw exception
		if (!appSet.isEmpty() && !DMUtil.inMEATransaction())
		{			
			throw new MXApplicationException("iface", "appfound");
		}
		}
		finally
		{
			appSet.close();
		}
    }
}
