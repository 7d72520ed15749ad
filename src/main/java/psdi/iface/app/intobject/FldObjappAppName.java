package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

/**
 * The APP field in INTOBJAPP is filtered to not contain following app types:
 * "APP", "OS", "WC".
 * 
 */

public class FldObjappAppName extends MAXTableDomain
{
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */

    public FldObjappAppName(MboValue mbv)
    {
        super(mbv);
        setRelationship("MAXAPPS","app = :app and apptype not in ('APP', 'OS', 'WC')");
        setListCriteria("apptype not in ('APP', 'OS', 'WC')");
        setListOrderBy("app asc");
        setErrorMessage("common", "InvalidAppName");
    }
}
