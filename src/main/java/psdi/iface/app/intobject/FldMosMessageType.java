package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.ALNDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Field to store the type of transaction i.e., Create or update  for the
 * objects.
 */
public class FldMosMessageType extends ALNDomain
{
	/**
	 * default constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldMosMessageType(MboValue mbv)
	{
		super(mbv);
		setDomainId("MESSAGETYPE");
	}

	/**
	 * Initialize the value of this field.
	 * @throws MXException, RemoteException
	 */
	public void initValue() throws MXException, RemoteException 
	{
		super.initValue();

		Mbo thisMbo = getMboValue().getMbo();
		if (thisMbo.isNull("messagetype"))
		{
			MboServerInterface service = thisMbo.getMboServer();

			MboSetRemote set = service.getMboSet("ALNDOMAIN", thisMbo.getUserInfo());
			set.setWhere("domainid = 'MESSAGETYPE'");		
			set.moveNext();			
			String val = set.getMbo().getString("value");
			set.close();

			getMboValue().setValue(val,11L);
		}
	}

	/**
     * Field must have a value.
     */
    public void validate() throws MXException, RemoteException 
    {
        if (getMboValue().isNull())
            throw new MXApplicationException("iface", "nomessagetype");   
    }

    /**
     * When the message type changes, the XML of the object structure is created again.
     */
    public void action() throws MXException, RemoteException 
    {
	    MboValue value = getMboValue();
	    MboRemote mbo = value.getMbo();
	    ((MaxIntObjectRemote)mbo).createXML();
    }
}
