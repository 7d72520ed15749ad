package psdi.iface.webservices;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.iface.mic.MicUtil;
import psdi.iface.webservices.action.MAXServiceWSDLGenerator;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * This class provides base functional implementation for the deployment of a
 * web service as well as undeployment of a web service.
 */
public abstract class BaseDeployer implements ServerDeployer
{

    /**
     * Deploys the webservices represented by given WSREGISTRY Mbo remote
     * 
     * @param wsMbo
     * @throws MXException
     */
    public void deployWebService (MboRemote wsMbo) throws MXException, RemoteException
    {
        Vector <MboRemote> allRegisterWebServices = new Vector <MboRemote> ();
        allRegisterWebServices.add(wsMbo);
        deployWebService(allRegisterWebServices);
    }

    /**
     * Deploys the webservices represented by given WSREGISTRY Mbo remotes
     * 
     * @param allRegisterWebServices
     * @throws MXException
     */
    public void deployWebService (Vector <MboRemote> allRegisterWebServices) throws MXException, RemoteException
    {
        processWebService(allRegisterWebServices, true);
    }

    /**
     * Undeploys the webservices represented by given WSREGISTRY Mbo remote
     * 
     * @param wsMbo
     * @throws MXException
     */
    public void undeployWebService (MboRemote wsMbo) throws MXException, RemoteException
    {
        Vector <MboRemote> allRegisterWebServices = new Vector <MboRemote> ();
        allRegisterWebServices.add(wsMbo);
        undeployWebService(allRegisterWebServices);
    }

    /**
     * Undeploys the webservices represented by given WSREGISTRY Mbo remotes
     * 
     * @param allRegisterWebServices
     * @throws MXException
     */
    public void undeployWebService (Vector <MboRemote> allRegisterWebServices) throws MXException, RemoteException
    {
        processWebService(allRegisterWebServices, false);
    }

    /**
     * This method provides appropriate implementation of deployment / undeployment depending on the specific need at the server end 
     * The deploy parameter decides whether undeployment or deployment is to be performed
     * @param allRegisterWebServices
     * @param deploy
     * @throws MXException
     */
    protected abstract void processWebService (Vector <MboRemote> allRegisterWebServices, boolean deploy)
            throws MXException, RemoteException;

    /**
     * Instantiates appropriate WSDLGenerator based upon the source of the webservice represented by webservice Mbo
     * Generates the WSDL if requested and returns the generator instance
     * 
     * @param wsMbo
     * @return the generator, or null if the source is not recognized
     * @throws MXException
     */
    protected WSDLGenerator getWSDLGenerator (MboRemote wsMbo, boolean generateWSDL) throws MXException,
            RemoteException
    {
        WSDLGenerator wsdlGen = null;
        if (wsMbo.getString("source").equals("Enterprise Service"))
        {
            // this is an enterprise service
            wsdlGen = new EnterpriseServiceWSDLGenerator(wsMbo.getString("wsname"), wsMbo.getString("extsysname"),
                    wsMbo.getString("servicename"), wsMbo.getBoolean("issynchronous"), wsMbo.getString("description"),
                    wsMbo.getString("description_longdescription"), wsMbo.getString("soapversion"));
            if (generateWSDL)
                wsdlGen.generateWsdl();
        }
        else if (wsMbo.getString("source").equals("Object Structure Service"))
        {
            // this is an object structure service
            wsdlGen = new MOSServiceWSDLGenerator(wsMbo.getString("wsname"), wsMbo.getString("servicename"), null,
                    wsMbo.getString("description"), wsMbo.getString("description_longdescription"),
                    wsMbo.getString("soapversion"));
            if (generateWSDL)
                wsdlGen.generateWsdl();
        }
        else if (wsMbo.getString("source").equals("Standard Service"))
        {
            wsdlGen = new MAXServiceWSDLGenerator(wsMbo.getString("wsname"), wsMbo.getString("servicename"), null,
                    wsMbo.getString("description"), wsMbo.getString("description_longdescription"),
                    wsMbo.getString("soapversion"));
            if (generateWSDL)
                wsdlGen.generateWsdl();
        }
        return wsdlGen;
    }

    /**
     * Creates or Deletes an entry in UDDI Registry based upon the provided WSDL Generator
     * 
     * @param wsdlGen
     * @param create
     * @throws MXException
     */
    protected void processUDDIEntry (WSDLGenerator wsdlGen, boolean create) throws MXException, RemoteException
    {
        // this step is to be done only if UDDI registry locations are specified
        String uddiRegPubURL = MXServer.getMXServer().getProperty("mxe.int.uddipuburl");
        String uddiRegInqURL = MXServer.getMXServer().getProperty("mxe.int.uddiinqurl");

        // optional parameters
        String uddiRegUserName = null;
        String uddiRegPassword = null;
        boolean bypassUDDI = true;

        if (uddiRegPubURL != null && !uddiRegPubURL.equals("") && uddiRegInqURL != null && !uddiRegInqURL.equals(""))
        {
            bypassUDDI = false;
            // we do not require these to be set
            uddiRegUserName = MXServer.getMXServer().getProperty("mxe.int.uddiname");
            uddiRegPassword = MXServer.getMXServer().getProperty("mxe.int.uddipassword");

            if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
            {
                MicUtil.INTEGRATIONLOGGER.debug("UDDI Registry Publish URL:" + uddiRegPubURL);
                MicUtil.INTEGRATIONLOGGER.debug("UDDI Registry Inquiry URL:" + uddiRegInqURL);
            }
        }

        // no uddi url specified, do nothing
        if (!bypassUDDI)
        {
            JAXRClient jaxrClient = null;
            try
            {
                jaxrClient = new JAXRClient(uddiRegInqURL, uddiRegPubURL, uddiRegUserName, uddiRegPassword);

                if (create)
                {
                    // add the tmodel
                    jaxrClient.createTModel(wsdlGen.getWsdlNSUri(), wsdlGen.getServiceDescription(), wsdlGen
                            .getWsdlUrl(), "The WSDL Interface For " + wsdlGen.getServiceName());
                }
                else
                {
                    // delete the tmodel
                    jaxrClient.deleteTModel(wsdlGen.getWsdlNSUri());
                }
            }
            finally
            {
                if (jaxrClient != null)
                    jaxrClient.releaseResources();
            }
        }
    }

    protected MXLogger getLogger ()
    {
        return (MXLoggerFactory.getLogger("maximo.integration.deployws"));
    }
}
