/*
 * Handles the relationship name of a structure detail row. The allowed names are relationships
 * defined on the parent row's object whose destination is this row's object. action copies the
 * join flag and cardinality from the chosen relationship, validate checks the name against the
 * allowed list, and getList shows that list sorted. getParentTbName finds the parent object name
 * first in the current set and then in MAXINTOBJDETAIL.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class FldRelationName extends MAXTableDomain{

	public FldRelationName(MboValue mbv) {
		super(mbv);
		// The lookup copies the list's relation field back into this attribute.
		this.setRelationship("INTOBJRELATION", "");
		String t[] = {this.getMboValue().getName()};
		String s[] = {"relation"};	
		setLookupKeyMapInOrder(t, s);
	}
	
	public void action() throws MXException, RemoteException 
	{
		MboValue value = this.getMboValue();
		MboRemote thisMbo = value.getMbo();
		if(value.isNull())
		{
			thisMbo.setValue("relationjoinrequired", false);
			thisMbo.setValueNull("relationcardinality");		
		}
		else
		{
			// Without a parent object name nothing is derived. Otherwise the relationship is read
			// from the parent object's set info, and an unknown name raises a system error naming
			// both the relation and the parent.
			if(thisMbo.isNull("parentobjname")) {
				return;
			} else {
				MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
				MboSetInfo setInfo =  maximoDD.getMboSetInfo(thisMbo.getString("parentobjname"));
				RelationInfo relInfo = setInfo.getRelationInfo(value.getString());
				if(relInfo == null) {
					Object[] params = {value.getString(),thisMbo.getString("parentobjname")};
					throw new MXSystemException("system", "norelationship", params);	 
				}
				thisMbo.setValue("relationjoinrequired", relInfo.getDbJoinReq(), 11L);
				thisMbo.setValue("relationcardinality", relInfo.getCardinality(), 11L);
			}
		}
	}

	@Override
	public void validate() throws MXException, RemoteException 
	{
		MboValue value = this.getMboValue();
		if(value.isNull())
			return;
		String relName = value.getString();
		// The name is uppercased, then compared ignoring case with each allowed relationship. No
		// match raises InvalidRelationshipName.
		relName = relName.toUpperCase();
		List relList = getAllowedTableList();
		for(int i=0; i < relList.size(); i++)
		{
			RelationInfo relInfo = (RelationInfo)relList.get(i);
			if(relName.equalsIgnoreCase(relInfo.getName()))
				return;
		}
		String[] params = { relName };
		throw new MXApplicationException("iface","InvalidRelationshipName",params);
	}	
	
	public boolean hasList() 
	{
		return true;
	}
	
	@Override
	public MboSetRemote getList() throws MXException, RemoteException		// method to populate getlist.
	{
		MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		MboSetRemote relationSet = service.getMboSet("INTOBJRELATION", getMboValue().getMbo().getUserInfo());
		List<RelationInfo> tableList = this.getAllowedTableList();
		// The allowed relationships are sorted with RelationNameComparator, and each becomes a new
		// unsaved INTOBJRELATION row with its name and where clause.
		Collections.sort(tableList, new RelationNameComparator());
		for(int i=0; i<tableList.size();i++) 
		{
			RelationInfo relInfo = tableList.get(i);
			MboRemote relationMbo = relationSet.add();
			relationMbo.setValue("relation", relInfo.getName());
			relationMbo.setValue("relsqlwhere", relInfo.getSqlExpr());
		}
		return relationSet;
	}	
	
	private List<RelationInfo> getAllowedTableList() throws MXException, RemoteException 
	{
		List<RelationInfo> relList = new ArrayList<>();
		if(this.getMboValue().getMbo().isZombie()) // a zombie Mbo offers no relationships
			return relList;
		// getTbName throws when no object name is entered, so validate and getList fail until one
		// is chosen.
		String currentTblName = this.getTbName();
		String currentParentTblName = this.getParentTbName();
		MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		// The set is opened only to read its MboSetInfo and is closed at once. Only relationships
		// whose destination equals the current object, ignoring case, are kept. For a parent of PO
		// and a current object of POLINE, the result is PO's relationships that point to POLINE.
		MboSetRemote structTablesSet = service.getMboSet(currentParentTblName, getMboValue().getMbo().getUserInfo());
		MboSetInfo setInfo = structTablesSet.getMboSetInfo();
		structTablesSet.close();
		Iterator itr = setInfo.getRelationsInfo();
		while(itr.hasNext())
		{
			RelationInfo relInfo = (RelationInfo)itr.next();
			if(currentTblName.equalsIgnoreCase(relInfo.getDest()))
				relList.add(relInfo);
		}
		return relList;
	}
	
	private String getTbName() throws MXException, RemoteException
	{
		MboRemote thisMbo = this.getMboValue().getMbo();
		String tbname = thisMbo.getString("objectname");
		if(tbname == null || tbname.trim().length() == 0) {
			throw new MXApplicationException("iface", "entertbnamefirst");
		}
		return tbname;
	}
	
	private String getParentTbName() throws MXException, RemoteException
	{
		int prntObjId;
		MboRemote thisMbo = this.getMboValue().getMbo();
		String tbname = thisMbo.getString("objectname");
		// For a top-level row the parent is the object itself, so only relationships from the
		// object to itself qualify.
		if(thisMbo.isNull("parentobjid")) {						
			return tbname;
		} else {
			//tbname is for the current Mbo (which has a parent objectid).
			//allowed relationships are the relationships of the parent object
			prntObjId = thisMbo.getInt("parentobjid");
			MboSetRemote msr = thisMbo.getThisMboSet();
			int i = 0; //look for the parent in this set first and take its table name from there.
			// Walks the set by index until getMbo returns null.
			for (MboRemote detMbo = msr.getMbo(i);detMbo != null;detMbo = msr.getMbo(i)) {
				int objId = detMbo.getInt("objectid");
				if(objId == prntObjId)
					return detMbo.getString("objectname");
				i++;
			}
			//not found in the set, so read it from MAXINTOBJDETAIL
			MboSetRemote msr1 = MXServer.getMXServer().getMboSet("MAXINTOBJDETAIL", thisMbo.getUserInfo());
			try {
			SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo(), " intobjectname =:1 and objectid=:2");
			sqf.setObject(1, "MAXINTOBJDETAIL", "INTOBJECTNAME", thisMbo.getString("intobjectname"));
			sqf.setObject(2, "MAXINTOBJDETAIL", "OBJECTID", String.valueOf(prntObjId));
			msr1.setWhere(sqf.format());
			msr1.reset();			
			if(!msr1.isEmpty())
			   return msr1.getMbo(0).getString("objectname");
			} finally {
				msr1.close();
			}
			
			// If the parent is found nowhere, the row's own object name is used.
			return tbname;
		}
	}
}
