/*
 * Represents an alias row under a structure detail. add copies intobjectname, objectid and
 * hierarchypath from the owner, and init makes fields read-only. save is refused when
 * isBotcInstalled is true, and undelete is refused while the owner is marked for deletion. modify
 * marks the owner as modified, intobjectname is skipped on copy, and propagateKeyValue fills it
 * in.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxIntObjAlias extends Mbo
{
	public MaxIntObjAlias(MboSet ms) throws RemoteException 
	{
		super(ms);
	}
	
	@Override
	public void init() throws MXException 
	{
		super.init();
		try
		{
			MboRemote owner = getOwner();
			
			// On a saved row, fields are locked only when the owner has its own owner. Name is
			// also locked when that top structure is not userdefined.
			if ( !toBeAdded() )
			{				
			    //Read-only only when the owner itself has an owner
				if ( owner != null && owner.getOwner() != null )
				{	
					String readOnlySysDef[] = {"intobjectname", "objectid"};
					this.setFieldFlag(readOnlySysDef, MboConstants.READONLY, true);
					
					MboRemote structure = owner.getOwner();	
					if ( !structure.getBoolean("userdefined") )
					{
						String readOnlyUserDef[] = {"name"};					
						this.setFieldFlag(readOnlyUserDef, MboConstants.READONLY, true);						
					}
					
				}
			} 
			else 
			{
				// On a new row, intobjectname and objectid are always read-only because add fills
				// them from the owner.
				String readOnlySysDef[] = {"intobjectname", "objectid"};
				this.setFieldFlag(readOnlySysDef, MboConstants.READONLY, true);
			}
				
		}
		catch(Exception e)
		{	  		  
			// Any failure, remote ones included, is logged and then rethrown as a single
			// application error.
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "cannot_initialise_structure");
		}
	}

	public void add() throws MXException, RemoteException
	{
		MboRemote owner = this.getOwner();
		// add needs a non-null owner and copies its keys and path.
		this.setValue("intobjectname", owner.getString("intobjectname"), 11L);
		this.setValue("objectid",owner.getString("objectid"), 11L);
		this.setValue("hierarchypath",owner.getString("hierarchypath"), 11L);
	}
	
	@Override
	public void save() throws MXException, RemoteException
	{
		if(MXServer.isBotcInstalled()){
			throw new MXApplicationException("iface", "cannotmodifynonconfigos"); 
		}
		super.save();
	}
	
	@Override
	public void undelete() throws MXException, RemoteException {
		MboRemote owner = this.getOwner();
		// Undelete is refused while the owner is marked for deletion.
		if(owner != null && owner.toBeDeleted()) {
			throw new MXApplicationException("iface", "cannotundelete"); 
		}
		super.undelete();
	}
	
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException
	{
		// intobjectname is not copied, and propagateKeyValue sets it when the new parent's key is
		// propagated.
		if(mvi.getName().equalsIgnoreCase("INTOBJECTNAME"))
			return true;
		return false;
	}
	
	public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException 
	{
		if (keyName.equalsIgnoreCase("intobjectname")) 
		{
			this.setValue("intobjectname", keyValue, 11L);
		} 
	}
	
	@Override
	public void modify() throws MXException, RemoteException 
	{
		// super.modify is not called, so only the owner, if any, is marked as modified.
		if (this.getOwner() != null) 
		{
			Mbo owner = (Mbo)this.getOwner();
			owner.modify();		
		}
	}	
	
}
