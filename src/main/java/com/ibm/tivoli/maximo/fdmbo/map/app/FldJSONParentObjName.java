/*
 * Backs a field naming a record's parent among the other JSON map detail rows of the same set, and
 * keeps the record's parent id and hierarchy path in step with it. The constructor sets up a
 * lookup whose rows carry objectid and tbname into parentobjid and this field. getList builds
 * those rows from the sibling records. validate accepts only a sibling's object name, and only on
 * a new record. action links the record to the first sibling whose name matches, and initValue
 * shows the stored parent's name on load.
 */
package com.ibm.tivoli.maximo.fdmbo.map.app;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldJSONParentObjName extends MAXTableDomain {

	public FldJSONParentObjName (MboValue mbv) {
		super(mbv);
		// The "1=1" relationship puts no filter on TABLECOLUMN; the rows actually offered come
		// from getList.
		this.setRelationship("TABLECOLUMN", "1=1" );
		String[] t = {"parentobjid", "parentobjname"};
		String[] s = { "objectid", "tbname"};
		// Pairs by position: choosing a list row copies its objectid into parentobjid and its
		// tbname into this field.
		setLookupKeyMapInOrder(t, s);
	}


	/**
	 * Override the init Value method to set the value manually
	 * 
	 */
	@Override
	public void initValue() throws MXException, RemoteException {
		super.initValue();
		Mbo thisMbo = getMboValue().getMbo();
		// With no parent id there is nothing to look up, so the field keeps what super.initValue
		// gave it.
		if (!thisMbo.isNull("parentobjid")){
			MboSetRemote msr = null;
			try {
				msr = MXServer.getMXServer().getMboSet("JSONMAPDETAIL", thisMbo.getUserInfo());
				// The parent is the JSONMAPDETAIL row of the same map whose objectid equals this
				// record's parentobjid.
				SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo(), " mapname =:1 and objectid=:2");
				sqf.setObject(1, "JSONMAPDETAIL", "MAPNAME", thisMbo.getString("mapname"));
				sqf.setObject(2, "JSONMAPDETAIL", "PARENTOBJID", thisMbo.getString("parentobjid"));
				String sql = sqf.format();
				msr.setWhere(sql);
				msr.reset();
				if(!msr.isEmpty()) {
					MboRemote intObjDet = msr.getMbo(0);	
					if(intObjDet != null) {
						getMboValue().setValue(intObjDet.getString("objectname"), 11L);
					}

				}
			} finally {
				// Closed in finally so the set is released even when the query or setValue throws.
				if (msr != null)
					msr.close();
			}
		}

	}

	/**
	 * Find the Mbo based on criteria and then set it to hidden attributes
	 * 
	 */
	public void action() throws MXException, RemoteException {
		super.initValue();
		Mbo thisMbo = getMboValue().getMbo();
		// hierarchypath is reset to the record's bare name first, so the parent prefix added below
		// is applied once and never stacks on an earlier prefix.
		thisMbo.setValue("hierarchypath", thisMbo.getString("objectname"), 11L);
		thisMbo.setValueNull("relation", 3L);

		if (!getMboValue().isNull()) {	

			String parentobjName = getMboValue().getString();
			MboSetRemote structDetailSet = thisMbo.getThisMboSet();
			int count = structDetailSet.count();
			for (int i = 0; i < count; i++) {
				MboRemote maxStructMbo = structDetailSet.getMbo(i);
				// Reference comparison skips this record so it can never become its own parent.
				if (thisMbo != maxStructMbo){
					String objName = maxStructMbo.getString("objectname");
					// Both branches act the same way: the first sibling whose objectname equals
					// the entered name, ignoring case, wins. For example, a parent with path "PO"
					// and this record named "POLINE" give parentobjid set to the parent's objectid
					// and hierarchypath "PO/POLINE".
					if (thisMbo.isNull("parentobjid")) {
						if(parentobjName.equalsIgnoreCase(objName)) {
							thisMbo.setValue("parentobjid", maxStructMbo.getInt("objectid"), 11L);
							thisMbo.setValue("hierarchypath", maxStructMbo.getString("hierarchypath") + "/" + thisMbo.getString("hierarchypath"), MboConstants.NOACCESSCHECK);
							// Later siblings with the same name are never checked; if no sibling
							// matches, parentobjid keeps its earlier value.
							return;
						}
					} else {
						if(parentobjName.equalsIgnoreCase(objName)) {
							thisMbo.setValue("parentobjid", maxStructMbo.getInt("objectid"), 11L);
							thisMbo.setValue("hierarchypath", maxStructMbo.getString("hierarchypath") + "/" + thisMbo.getString("hierarchypath"), MboConstants.NOACCESSCHECK);
							return;
						}
					}		
				}

			}

		} else {
			// Clearing the name clears the link, while hierarchypath stays as just the record's
			// own name.
			thisMbo.setValueNull("parentobjid", 11L);
		}

	}

	/**
	 * Returns the list of parent tables that will be valid dynamically.
	 */
	private Map<String,String> getAllowedTableList() throws MXException, RemoteException{

		// Keyed by objectid, so siblings sharing an objectid collapse to the last one read.
		Map<String,String> tbMap = new HashMap<String,String>();
		MboRemote currMbo = (MboRemote) getMboValue().getMbo();
		MboSetRemote structDetailSet = currMbo.getThisMboSet();
		int count = structDetailSet.count();
		for (int i = 0; i < count; i++) {
			MboRemote maxStructMbo = structDetailSet.getMbo(i);
			if (currMbo != maxStructMbo){
				String tbname = maxStructMbo.getString("objectname");
				String objId = maxStructMbo.getString("objectid");
				tbMap.put(objId, tbname);
			}

		}

		return tbMap;

	}



	@Override
	public void validate() throws MXException, RemoteException {
		// Once the record is saved the parent cannot change at all, even to empty; only new
		// records get past this check.
		if (!getMboValue().getMbo().toBeAdded()){
			MXApplicationException app = new MXApplicationException("iface", "cant_change_prntmbo_aftersave");
			throw app;
		}else if (getMboValue().isNull())
			return;
		String parentTbname = getMboValue().getString();	
		Map tableMap = getAllowedTableList();
		// containsValue compares exactly, so unlike action this check is case-sensitive.
		if(!tableMap.containsValue(parentTbname)) {
			String[] params = { getMboValue().getMboValueInfo().getTitle() };
			MXApplicationException app = new MXApplicationException("iface",
					"InvalidTableMosDetail", params);
			throw app;
		}


	}


	public boolean hasList() {
		return true;
	}

	@Override
	public MboSetRemote getList() throws MXException, RemoteException {


		MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		// The TABLECOLUMN set is filled with added rows, one per sibling, rather than by a query;
		// HashMap iteration gives them no fixed order.
		MboSetRemote parentObjNameSet = service.getMboSet("TABLECOLUMN", this.getMboValue().getMbo()
				.getUserInfo());
		Map<String,String> tableMap = getAllowedTableList();
		Iterator<String> itr = tableMap.keySet().iterator();
		while(itr.hasNext()) {
			String ObjId = itr.next();
			String tbname = tableMap.get(ObjId);
			MboRemote tableMbo = parentObjNameSet.addAtEnd();
			tableMbo.setValue("objectid",ObjId,11L);
			tableMbo.setValue("tbname",tbname,11L);

		}

		return parentObjNameSet;
	}



}
