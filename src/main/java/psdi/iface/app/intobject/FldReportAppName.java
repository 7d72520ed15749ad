/*
 * Accepts only MAXAPPS entries whose apptype is neither OS nor WC, and lists them ordered by app
 * name.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldReportAppName extends MAXTableDomain
{
  
	public FldReportAppName(MboValue mbv) throws MXException
	{
		super(mbv);
		setRelationship("MAXAPPS", "app = :app and apptype not in ('OS', 'WC')");
		setListCriteria("apptype not in ( 'OS', 'WC')");
		setListOrderBy("app asc");
	}
	
}
