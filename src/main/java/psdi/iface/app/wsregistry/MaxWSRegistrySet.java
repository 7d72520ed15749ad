package psdi.iface.app.wsregistry;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXObjectNotFoundException;

/**
 *
 *
 * Represents a record set of MaxWSRegistry Mbos.
 */
public class MaxWSRegistrySet extends MboSet implements MaxWSRegistrySetRemote
{
  /**
   * Constructor
   * @param ms MboServerInterface
   * @throws MXException
   * @throws RemoteException
   */
  public MaxWSRegistrySet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  boolean newRgistry = false;
  long uniqueID = 0;
  private boolean jaxws = true;
    
  public void init()throws MXException, RemoteException
  {
	//get flag for what app server this is deploying on
	String useJaxws = MXServer.getMXServer().getProperty("mxe.int.containerdeploy");
	if(useJaxws != null && useJaxws.equals("1"))
	{
	  jaxws = true;
	}
	else
	{
	  jaxws = false;
	}
  }
  

  /**
	* Get Mbo Instance
	*
	* Override method to allow the creation of MaxWSRegistry Mbos
	*
	* @param ms MboSet
	* @return A MaxWSRegistry Mbo instance
	* @throws MXException
	* @throws RemoteException
	*/
  protected Mbo getMboInstance(MboSet ms)
    throws MXException, RemoteException
  {
    return new MaxWSRegistry(ms);
  }

  /**
    * fillNewRegistry
    *
    * Populate the table with registry entries.
    *
	* @param source
	* @throws MXException
	* @throws RemoteException
    */
  public void fillNewRegistry(String source)
    throws MXException, RemoteException
  {
    newRgistry = true;

    setWhere("1=2");
	reset();

    if(source.equals("Enterprise Service"))
    {
      MboSetRemote srvSet = getMboServer().getMboSet("MAXEXTIFACEIN", getUserInfo());
      srvSet.setOrderBy("extsysname, ifacename");

      MboRemote srv = null;
      int i = 0;
      while( (srv = srvSet.getMbo(i)) != null)
      {
        String extSystem = srv.getString("extsysname");
        String ifaceName = srv.getString("ifacename");
        String wsname = extSystem+"_"+ifaceName;

        MboRemote columnMbo = addAtEnd();
        columnMbo.setValue("wsname", getServiceName(wsname, wsname, 0), 11L);
        columnMbo.setValue("source", source, MboConstants.NOACCESSCHECK);
        columnMbo.setValue("sourcename", wsname, 11L);
        columnMbo.setValue("servicename", ifaceName, 11L);
        columnMbo.setValue("extsysname", extSystem, 11L);
        i++;
      }
      srvSet.close();
    }
    if(source.equals("Object Structure Service"))
    {
      MboSetRemote srvSet = getMboServer().getMboSet("MAXINTOBJECT", getUserInfo());

      srvSet.setWhere("usewith in (select value from synonymdomain where domainid = 'INTUSEWITH' and maxvalue = 'INTEGRATION')");
      srvSet.setOrderBy("intobjectname");

      MboRemote srv = null;
      int i = 0;
      while( (srv = srvSet.getMbo(i)) != null)
      {
        String mosName = srv.getString("intobjectname");

        MboRemote columnMbo = addAtEnd();
        columnMbo.setValue("wsname", getServiceName(mosName, mosName, 0), 11L);
        columnMbo.setValue("source", source, MboConstants.NOACCESSCHECK);
        columnMbo.setValue("sourcename", mosName, 11L);
        columnMbo.setValue("servicename", mosName, 11L);
		columnMbo.setFieldFlag("issynchronous", MboConstants.READONLY, true);
		i++;
      }
      srvSet.close();
    }

    if(source.equals("Standard Service"))
    {
      MboSetRemote srvSet = getMboServer().getMboSet("MAXSERVICE", getUserInfo());
      srvSet.setOrderBy("servicename");

      MboRemote srv = null;
      int i = 0;
      
      while( (srv = srvSet.getMbo(i)) != null)
      {
        String serviceName = srv.getString("servicename");
        //determine if service name actually is a managed java bean
        try 
        {
        	ServiceInfo srvInfo = MAXServiceDD.getServiceInfo(serviceName);
        	Map<String, MethodInfo> methods = srvInfo.getMethodInfoMap();
	        //don't register service if there are not valid methods
	        if(methods.isEmpty())
	        {
	          i++;
	          continue;
	        }
	        //don't register service if no valid webservice methods
	        Set<Map.Entry<String, MethodInfo>> set = methods.entrySet();
	        boolean goodAsWS = false;
	        for (Map.Entry<String, MethodInfo> entry : set) 
	        {
	        	MethodInfo mInfo = entry.getValue();
	        	if(!mInfo.isExcludeWS())
	        	{
	        		goodAsWS = true;
	        		break;
	        	}
	        }
	        if(!goodAsWS)
	        {
        		i++;
        		continue;
	        }
	        
        }
        catch(MXObjectNotFoundException me)
        {
        	if(me.getErrorKey().equalsIgnoreCase("LookupNotFound"))
        	{
        		i++;
        		continue;
        	}
        	else
        		throw me;
        }
        MboRemote columnMbo = addAtEnd();
        columnMbo.setValue("wsname", getServiceName(serviceName, serviceName, 0), 11L);
        columnMbo.setValue("source", source, MboConstants.NOACCESSCHECK);
        columnMbo.setValue("sourcename", serviceName, 11L);
        columnMbo.setValue("servicename", serviceName, 11L);
		columnMbo.setFieldFlag("issynchronous", MboConstants.READONLY, true);
        i++;
	  }
      srvSet.close();
    }
  }
	/**
	 * This method is called when user presses the 'Deploy' button.
	 *
	 * The selected registry entries are handed to the server deployer to
	 * deploy them as Web Services.
	 *
	 */
  public void deployWebService(boolean jaxwsDeploy)throws MXException, RemoteException
  {
	if(jaxwsDeploy==false && isJaxws())
	{
		throw new MXApplicationException("iface", "not_axis_deploy");
	}
	if(jaxwsDeploy==true && isJaxws()==false)
	{
		throw new MXApplicationException("iface", "not_jaxws_deploy");
	}
    try
    {
      Vector<MboRemote> selected = getSelection();
      if (selected.size() == 0)
      {
        throw new MXApplicationException("jspmessages", "table_noselectedrows");
      }
      WSRegistryCache.getInstance().getServerDeployer().
          deployWebService(selected);
    }
    catch (MXException mxe)
    {
      throw mxe;
    }
  }

	/**
	 * This method is called when user presses the 'Undeploy' button.
	 *
	 * The selected registry entries are handed to the server deployer to
	 * undeploy the specified Web Services.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
  public void undeployWebService(boolean forJaxws)throws MXException, RemoteException
  {
	if(forJaxws == false && isJaxws())
	{
		throw new MXApplicationException("iface", "not_axis_deploy");
	}
    if(forJaxws == true && isJaxws()==false)
	{
		throw new MXApplicationException("iface", "not_jaxws_deploy");
	}
	try
    {
      Vector<MboRemote> selected = getSelection();
      if (selected.size() == 0)
      {
        throw new MXApplicationException("jspmessages", "table_noselectedrows");
      }
      WSRegistryCache.getInstance().getServerDeployer().
          undeployWebService(selected);
    }
    catch (MXException mxe)
    {
      throw mxe;
    }
  }
  
  public void convertToJAXWS() throws MXException, RemoteException{
	 
	MboRemote line = null;
	int j = 0;
	while((line = this.getMbo(j)) != null){
		
		((MaxWSRegistry)line).convertToJAXWS();
		j++;
	}
	return;
  }

  public void save() 
    throws MXException, RemoteException
  {
    if( newRgistry)
    {
      MboRemote mbo = null;
      for( int i = 0; (mbo = getMbo(i))!=null; i++)
      {
        if( !mbo.isSelected())
        {
          mbo.delete();
        }
        else
        {
          if( uniqueID == 0)
            uniqueID = mbo.getUniqueIDValue();
        }
      }
    }
    super.save();
  }

  public void commit()
  throws MXException,RemoteException
  {
      super.commit();

      MXServer.getMXServer().reloadMaximoCache(WSRegistryCache.getInstance().getName(), true);
  }

  /**
   * Returns the unique Id of the first selected new registry entry that was saved.
   * @return Unique ID for the first selected new registry entry.
   * @throws MXException
   * @throws RemoteException
   */
  public long getNewRowID() throws MXException, RemoteException{
      // this is only valid for new records which have
      // only been saved to the database (committed)
      return uniqueID;
  }
  
  public boolean isJaxws() throws MXException, RemoteException 
  {
		return jaxws;
  }

  /**
	 * Return a web service name that is not yet in the registry, appending
	 * a numeric suffix when needed.
	 *
	 * @param name String
	 * @param newName String
	 * @return String
	 * @throws MXException
	 * @throws RemoteException
	 */
	private String getServiceName(String name, String newName, int index) throws MXException,RemoteException {

		WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(newName);

		if(info != null)
		{
			index++;
			newName = name+"_"+index;
			return getServiceName(name, newName, index);
		}
		else if(MXServer.isMTEnabled())
		{
			newName += "_"+MXServer.getTenantContext();
		}

		return newName;
	}

}
