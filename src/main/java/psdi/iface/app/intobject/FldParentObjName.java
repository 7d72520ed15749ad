/*
 * Keeps the parent object name of a detail row in an object structure, and its lookup offers the
 * other rows of the same set. The lookup maps the list's objectid and tbname into this row's
 * parentobjid and parentobjname. initValue rebuilds the name from parentobjid, either from the
 * cached structure or from MAXINTOBJDETAIL. action matches the chosen name to a sibling row and
 * then sets parentobjid, hierarchypath and objectorder from it. validate and getList both use
 * getAllowedTableList, which is built from the other rows in the set.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.ObjectStructureCache;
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

public class FldParentObjName extends MAXTableDomain{

	public FldParentObjName(MboValue mv) {
		super(mv);
		setRelationship("TABLECOLUMN", "1=1");
		String t[] = {"parentobjid","parentobjname"};
		String s[] = {"objectid","tbname"};
		setLookupKeyMapInOrder(t, s);
	}
	
	@Override
	public void initValue() throws MXException, RemoteException 
	{
		super.initValue();
		Mbo thisMbo = this.getMboValue().getMbo();	
		if(!thisMbo.isNull("parentobjid"))
		{
			int prntObjId = thisMbo.getInt("parentobjid");
			// When the integration context holds an API property equal to 1, the name comes from
			// the cached structure detail list instead of a database read. The first detail whose
			// parent id matches supplies the name, and the method returns even when none matches,
			// leaving the value untouched.
			if(null!= IntegrationContext.getCurrentContext() && null!=IntegrationContext.getCurrentContext().getProperty("API") && IntegrationContext.getCurrentContext().getIntegerProperty("API").intValue() == 1){
			List<MosDetailInfo> detList = ObjectStructureCache.getInstance().getMosInfo(thisMbo.getString("intobjectname")).getMosDetailList();
			for(int i=0; i< detList.size(); i++)
			{
				MosDetailInfo detInfo = detList.get(i);
				if(detInfo.getParentObjId() == prntObjId)
				{
					this.getMboValue().setValue(detInfo.getParentObjName(), 11L);
					break;
				}
			}
			return;
			}
			MboSetRemote msr = null;
			try
			{
				// Otherwise it reads the MAXINTOBJDETAIL row of the same structure whose objectid
				// equals this row's parentobjid and takes that row's objectname. An empty result
				// leaves the value unchanged.
				msr = MXServer.getMXServer().getMboSet("MAXINTOBJDETAIL", thisMbo.getUserInfo());
				SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo(), " intobjectname =:1 and objectid=:2");
				sqf.setObject(1, "MAXINTOBJDETAIL", "INTOBJECTNAME", thisMbo.getString("intobjectname"));
				sqf.setObject(2, "MAXINTOBJDETAIL", "PARENTOBJID", thisMbo.getString("parentobjid"));
				String sql = sqf.format();			
				msr.setWhere(sql);
				msr.reset();			
				if(msr.isEmpty())
					return;
				MboRemote intObjDet = msr.getMbo(0);
				if(intObjDet == null)
					return;
				this.getMboValue().setValue(intObjDet.getString("objectname"), 11L);
			} finally {
				// The set is closed on every path, including the early returns inside the try.
				if(msr != null)
					msr.close();
			}
		}
	}
	
	public void action() throws MXException, RemoteException 
	{
		super.initValue();
		Mbo thisMbo = this.getMboValue().getMbo();
		// The hierarchy path is reset to the row's own object name before any parent is found, and
		// the relation is cleared on every change of parent name.
		thisMbo.setValue("hierarchypath",thisMbo.getString("objectname"),11L);
		thisMbo.setValueNull("relation", 3L);
		if(!getMboValue().isNull())
		{
			String parentobjName = getMboValue().getString();
			MboSetRemote structDetailSet = thisMbo.getThisMboSet();
			int count = structDetailSet.count();
			int maxOrder = 0;
			// The first pass takes the first other row whose objectname matches the chosen name,
			// ignoring case. Its objectid becomes parentobjid, and the path becomes parent path +
			// "/" + own path, so parent "PO" with own name "POLINE" gives "PO/POLINE". With no
			// match, parentobjid keeps its earlier value.
			for(int i =0; i < count ; i++)
			{
				MboRemote maxStructMbo = structDetailSet.getMbo(i);
				if(thisMbo == maxStructMbo) {	
					continue;
				} else {
					String objName = maxStructMbo.getString("objectname");
					if(thisMbo.isNull("parentobjid")) {						
						if(parentobjName.equalsIgnoreCase(objName))
						{
							thisMbo.setValue("parentobjid",maxStructMbo.getInt("objectid"),11L);
							thisMbo.setValue("hierarchypath", maxStructMbo.getString("hierarchypath")+ "/"+thisMbo.getString("hierarchypath"), MboConstants.NOACCESSCHECK);
							break;
						}
					} else {
						if(parentobjName.equalsIgnoreCase(objName))
						{
							thisMbo.setValue("parentobjid",maxStructMbo.getInt("objectid"),11L);
							thisMbo.setValue("hierarchypath", maxStructMbo.getString("hierarchypath")+ "/"+thisMbo.getString("hierarchypath"), MboConstants.NOACCESSCHECK);
							break;
						}
					}
				}
			}
			// The second pass finds the highest objectorder among other rows that share this
			// parentobjid, and this row takes the next number. Siblings at 1 and 3 give 4, and no
			// siblings gives 1.
			for(int i =0; i < count ; i++)
			{
				MboRemote maxStructMbo = structDetailSet.getMbo(i);
				if(thisMbo == maxStructMbo) {
					continue;
				} else if(!thisMbo.isNull("parentobjid") && thisMbo.getInt("parentobjid")==maxStructMbo.getInt("parentobjid"))
				{
					int processorder = maxStructMbo.getInt("objectorder");
					if(maxOrder<processorder)
						maxOrder=processorder;
				}
			}
			thisMbo.setValue("OBJECTORDER", maxOrder+1, 11L);
		} else {			
			// Clearing the name also clears the parent id.
			thisMbo.setValueNull("parentobjid", 11L);
		}
	}
	
	/**
	 * Maps each other row's objectid, as a string, to its objectname. The current row is skipped
	 * so it cannot be offered as its own parent, and a duplicate objectid keeps the later row's
	 * name.
	 */
	private Map<String, String> getAllowedTableList() throws MXException, RemoteException 
	{
		Map<String, String> tbMap = new HashMap<>();
		MboRemote currMbo = this.getMboValue().getMbo();
		MboSetRemote structDetailSet = currMbo.getThisMboSet();
		int count = structDetailSet.count();
		for(int i =0; i < count ; i++)
		{
			MboRemote maxStructMbo = structDetailSet.getMbo(i);
			if(currMbo == maxStructMbo) {	
				continue;
			} else {
				String tbname = maxStructMbo.getString("objectname");
				String objId = maxStructMbo.getString("ObjectId");
				tbMap.put(objId, tbname);
			}
		}
		return tbMap;
	}
	
	@Override
	public void validate() throws MXException, RemoteException
	{
		// The parent can be chosen only on a row not yet saved. A null value passes, and any other
		// value must equal, case-sensitively, the objectname of another row in the set.
		if(!this.getMboValue().getMbo().toBeAdded())
			throw new MXApplicationException("iface","cant_change_prntmbo_aftersave");
		if(this.getMboValue().isNull())
			return;
		String parentTbname = this.getMboValue().getString();
		Map tbMap = this.getAllowedTableList();
		if(!tbMap.containsValue(parentTbname)) {
			String params[] = { getMboValue().getMboValueInfo().getTitle() };
			throw new MXApplicationException("iface","InvalidTableMosDetail",params);
		}
	}
	
	public boolean hasList() {
		return true;
	}

	@Override
	public MboSetRemote getList() throws MXException, RemoteException 
	{
		// The list is built in memory as new TABLECOLUMN rows carrying objectid and tbname. It
		// follows HashMap iteration, so the order is unspecified.
		MboServerInterface service = this.getMboValue().getMbo().getMboServer();
		MboSetRemote parentObjNameSet = service.getMboSet("TABLECOLUMN", getMboValue().getMbo().getUserInfo());
		Map tableMap = this.getAllowedTableList();
		Iterator itr = tableMap.keySet().iterator();
		while(itr.hasNext())
		{
			String ObjId = (String) itr.next();
			String tbname = (String) tableMap.get(ObjId);
			MboRemote tableMbo = parentObjNameSet.addAtEnd();
			tableMbo.setValue("objectid",ObjId,11L);
			tableMbo.setValue("tbname", tbname, 11L);
		}
		return parentObjNameSet;
	}
	
}
