/*
 * Loads unit-test data by sending an XML element through the integration service and, when
 * resolving to Mbos is on, turning the reply back into a record. The constructor reads the sender
 * and service attributes. load and loadMboSet both pass the first child of the test data element
 * to loadXMLDoc. loadXMLDoc takes the object structure name from the element name, processes the
 * element's bytes under an integration context, keeps the raw reply for getLoadResponse, and
 * queries the structure's primary object with the key fields from the internal response.
 */
package psdi.unittest;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.query.MboQbeXMLProcessor;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class ESTestData extends TestData
{
    /**
     * External system name passed to internalProcessExternalData, taken from the "sender"
     * attribute; it is null when the attribute is absent.
     */
    private String sender = null;
    private String service = null;
    /**
     * Reply bytes from the most recent loadXMLDoc call; null until a load has run.
     */
    private byte[] response = null;

    public ESTestData(Element testDataElem, UserInfo userInfo, psdi.unittest.TestDataSource.TestDataSet dataSet, Map<String, MboRemote> dependsCache) throws TestSetupException, AssertionFailedException
    {
        // The parent constructor runs first, so testDataElem, userInfo and testDataId are set
        // before the attributes are read here.
        super(testDataElem, userInfo, dataSet, dependsCache);
        this.sender = testDataElem.getAttributeValue("sender");
        this.service = testDataElem.getAttributeValue("service");
    }

    public MboRemote load() throws MXException, RemoteException, TestSetupException
    {
        // Only the first child element is sent; an element with no children makes get(0) throw
        // IndexOutOfBoundsException.
        Element loadXmlElem = (Element)this.testDataElem.getChildren().get(0);
        return loadXMLDoc(loadXmlElem, this.userInfo, this.testDataId);
    }

    public MboRemote loadMboSet() throws MXException, RemoteException, TestSetupException
    {
        Element loadXmlElem = (Element)this.testDataElem.getChildren().get(0);
        return loadXMLDoc(loadXmlElem, this.userInfo, this.testDataId);
    }

    public byte[] getLoadResponse()
    {
        return this.response;
    }

    protected MboRemote loadXMLDoc(Element loadXmlElem, UserInfo userInfo, String testDataId) throws MXException, RemoteException
    {
        boolean created = false;
        try
        {
            MicService micService = (MicService)lookup("MIC");
            MboRemote mbo = null;
            String elemName = loadXmlElem.getName();
            String messageType = "";
            String mosName = "";
            // The element name is a message prefix followed by the structure name, e.g.
            // "SyncMXASSET" gives messageType "Sync" and mosName "MXASSET".
            if (elemName.startsWith("Sync"))
            {
                messageType = "Sync";
                mosName = elemName.substring("Sync".length());
            }
            else
            if (elemName.startsWith("Create"))
            {
                messageType = "Create";
                mosName = elemName.substring("Create".length());
            }
            else
            if (elemName.startsWith("Update"))
            {
                messageType = "Update";
                mosName = elemName.substring("Update".length());
            }
            else
            if (elemName.startsWith("Delete"))
            {
                messageType = "Delete";
                mosName = elemName.substring("Delete".length());
            }

            UnitTestService.UTLOGGER.debug(loadXmlElem.getNamespaceURI() + " The OS name = " + mosName);
            // The object name comes from the structure's primary detail and later drives the query
            // processor.
            String objectName = ObjectStructureCache.getInstance().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectName();
            byte testData[] = this.elementToBytes(loadXmlElem);
            // A context is created only when none exists, and the flag makes the finally block
            // destroy only a context this call created, leaving any caller's context in place.
            if (IntegrationContext.getCurrentContext() == null)
            {
                IntegrationContext.createCurrentContext();
                created = true;
            }
            this.response = micService.internalProcessExternalData(testData, this.sender, this.service, userInfo, null);
            // The key reply is read from the context's "internalresponse" property, not from the
            // returned bytes; null or empty makes the load return null.
            byte internalResponse[] = (byte[])IntegrationContext.getCurrentContext().getProperty("internalresponse");
            if (internalResponse == null || internalResponse.length == 0)
            {
                UnitTestService.UTLOGGER.info("Got no response back for " + this.testDataId + " return null from load");
                return null;
            }
            // With resolving off, processing still happens and the reply stays available through
            // getLoadResponse, but no record is returned.
            if (!this.isResolveToMbos())
                return null;
            Document responseDoc = this.bytesToElement(internalResponse);
            // Expected shape is root, then a key element as its first child, then field elements;
            // a key element without children yields no query.
            java.util.List list = ((Element)responseDoc.getRootElement().getChildren().get(0)).getChildren();
            if (list == null || list.size() == 0)
                return null;
            // The field elements sit under the key element's first child, and each gets operator
            // "=" so the query matches exact key values.
            java.util.List<Element> qbelist = ((Element)((Element)responseDoc.getRootElement().getChildren().get(0)).getChildren().get(0)).getChildren();
            for (Element qbeelem : qbelist)
            {
                qbeelem.setAttribute("operator", "=");
            }

            Element keyElem = (Element)responseDoc.getRootElement().getChildren().get(0);
            MboQbeXMLProcessor xmlQbeProc = new MboQbeXMLProcessor(objectName, userInfo);
            mbo = xmlQbeProc.getMbo(keyElem);
            return mbo;
        }
        finally
        {
            // Runs on success, early return or exception, so a context created here never outlives
            // the call.
            if (created)
                IntegrationContext.destroyCurrentContext();
        }
    }
}
