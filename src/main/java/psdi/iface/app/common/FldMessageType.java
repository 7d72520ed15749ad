/*
 * Field class for a message type held in the MESSAGETYPE domain, whose behavior depends on the
 * name of the record that owns the field. action() runs after a change and sets field flags and
 * clears reply fields to match the new type. validate() accepts only the types allowed for
 * MAXIFACEIN, MAXIFACEOUT or MAXIFACEINVOKE before the domain check runs. getList() narrows the
 * choice list by the same record names, so the three methods switch on that one name.
 */
package psdi.iface.app.common;

import java.rmi.RemoteException;
import java.util.Locale;

import psdi.mbo.ALNDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldMessageType extends ALNDomain
{
    public FldMessageType(MboValue mbv)
    throws MXException
    {
        super(mbv);
        setDomainId("MESSAGETYPE");
    }

    public void action()
        throws MXException, RemoteException
    {
        boolean syncReplyRequired = false;
        MboValue value = getMboValue();
        String msgType = value.getString();
        MboRemote mbo = value.getMbo();

        // A null type is rejected before any flag is changed.
        if (msgType == null) {
            throw new MXApplicationException("iface", "nomessagetype");
        }
        
    	// For the two interface records only the ifacetbname flag matters: flag 7 is set for Query
    	// and cleared for every other type, and the reply-field handling below is skipped.
    	if (mbo.getName().equals("MAXIFACEIN") || mbo.getName().equals("MAXIFACEOUT")) {        
            if (msgType.equals("Query")) {
                mbo.setFieldFlag("ifacetbname", MboConstants.READONLY, true);
            } else {
                mbo.setFieldFlag("ifacetbname", MboConstants.READONLY, false);
            }
            return;
        }
                    
        // reply fields are only used for Create and Query messages,
        // or when a synchronous key response is configured
        String syncResponse = 
        	MXServer.getMXServer().getProperty("mxe.int.keyresponse", Locale.getDefault().getLanguage());
        
        // Only the exact string "1" enables synchronous key replies; a null or any other value
        // leaves them off.
        if(syncResponse!=null && syncResponse.equals("1"))
        	syncReplyRequired = true;
        
        // For example, with mxe.int.keyresponse set to "1", an Update message still keeps flag 7
        // cleared on all three reply fields.
        if (msgType.equals("Create") || msgType.equals("Query") || syncReplyRequired) {             
            mbo.setFieldFlag("replyexitclass", MboConstants.READONLY, false);
            mbo.setFieldFlag("replyuserexitclass", MboConstants.READONLY, false);
	        mbo.setFieldFlag("replymapname", MboConstants.READONLY, false);
        } else {
            // there is no reply required so make sure to null out any
            // values set in these fields...
            mbo.setValueNull("replyexitclass", 11L);
            mbo.setValueNull("replyuserexitclass", 11L);
            mbo.setValueNull("replymapname", 11L);

            // The values are nulled first and flag 7 is set only afterwards, on the same three
            // fields.
            mbo.setFieldFlag("replyexitclass", MboConstants.READONLY, true);
            mbo.setFieldFlag("replyuserexitclass", MboConstants.READONLY, true);
            mbo.setFieldFlag("replymapname", MboConstants.READONLY, true);
         }
    }
    
    /**
     * Allowed pairs: on MAXIFACEIN, Create, Delete, Query, Sync or Update; on MAXIFACEOUT, Publish
     * or Sync; on MAXIFACEINVOKE, Invoke. Only these reach the domain check.
     */
    public void validate() throws MXException, RemoteException
    {       
        MboRemote thisMbo = getMboValue().getMbo();
        String type = getMboValue().getString();
        
        if (thisMbo.getName().equals("MAXIFACEIN")) 
        {
            // A named integration object must exist, or nomos is raised. A queryonly object
            // accepts only Query, so Create against it fails with invalidoptype.
            if (!thisMbo.isNull("intobjectname"))             
            {                
                MboRemote intObject = thisMbo.getMboSet("MAXINTOBJECT").moveFirst();
                
                if (intObject != null)              
                {                  
                    if (intObject.getBoolean("queryonly") && !type.equals("Query"))                   
                    {                                       
                        String[] params = new String[1];                     
                        params[0] = type;                     
                        throw new MXApplicationException("iface", "invalidoptype",params);                   
                    }             
                }
                else
                {                  
                    throw new MXApplicationException("iface", "nomos");             
                }          
            }
            
            if (type.equals("Create") || type.equals("Delete") || type.equals("Query") || type.equals("Sync") || type.equals("Update"))           
            {                                
                super.validate();                  
                return; 
            }       
        }  
        else if (thisMbo.getName().equals("MAXIFACEOUT"))      
        {          
            if (type.equals("Publish") || type.equals("Sync"))
            {           
                super.validate();          
                return;         
            }      
        }
        else if (thisMbo.getName().equals("MAXIFACEINVOKE"))
        {  
        	if (type.equals("Invoke"))       
            {           
        		super.validate();         
                return;          
            }
        }
                
        // Every other combination ends here, including any record name not listed above, and the
        // error carries the rejected type.
        String[] params = new String[1];       
        params[0] = type;      
        throw new MXApplicationException("iface", "invalidmessagetype", params);  
  } 
      
  public MboSetRemote getList()
  throws MXException, RemoteException  
  {       
        MboServerInterface service = getMboValue().getMbo().getMboServer();                 
        MboSetRemote set = service.getMboSet("ALNDOMAIN", getMboValue().getMbo().getUserInfo());                      
        MboRemote thisMbo = getMboValue().getMbo();                                  
        if (thisMbo.getName().equals("MAXIFACEIN")) 
        {                   
            // MAXIFACEIN lists every MESSAGETYPE value except Publish and Invoke.
            set.setWhere("domainid = 'MESSAGETYPE' and value != 'Publish' and value != 'Invoke'");
        }
        else if (thisMbo.getName().equals("MAXIFACEOUT")) 
        {                   
            set.setWhere("domainid = 'MESSAGETYPE' and (value = 'Publish' or value = 'Sync')");
        }         
        else if (thisMbo.getName().equals("MAXIFACEINVOKE"))
        {
            // For a record name not handled here, no where clause is set on the list.
            set.setWhere("domainid = 'MESSAGETYPE' and value = 'Invoke'");      
        }     
  
        // The set is advanced once before it is returned.
        set.moveNext();        
        return set;  
   }     
}
