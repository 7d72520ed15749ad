package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * INTOBJECT is query only,
 * check the references of the object structure
*/
public class FldMosQueryOnly extends MboValueAdapter
{
	
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosQueryOnly(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * check the references when the object structure is set to query only
	 * @throws MXException, RemoteException
	 */
	public void validate() throws MXException, RemoteException 
	{	  		
		MaxIntObject thisMbo = (MaxIntObject)getMboValue().getMbo();

		if(getMboValue().getBoolean()) {
			thisMbo.checkReference();
		}
	}
}
