/*
 * Keeps a relationship's cardinality field in step with the data dictionary. initValue reads the
 * cardinality that the dictionary records for the relation on the parent object. action writes the
 * current value and the join flag back to the matching MAXRELATIONSHIP row, but only for reporting
 * object structures. Both steps need relation and parentobjname to be set, and both throw
 * norelationship when the parent object has no such relation.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MaximoDD;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomain;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class FldCardinality extends SynonymDomain {

	public FldCardinality(MboValue mbv) {
		super(mbv);
		setDomainId("RPTCARDINALITY");
	}
	
	@Override
	public void initValue() throws MXException, RemoteException
	{
		Mbo thisMbo = (Mbo) getMboValue().getMbo();

		if (!thisMbo.isNull("relation") && !thisMbo.isNull("parentobjname"))
		{
			MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
			// The relation is looked up on the parent object's set info, not on this record's own
			// object.
			MboSetInfo setInfo = maximoDD.getMboSetInfo(thisMbo.getString("parentobjname"));
			RelationInfo relInfo = setInfo.getRelationInfo(thisMbo.getString("relation"));
			
			if (relInfo == null)
			{
				Object[] params = { thisMbo.getString("relation"), thisMbo.getString("parentobjname") };
				throw new MXSystemException("system", "norelationship", params);
			}
			
			// The field is filled from the dictionary, so a user's entry never supplies the
			// initial value.
			getMboValue().setValue(relInfo.getCardinality(), 11L);
		}
	}
	
	@Override
	public void action() throws MXException, RemoteException
	{
		Mbo thisMbo = (Mbo) getMboValue().getMbo();
		MboRemote owner = thisMbo.getOwner();
		
		if (owner instanceof MaxIntObject)
		{
			// usewith is translated to its internal value before the comparison, so any synonym
			// that maps to REPORTING qualifies.
			boolean isReporting = this.getTranslator().toInternalString("INTUSEWITH", owner.getString("usewith")).equalsIgnoreCase("REPORTING");
			
			if (isReporting && !thisMbo.isNull("relation") && !thisMbo.isNull("parentobjname"))
			{
				MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
				MboSetInfo setInfo = maximoDD.getMboSetInfo(thisMbo.getString("parentobjname"));
				RelationInfo relInfo = setInfo.getRelationInfo(thisMbo.getString("relation"));
				
				if (relInfo == null)
				{
					Object[] params = { thisMbo.getString("relation"), thisMbo.getString("parentobjname") };
					throw new MXSystemException("system", "norelationship", params);
				}
				
				MboSetRemote relationSet = thisMbo.getMboSet("MAXRELATIONSHIP_ROS");
				// The row is chosen by parent, bound to the relation's getSrc value, and SqlFormat
				// handles the quoting.
				SqlFormat sqf = new SqlFormat("parent=:1");
				sqf.setObject(1, "MAXRELATIONSHIP", "PARENT", relInfo.getSrc());
				relationSet.setWhere(sqf.format());
				// reset requeries the set so the new where clause takes effect before getMbo.
				relationSet.reset();
				
				MboRemote relation = relationSet.getMbo(0);
				// Only the first matching row is updated; if none matches, nothing is written.
				if (relation != null)
				{
					// The writes skip access checks, and dbjoinrequired is copied from this
					// record's relationjoinrequired.
					relation.setValue("cardinality", getMboValue().getString(), MboConstants.NOACCESSCHECK);
					relation.setValue("dbjoinrequired", thisMbo.getInt("relationjoinrequired"), MboConstants.NOACCESSCHECK);
				}
				
				// The set is closed once the write is done.
				relationSet.close();
			}
		}
	}

}
