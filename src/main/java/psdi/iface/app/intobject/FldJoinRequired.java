package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MaximoDD;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Holds whether the relationship needs a database join.
 * For reporting object structures the value is written back to the DBJOINREQUIRED
 * attribute of the relationship.
 */
public class FldJoinRequired extends MboValueAdapter
{
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldJoinRequired(MboValue mbv)
	{
		super(mbv);
	}
	
	/**
	 * The field is initialized to value from the relationship that matches
	 * the combination of RELATION and PARENTOBJNAME fields
	 * @throws MXException, RemoteException
	 */
	public void initValue() throws MXException, RemoteException 
	{
		Mbo thisMbo = getMboValue().getMbo();

		// if there is not enought info to search RELATIONSHIP table, then quit
		if(!thisMbo.isNull("relation") && !thisMbo.isNull("parentobjname"))
		{
			MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
			MboSetInfo setInfo = maximoDD.getMboSetInfo(thisMbo.getString("parentobjname"));	
			RelationInfo relInfo = setInfo.getRelationInfo(thisMbo.getString("relation"));

			if (relInfo == null) {
				Object[] params = {thisMbo.getString("relation"),
					   			   thisMbo.getString("parentobjname")};
		  		throw new MXSystemException("system", "norelationship", params);
			}
		
			getMboValue().setValue(relInfo.getDbJoinReq(), 11L);
		}
	}

	/** 
	 * If the owner's "use with" value is "REPORTING", the join required value and the
	 * cardinality are written to the relationship the reporting relation belongs to
	 * @throws MXException, RemoteException
	 */
	public void action() throws MXException, RemoteException 
	{
		int isRequired = getMboValue().getInt();
		Mbo thisMbo = getMboValue().getMbo();
		boolean isReporting = getTranslator().toInternalString("INTUSEWITH",thisMbo.getOwner().getString("usewith")).equalsIgnoreCase("REPORTING");

		if(!isReporting)
			return;
		// if there is not enought info to search RELATIONSHIP table, then quit out of the field
		if(!thisMbo.isNull("relation") && !thisMbo.isNull("parentobjname"))
		{
			MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
			MboSetInfo setInfo = maximoDD.getMboSetInfo(thisMbo.getString("parentobjname"));	
			RelationInfo relInfo = setInfo.getRelationInfo(thisMbo.getString("relation"));

			if (relInfo == null) {
				Object[] params = {thisMbo.getString("relation"),
					   			   thisMbo.getString("parentobjname")};
		  		throw new MXSystemException("system", "norelationship", params);
			}
			
			MboSetRemote relationSet= thisMbo.getMboSet("MAXRELATIONSHIP_ROS");
			SqlFormat sqf = new SqlFormat("parent=:1");
			sqf.setObject(1, "MAXRELATIONSHIP", "PARENT", relInfo.getSrc());  
			relationSet.setWhere(sqf.format());
			relationSet.reset();
			
			// may be null when no relationship row is found
			MboRemote relation = relationSet.getMbo(0);  
			if(relation != null){
				relation.setValue("dbjoinrequired", isRequired, MboConstants.NOACCESSCHECK);
				// set cardinality
				relation.setValue("cardinality", thisMbo.getString("relationcardinality"), MboConstants.NOACCESSCHECK); 
			}
			
			relationSet.close();
		}	
	}
}
