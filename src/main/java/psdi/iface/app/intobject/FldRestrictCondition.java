/*
 * Restricts the value to CONDITION numbers whose type is a CONDTYPE synonym of EXPRESSION, and
 * lists them by condition number with the same filter. An invalid entry raises
 * InvalidConditionName, and the lookup copies conditionnum back into this field.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

public class FldRestrictCondition extends MAXTableDomain {
	
	public FldRestrictCondition(MboValue mbv) {
		super(mbv);
		setRelationship("CONDITION", "conditionnum=:restrictwhere and type in (select value from synonymdomain where domainid='CONDTYPE' and maxvalue='EXPRESSION')"); 
		setListCriteria("type in (select value from synonymdomain where domainid='CONDTYPE' and maxvalue='EXPRESSION')");
		setListOrderBy("conditionnum asc");
		setErrorMessage("common","InvalidConditionName");
		String t[] = {this.getMboValue().getName()};
		String s[] = {"conditionnum"};	
		setLookupKeyMapInOrder(t, s);
	}

}
