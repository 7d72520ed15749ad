/*
 * Builds the WSDL for a web service over one object structure by supplying the operation names,
 * element names, SOAP action, schema import URL and schema elements through the protected methods
 * it overrides from DefaultWSDLGenerator. generateWsdl first has the schema generator either write
 * the schema (persisted mode) or build it in memory into schemaDoc, then calls genDefaultWsdl.
 * getAllSchemas reads schemaDoc, so the schema step has to come before it. Each operation name is
 * a message-type prefix followed by the structure name, and the request and response elements are
 * chosen from that prefix.
 */
package psdi.iface.webservices;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MOSServiceWSDLGenerator extends DefaultWSDLGenerator {
    protected String msgType = null; 	//--> Sync/Update/Create/Query/Delete
    													//-->null to generate all operations
    protected String mosName = null; 	//--> object structure name
    protected boolean replyRequired = false;
    protected MOSServiceSchemaGenerator schemaGen = null;
    /**
     * Looked up from ObjectStructureCache at construction; it is read only when msgType is null,
     * to decide whether the write operations are included.
     */
    private MosInfo mosInfo = null;

    /**
     * Set by generateWsdl in non-persisted mode or by getAllSchemas in persisted mode; if it is
     * still null, getAllSchemas throws schemanotfound.
     */
    protected Document schemaDoc = null;    
    
    public MOSServiceWSDLGenerator(String serviceName, String mosName, String msgType) throws MXException, RemoteException {
        this(serviceName, mosName, msgType, null, null);
    }

    public MOSServiceWSDLGenerator(String serviceName, String mosName, String msgType, String serviceDesc, String serviceLongDesc) throws MXException, RemoteException {
    	this(serviceName, mosName, msgType, serviceDesc, serviceLongDesc, null);
    }
    public MOSServiceWSDLGenerator(String serviceName, String mosName, String msgType, String serviceDesc, String serviceLongDesc, String soapVersion) throws MXException, RemoteException {
    	super(serviceName, serviceDesc, serviceLongDesc, soapVersion);
        this.mosName = mosName;
        this.msgType = msgType;
        this.schemaGen = new MOSServiceSchemaGenerator(mosName);
        this.mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);        
    }

    /**
     * The registry's service name is used as the object structure name, and msgType stays null, so
     * this form produces every operation the structure allows.
     */
    public MOSServiceWSDLGenerator(WSRegistryInfo wsRegInfo) throws MXException, RemoteException {
    	super(wsRegInfo);
        this.mosName = wsRegInfo.getServiceName();
        this.schemaGen = new MOSServiceSchemaGenerator(mosName);
        this.mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
    }
     
    
    public void generateWsdl() throws MXException, RemoteException {
    	// Persisted mode writes the schema out and keeps no document here; getAllSchemas reads it
    	// back later through getSchemaDocument.
    	if (isPersisWSDL()) {
    		schemaGen.generateSchema();
    	} else {
    		schemaDoc = schemaGen.generateSchemaAsDcoument();
    	}
    	genDefaultWsdl();
    }
     

    @Override
    protected List<String> getAllImportSchemaUrl() throws MXException {
    	List<String> list = new ArrayList<String>();
    	// A single schema covers every operation, so only one import URL is returned.
    	String url = schemaGen.getSchemaUrl();
    	list.add(url);
    	return list;
    }
    
    
    @Override
	protected List<String> getOperationNames() throws MXException {
		List<String> list = new ArrayList<String>();
		// With a message type, only one operation is produced, for example "Sync" with structure
		// "ITEM" gives "SyncITEM".
		if (msgType != null) {
			list.add(msgType + mosName);
		} else {
			// A query-only structure gets only the Query operation; otherwise five operations
			// follow in the order Query, Sync, Update, Create, Delete.
			boolean queryOnly = mosInfo.isQueryOnly();
			list.add("Query" + mosName);
			if (!queryOnly) {
				list.add("Sync" + mosName);
				list.add("Update" + mosName);
				list.add("Create" + mosName);
				list.add("Delete" + mosName);
			}
		}
		return list;
	}
    
    /**
     * The prefixes are tested in order and the first match picks the schema element, so
     * "CreateITEM" asks for the "Create" element and gets back that name qualified as "mx:...". A
     * name with none of the five prefixes keeps the empty string and yields just "mx:".
     */
    protected String getRequestElementName(String opName) throws MXException {
    	String schemaElementName = "";
    	if ( opName.startsWith("Sync") ) {
    		schemaElementName = schemaGen.getSchemaElementFor("Sync");
    	} else if ( opName.startsWith("Update") ) {
    		schemaElementName = schemaGen.getSchemaElementFor("Update");
    	} else if ( opName.startsWith("Create") ) {
    		schemaElementName = schemaGen.getSchemaElementFor("Create");
    	} else if ( opName.startsWith("Query") ) {
    		schemaElementName = schemaGen.getSchemaElementFor("Query");
    	} else if ( opName.startsWith("Delete") ) {
    		schemaElementName = schemaGen.getSchemaElementFor("Delete");
    	} 
    	schemaElementName = "mx:"+ schemaElementName;
    	return schemaElementName;
    }
    
    /**
     * Works like getRequestElementName but asks for the element with "Response" appended to the
     * matched prefix, for example "QueryITEM" maps to the "QueryResponse" element.
     */
    protected String getResponseElementName(String opName) throws MXException {
    	String replySchemaElementName = "";
    	if ( opName.startsWith("Sync") ) {
    		replySchemaElementName = schemaGen.getSchemaElementFor("SyncResponse");
    	} else if ( opName.startsWith("Update") ) {
    		replySchemaElementName = schemaGen.getSchemaElementFor("UpdateResponse");
    	} else if ( opName.startsWith("Create") ) {
    		replySchemaElementName = schemaGen.getSchemaElementFor("CreateResponse");
    	} else if ( opName.startsWith("Query") ) {
    		replySchemaElementName = schemaGen.getSchemaElementFor("QueryResponse");
    	} else if ( opName.startsWith("Delete") ) {
    		replySchemaElementName = schemaGen.getSchemaElementFor("DeleteResponse");
    	} 
    	replySchemaElementName = "mx:"+ replySchemaElementName;
    	return replySchemaElementName;    	
    }
    
    /**
     * Every operation shares the same action, whatever opName is.
     */
    protected String getSoapAction(String opName) throws MXException {
    	return "urn:processDocument";
    }
        
    
    protected List<Element> getAllSchemas() throws MXException {
    	List<Element> schemaList = new ArrayList<Element>();
    	if (isPersisWSDL()) {
    		schemaDoc = schemaGen.getSchemaDocument();    		
    	}
        // The error carries the absolute path of the expected schema file, so the message shows
        // where the schema was looked for.
        if (schemaDoc == null) {	            
            String [] params = {schemaGen.getSchemaFile().getAbsolutePath()};
            throw new MXApplicationException("iface", "schemanotfound", params);
        }
        Element schemaRoot = schemaDoc.getRootElement();        
        // In JDOM, an element that still has a parent cannot be added to another document, so the
        // root is detached before the caller embeds it in the WSDL.
        schemaRoot.detach();
        schemaList.add(schemaRoot);
    	return schemaList;
    }
       

}
