/*
 * Attaches plain MboValueAdapter behavior to a field, adding no validation or actions of its own.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;

public class FldHierarchyRelation extends MboValueAdapter
{
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldHierarchyRelation(MboValue mbv)
	{
		super(mbv);
	}
}
