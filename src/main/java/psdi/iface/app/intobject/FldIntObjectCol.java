/*
 * Gives a field the inherited MboValueAdapter behavior unchanged, with no added checks or actions.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;

public class FldIntObjectCol extends MboValueAdapter 
{
	 /**
     * Constructor
     * @param mbv psdi.mbo.MboValue
     */
	public FldIntObjectCol(MboValue mbv)
	{
		super(mbv);
	}	
}
