/*
 * Field class for an integration object name, checked against MAXINTOBJECT through the
 * relationship set in the constructor. validate() requires the object to exist, to be used with
 * INTEGRATION, and on a MAXIFACEINDETAIL record to differ from the owner's object. action() then
 * clears ifacetbname and sets the message type flags from the object's queryonly setting.
 * getList() offers only objects whose usewith maps to INTEGRATION.
 */
package psdi.iface.app.intsrv;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldIntegrationObject extends MAXTableDomain
{
    /**
     * @param mbv MboValue
     * @throws MXException
     */
    public FldIntegrationObject(MboValue mbv)
    throws MXException
    {
        super(mbv);
        setRelationship("MAXINTOBJECT", "intobjectname=:intobjectname");
    }

    public void action()
    throws MXException, RemoteException
    {
        // An empty value gets only the base validation, and no field is changed.
        if (getMboValue().isNull())
        {
            super.validate();
            return;
        }
        MboRemote mbo = getMboValue().getMbo();
        MboRemote intObject = (MboRemote) mbo.getMboSet("MAXINTOBJECT").moveFirst();
        
        if (intObject == null)
        {
            // The error names the object that was entered but not found.
            String[] params = new String[1];
            params[0] = getMboValue().getString();
            throw new MXApplicationException("iface", "nomos", params);
        }
        
        // Detail records stop after the existence check and leave ifacetbname and messagetype as
        // they are.
        if (mbo.getName().equals("MAXIFACEINDETAIL"))
        {
            return;
        }

        // On other records, any change of object clears the previous ifacetbname value.
        mbo.setValueNull("ifacetbname", 11L);

        // A queryonly object forces the type to Query and sets flag 7 on both fields. Otherwise
        // the messagetype flag is cleared, and the ifacetbname flag follows the current type, as
        // in the message type field's own action.
        if (intObject.getBoolean("queryonly"))
        {
            mbo.setValue("messagetype", "Query", 11L);
            mbo.setFieldFlag("ifacetbname", MboConstants.READONLY, true);
            mbo.setFieldFlag("messagetype", MboConstants.READONLY, true);
        }
        else 
        {
           mbo.setFieldFlag("messagetype", MboConstants.READONLY, false);
           
           if (mbo.getString("messagetype").equals("Query"))
           {
              mbo.setFieldFlag("ifacetbname", MboConstants.READONLY, true);
           }
            else
           {
              mbo.setFieldFlag("ifacetbname", MboConstants.READONLY, false);
           }
        }
     
        return;
     }

   public void validate()
     throws MXException, RemoteException
   {
        if (getMboValue().isNull())
        {
            super.validate();
            return;
        }
        
        MboRemote mbo = getMboValue().getMbo();
        MboRemote intObject = (MboRemote) mbo.getMboSet("MAXINTOBJECT").moveFirst();
        
        if (intObject == null)
        {
            String[] params = new String[1];
            params[0] = getMboValue().getString();
            throw new MXApplicationException("iface", "nomos", params);
        }

        // usewith is turned into its internal value, so any synonym of INTEGRATION passes, and the
        // comparison ignores case.
        String useWith = getTranslator().toInternalString("INTUSEWITH", intObject.getString("usewith"));
        
        if (!useWith.equalsIgnoreCase("INTEGRATION"))
        {
            String[] params = new String[1];
            params[0] = intObject.getString("usewith");
            throw new MXApplicationException("iface", "mosusewith", params);
        }
        
        // A detail record may not repeat its owner's object; an owner with object X and a detail
        // also naming X fails with samemos.
        if (mbo.getName().equals("MAXIFACEINDETAIL") && getMboValue().getString().equals(mbo.getOwner().getString("intobjectname")))
        {
           throw new MXApplicationException("iface", "samemos");
        }
        
        super.validate();
    }
    
   public MboSetRemote getList()
        throws MXException, RemoteException
    {
        MboServerInterface service = getMboValue().getMbo().getMboServer();           
        MboSetRemote set = service.getMboSet("MAXINTOBJECT", getMboValue().getMbo().getUserInfo());              
        // The subquery matches every synonym value whose internal value is INTEGRATION, the same
        // rule validate() applies.
        set.setWhere("usewith in (select value from synonymdomain where domainid='INTUSEWITH' and maxvalue = 'INTEGRATION')");
        return set;
    }      
}
