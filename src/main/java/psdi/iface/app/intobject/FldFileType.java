/*
 * Checks a file-format value: XML and JSON pass as they are, FLAT passes only when its object
 * structure supports flat files and has no alias conflict, and any other value is rejected. Both
 * flags come from the owning MAXINTOBJECT record when there is one, otherwise from
 * ObjectStructureCache by intobjectname.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldFileType extends MboValueAdapter
{
	/**
	 * Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldFileType(MboValue mbv) throws MXException
	{
		super(mbv);
	}
	
		/**
	 * Validate the file type, allow to choose between XML, JSON or FLAT file formats
	 * @throws MXException
	 */
	public void validate() throws MXException, RemoteException {
		boolean supp = false;
		boolean conf = false;

		super.validate();

		MboValue value = getMboValue();
		Mbo thisMbo = value.getMbo();

		// Matching is case-sensitive, so a value such as "xml" is rejected.
		if (! (value.getString().equals("XML") || value.getString().equals("JSON")))
		{
			if (value.getString().equals("FLAT"))
			{
				if((thisMbo.getOwner() != null) && thisMbo.getOwner().getName().equals("MAXINTOBJECT"))
				{
					supp = thisMbo.getOwner().getBoolean("flatsupported");
					conf = thisMbo.getOwner().getBoolean("aliasconflict");
				}
				else
				{
					supp = ObjectStructureCache.getInstance().getMosInfo(thisMbo.getString("intobjectname")).isFlatSupported();
					conf = ObjectStructureCache.getInstance().getMosInfo(thisMbo.getString("intobjectname")).hasAliasConflict();
				}
					  	
				// Support is checked before conflict, so a structure failing both reports
				// notflatsupported.
				if(!supp)
				{
		    		throw new MXApplicationException("iface", "notflatsupported");
				}

				if(conf)
				{
		    		throw new MXApplicationException("iface", "pubaliasconflict");
				}

				return;
			}
		    		// Reached for every value other than XML, JSON or FLAT.
		    		throw new MXApplicationException("iface", "flatorxmlonly");
		}		
	}
}
