/*
 * Restricts an object structure's end point to file-based handlers. getList shows XMLFILE end
 * points, and also FLATFILE ones when the structure named in intobjectname supports flat format
 * without alias conflicts. validate rejects any other handler with a specific message. Both
 * methods read flat support and alias conflict from ObjectStructureCache for the same structure.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.FlatFileHandler;
import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.iface.router.XMLFileHandler;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldEndPointName extends MAXTableDomain {

  public FldEndPointName( MboValue mbv ) throws MXException {
    super(mbv);
    setRelationship("MAXENDPOINT", "endpointname=:endpointname");
  }

  @Override
  public MboSetRemote getList() throws MXException, RemoteException {
    MboValue value = getMboValue();
    Mbo thisMbo = (Mbo) value.getMbo();
    MboSetRemote endPointSet = thisMbo.getMboServer().
        getMboSet("MAXENDPOINT", thisMbo.getUserInfo());
    
    String os = thisMbo.getString("intobjectname");
    boolean supp = ObjectStructureCache.getInstance().getMosInfo(os).isFlatSupported();
    boolean conf = ObjectStructureCache.getInstance().getMosInfo(os).hasAliasConflict();
    
    SqlFormat sqf = null;
    // Example: supported and no conflict lists both handlers; supported but conflicting, or
    // unsupported, lists XMLFILE only.
    if(supp && !conf)
    	sqf = new SqlFormat(this.getMboValue().getMbo(),"handlername = 'XMLFILE' or handlername = 'FLATFILE'");
    else
    	sqf = new SqlFormat(this.getMboValue().getMbo(),"handlername = 'XMLFILE'");
    
    endPointSet.setWhere(sqf.format());
    endPointSet.reset();
    // reset and moveFirst make the set fetch its rows with the new filter before it is returned.
    endPointSet.moveFirst();
    return endPointSet;
  }

  @Override
  public void validate() throws MXException, RemoteException {
    super.validate();

    MboValue value = getMboValue();
    Mbo thisMbo = (Mbo) value.getMbo();
    // An empty value is accepted without any handler check.
    if (value.isNull()) {
      return;
    }

    MboSetRemote maxEndPointset = thisMbo.getMboServer().getMboSet("MAXENDPOINT", thisMbo.getUserInfo());
    // Runs its own existence query so a missing end point raises InvalidEndPoint with the entered
    // name.
    SqlFormat sqf = new SqlFormat(thisMbo,"endpointname = :endpointname");
    maxEndPointset.setWhere(sqf.format());
    MboRemote endPointMbo = maxEndPointset.moveFirst();
    maxEndPointset.close();

    if (endPointMbo == null) {
      throw new MXApplicationException("iface", "InvalidEndPoint",new String[] {value.getString()});
    }
    // The handler type decides the outcome: XML file end points always pass, flat file ones are
    // checked, and all others are rejected.
    RouterHandler handler = Router.getHandler(value.getString());
    if(handler instanceof XMLFileHandler)
    	return;
    else if(handler instanceof FlatFileHandler) {
    	String os = thisMbo.getString("intobjectname");
    	boolean supp = ObjectStructureCache.getInstance().getMosInfo(os).isFlatSupported();
    	boolean conf = ObjectStructureCache.getInstance().getMosInfo(os).hasAliasConflict();
    	// Lack of flat support is checked first, so it takes precedence over an alias conflict.
    	if(!supp)
    		throw new MXApplicationException("iface", "notflatsupported");
    	if(conf)
    		throw new MXApplicationException("iface", "pubaliasconflict");
    	return;
    } else {
    	throw new MXApplicationException("iface", "onlyfilesupported");
    }
  }

}
