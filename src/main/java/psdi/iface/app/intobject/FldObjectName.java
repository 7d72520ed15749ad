package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * FldObjectName does a lookup of maxobject to find a valid object name
 * and updates the hierarchy path & MaxIntObjectDetail order.
 *
 */

public class FldObjectName extends MAXTableDomain
{
    /**
     * Constructor
     * @param mbv psdi.mbo.MboValue
     */
    public FldObjectName(MboValue mbv)
    {
        super(mbv);
        setRelationship("MAXOBJECT","objectname=:objectname");
        setErrorMessage("common","InvalidObjectName");
    }
    
	/**
	 * Validate this field.
	 *
	 * @throws MXException
	 */	
	public void validate() throws MXException, RemoteException
	{
		super.validate();
		Mbo thisMbo = getMboValue().getMbo();

		if (!thisMbo.toBeAdded())
		{
			throw new MXApplicationException("iface","cant_change_sourcembo_aftersave");
		}
	}

	/**
     * When the object name is changed, the corresponding integration
     * table name and level needs to be set and orderby is also set.
     * If the object is not yet in the selectlist,
     * it will be added with default properties;
     *
     * @throws MXException.
     */
    public void action()  throws MXException, RemoteException
    {
    	MaxIntObjectDetailRemote thismbo = (MaxIntObjectDetailRemote) getMboValue().getMbo();
    	MboRemote owner = thismbo.getOwner();
    	int prntTbId = thismbo.getInt("parentobjid");
    	String tbname = getMboValue().getString();
    	if (tbname != null && tbname.length() > 0)
    	{
		    thismbo.setValue("hierarchypath", tbname, 11L);
			if(thismbo.getMXTransaction().getString("INTLEVEL")==null||!(thismbo.getMXTransaction().getString("INTLEVEL").equals("1")))
			{
	    		String siteorgType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tbname).getSiteOrgTypeAsString();		    
	    		thismbo.setValue("tablelevel", siteorgType);
			}
		}
		else
		{
	    	// no table name, so clear the dependent values
			thismbo.setValueNull("hierarchypath",MboConstants.NOACCESSCHECK);	    		
			thismbo.setValueNull("tablelevel");
		}      	
      	MboSetRemote strDetailSet = thismbo.getThisMboSet();
    	strDetailSet.moveNext();
	    int count = strDetailSet.count();

	    boolean objectRepeated = false;
	    
		int maxOrder=0;

	    for (int i=0; i<count; i++)
	    {
	    	MboRemote strDetailMbo = strDetailSet.getMbo(i);		    	    		    	
	    	if (strDetailMbo.toBeDeleted()||strDetailMbo.equals(thismbo))continue;
	    	
    		if (strDetailMbo.getString("objectname").equalsIgnoreCase(thismbo.getString("objectname")))
			{
				objectRepeated = true;
			}
	    	
    		if (prntTbId>0 && prntTbId == strDetailMbo.getInt("parentobjid"))
    		{
    			int processorder = strDetailMbo.getInt("objectorder");
    			if (maxOrder < processorder) maxOrder = processorder;
    		}
	    }
		thismbo.setValue("OBJECTORDER", (maxOrder+1), 11L);
		thismbo.setValueNull("parentobjid", 11L);
		thismbo.setValueNull("parentobjname", 11L);
		

		if(objectRepeated)
		{
			owner.setValue("flatsupported", false, MboConstants.NOACCESSCHECK); //Set this FLAT supported checkbox to be unchecked if the same object is used more than once
		}

		if(!objectRepeated && tbname.length() > 0 && !getMboSet().getMXTransaction().getBoolean("INTEGRATION"))
		{	
		      thismbo.createNPIncludeColumns(thismbo.getString("objectname"));
		      thismbo.createNPExcludeColumns(thismbo.getString("objectname"));
		}
    }
    
	
    /**
     * @return the lookup list ordered by object name
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        MboSetRemote msr = super.getList();
        msr.setOrderBy("objectname asc");
        return msr;
    }
    
}
