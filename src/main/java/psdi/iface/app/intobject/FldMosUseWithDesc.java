package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This field is not a synonym domain. It holds the description of the
 * use with type of the INTOBJECT.
*/
public class FldMosUseWithDesc extends MAXTableDomain
{	
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosUseWithDesc(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * field value is initialized from the synonym domain of the other field, which is usewith.
	 * 
	 */
	public void initValue() throws MXException, RemoteException 
	{
		super.initValue();

		Mbo thisMbo = getMboValue().getMbo();
		if (!thisMbo.isNull("usewith"))
		{
			MboServerInterface service = thisMbo.getMboServer();
			String useWith = getTranslator().toInternalString("INTUSEWITH", thisMbo.getString("usewith"));			
			MboSetRemote synDomSet = service.getMboSet("SYNONYMDOMAIN", thisMbo.getUserInfo());
			try
			{
			SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo()," domainid =:1 and maxvalue=:2");
			sqf.setObject(1,"SYNONYMDOMAIN","DOMAINID", "INTUSEWITH");
			sqf.setObject(2,"SYNONYMDOMAIN","MAXVALUE", useWith);
			synDomSet.setWhere(sqf.format());
			synDomSet.reset();
	    	if (synDomSet.isEmpty()) // If synDomSet is empty then throw an exception.
	    	{
	    		throw new MXApplicationException("iface", "wrongUseWithDomainValue");
	    	}else{
	    		// value from description field is used as the value of this field
	    		String desc = synDomSet.getMbo(0).getString("description");    		
	    		getMboValue().setValue(desc,11L);
    	    }
			}
			finally
			{
				synDomSet.close();
			}
		}
	}	
}
