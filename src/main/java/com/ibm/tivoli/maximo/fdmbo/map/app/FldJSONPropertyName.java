package com.ibm.tivoli.maximo.fdmbo.map.app;

import com.ibm.tivoli.maximo.fdmbo.JSONObjectInfo;
import com.ibm.tivoli.maximo.fdmbo.JSONPropertyInfo;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldJSONPropertyName extends MAXTableDomain {
	
	private MboRemote lookupMbo = null;

	public FldJSONPropertyName(MboValue mbv) throws MXException {
		super(mbv);
		
		// setting the relationship so that the lookup is detected; the list itself is built in getList()
		setRelationship("JSONMAPPINGOBJECTS", "");
		
		setLookupKeyMapInOrder(new String[] {this.getMboValue().getName()}, new String[] {"propertyname"});
	}
	
	@Override
	public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException {
		// hold onto which mbo has been selected using the lookup, it's proper use comes in validate()
		lookupMbo = sourceMbo;
		super.setValueFromLookup(sourceMbo);
	}
	
	@Override
	public void validate() throws MXException, RemoteException {
		MboValue mbv = getMboValue();
		MboRemote mbo = mbv.getMbo();
		String value = getMboValue().getString();
		
		// if we don't have a lookup mbo that we set above in setValueFromLookup, just return
		if (lookupMbo == null) return;
		
		JSONMappingDetail det = (JSONMappingDetail)mbo.getOwner();
		JSONObjectInfo objInfo = det.getObjectInfo();
		if (objInfo == null) return;
		
		// strip the leading "$." path prefix
		String shortName = value;
		if (value.startsWith("$.")) 
			shortName = value.substring(2);
		
		String propName = shortName.replace(':', '_').replaceAll("\\s", "");
		
		propName = replaceInvalidChar(propName.toUpperCase());
		
		// get the property info object using the escaped name of the property we're looking up here
		JSONPropertyInfo propInfo = objInfo.getPropertyMap().get(propName.toUpperCase());
		
		// for outbound mappings, if there is no matching property or its name differs from what was entered
		// throw an exception, otherwise just let it go
		if ((propInfo == null || !propInfo.getName().equals(shortName))
				&& mbo.getOwner().getOwner().getString("direction").equals("Outbound")) {
			String[] params = { value, mbo.getString("propertyname") };
			throw new MXApplicationException("system", "norelationship", params);
		}		
		else {
			if (mbo.getOwner().getOwner().getString("direction").equals("Inbound")) {
				// If we know the lookupmbo is then just complete the last value with 
				// the value from the lookup mbo
				if (lookupMbo != null) {
					if (!this.getMboValue().getPreviousValue().isNull()) {
						mbo.setValue(this.getMboValue().getName(), getMboValue().getPreviousValue().asString() + lookupMbo.getString("propertyname"), 11L);
					}
					// always back the lookup mbo to null so that we don't use a previous value over again
					lookupMbo = null;
				}
				else { // if we don't know for sure the lookup mbo was selected just append the full path as it was returned
					if (!this.getMboValue().getPreviousValue().isNull()) {
						mbo.setValue(this.getMboValue().getName(), getMboValue().getPreviousValue().asString() + value, 11L);
					}
				}
			}
			else {
				// set the type from the property info
				mbo.setValue("type", propInfo.getMaxType(propInfo.getType()), MboConstants.NOACCESSCHECK);
			}
		}
	}
	
	public MboSetRemote getList() throws MXException, RemoteException {
		MboValue mbv = getMboValue();
		MboRemote mbo = mbv.getMbo();
		
		MboServerInterface mseverInterface = this.getMboValue().getMbo().getMboServer();
		MappingObjectsNPSet newlist = (MappingObjectsNPSet) mseverInterface.getMboSet("JSONMAPPINGOBJECTS", this.getMboValue().getMbo().getUserInfo());
		
		JSONMappingDetail det = (JSONMappingDetail)mbo.getOwner();
		JSONObjectInfo objInfo = det.getObjectInfo();
		if (objInfo == null) return newlist;
		
		String direction = mbo.getOwner().getOwner().getString("direction");

		newlist.fillProperties(objInfo, null, direction);
		
		// add the SYSDATE, SITEID and USERNAME entries for inbound mappings
		if (direction.equals("Inbound")) {
			MboRemote para1 = newlist.add(); para1.setValue("propertyname", "&SYSDATE&");
			MboRemote para2 = newlist.add(); para2.setValue("propertyname", "&SITEID&");
			MboRemote para3 = newlist.add(); para3.setValue("propertyname", "&USERNAME&");
		}
		
		return newlist;
	}
	
	public static String replaceInvalidChar(String namesrc) {
		char[] checkArray = namesrc.toCharArray();
		StringBuffer out = new StringBuffer();

		for (int xx = 0; xx < checkArray.length; xx++) {
			if (((checkArray[xx] >= 'A' && checkArray[xx] <= 'Z')
					|| (checkArray[xx] >= '0' && checkArray[xx] <= '9') || checkArray[xx] == '_' || checkArray[xx] == '$')
					&& (xx != 0 || (checkArray[xx] >= 'A' && checkArray[xx] <= 'Z')))
				out.append(checkArray[xx]);
			else
				out.append("a");
		}

		return out.toString();
	}
}
