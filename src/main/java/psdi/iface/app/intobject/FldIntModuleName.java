package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * The Intmodule domain field is a table domain on MAXMODULES,
 * listing all modules ordered by module name.
 */

public class FldIntModuleName extends MAXTableDomain
{
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */

	public FldIntModuleName(MboValue mbv) throws MXException
	{
		super(mbv);
		setRelationship("MAXMODULES", "module = :module");
		setListCriteria("1=1");
		setListOrderBy("module asc");
	}
}
