package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Validate table.
 * Check for alias conflict. (concern about properties file including select list fields of the same object.)
 */
public class FldMosFlatSupported  extends MboValueAdapter
{
	/**
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosFlatSupported(MboValue mbv)
	{
		super(mbv);
	}
	
	/**
	 * prevent from changing the mos from flat supported to xml only.
	 * @throws MXException , RemoteException
	 */
	public void validate() throws MXException, RemoteException {

		Mbo thisMbo = getMboValue().getMbo();
		
		if((!thisMbo.toBeAdded())
				&& getMboValue().getInitialValue().asBoolean()
				&& !getMboValue().getBoolean())
		{
				throw new MXApplicationException("iface","cannotchange_flatsupported");
		}
	}
	
	/**
	 * Resets the alias conflict flag or checks for object details with the same object.
	 * @throws MXException, RemoteException
	 */
	public void action() throws MXException, RemoteException 
	{
		MaxIntObject thisMbo = (MaxIntObject)getMboValue().getMbo();		
				
		if (!getMboValue().getBoolean())
		{				
			// Initialize value.
			thisMbo.setValue("aliasconflict", false, 11L);
		}

		if (getMboValue().getBoolean())
		{				
			// Same object names as the same column name.
			thisMbo.hasSameObjectDetails();
		}
	}
}
