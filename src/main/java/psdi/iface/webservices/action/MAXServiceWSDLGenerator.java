/*
 * Builds the WSDL for a service whose operations come from method metadata (ServiceInfo and
 * MethodInfo loaded through MAXServiceDD), not from fixed message types. generateWsdl prepares the
 * schema, loads serviceInfo and only then calls genDefaultWsdl, because getOperationNames reads
 * serviceInfo. getOperationNames also fills wsdlOpToGlobalMethodMap, and the request and response
 * element lookups translate WSDL operation names back to method keys through that map. The element
 * lookups therefore only find entries for names that getOperationNames has already returned.
 */
package psdi.iface.webservices.action;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.webservices.DefaultWSDLGenerator;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MAXServiceWSDLGenerator extends DefaultWSDLGenerator {

	private String maxServiceName = null;

	private String methodName = null;

	private String globalMethodName = null; // --> lower-cased service name + method name

	private MAXServiceSchemaGenerator schemaGen = null;

	/**
	 * Stays null until generateWsdl loads it; getOperationNames dereferences it.
	 */
	private ServiceInfo serviceInfo = null;

	/**
	 * Maps each published WSDL operation name to its method key; entries are added only by
	 * getOperationNames.
	 */
	private Map<String, String> wsdlOpToGlobalMethodMap = new HashMap<String, String>();

	private Document schemaDoc = null;

	public MAXServiceWSDLGenerator(String serviceName, String maxServiceName,
			String methodName) throws RemoteException, MXException {
		this(serviceName, maxServiceName, methodName, null, null);
	}

	public MAXServiceWSDLGenerator(String serviceName, String maxServiceName,
			String methodName, String serviceDesc, String serviceLongDesc)
			throws RemoteException, MXException {
		this(serviceName, maxServiceName, methodName, serviceDesc,
				serviceLongDesc, null);
	}

	public MAXServiceWSDLGenerator(String serviceName, String maxServiceName,
			String methodName, String serviceDesc, String serviceLongDesc,
			String soapVersion) throws RemoteException, MXException {
		super(serviceName, serviceDesc, serviceLongDesc, soapVersion);
		this.maxServiceName = maxServiceName;
		this.methodName = methodName;
		// The key is the lower-cased service name followed by the method name as given, for
		// example "ASSET" and "moveAsset" give "assetmoveAsset". A null methodName leaves the key
		// null, which means all methods.
		if (this.methodName != null) {
			this.globalMethodName = this.maxServiceName.toLowerCase()
					+ this.methodName;
		}
		this.schemaGen = new MAXServiceSchemaGenerator(maxServiceName);
	}

	/**
	 * No method name is set here, so globalMethodName stays null and every method that is not
	 * excluded is published.
	 */
	public MAXServiceWSDLGenerator(WSRegistryInfo wsRegInfo)
			throws MXException, RemoteException {
		super(wsRegInfo);
		this.maxServiceName = wsRegInfo.getServiceName();
		this.schemaGen = new MAXServiceSchemaGenerator(maxServiceName);
	}

	public void generateWsdl() throws MXException, RemoteException {
		if (isPersisWSDL()) {
			schemaGen.generateSchema();
		} else {
			schemaDoc = schemaGen.generateSchemaAsDcoument();
		}
		// Must run before genDefaultWsdl, since the operation list is read from this service info.
		serviceInfo = MAXServiceDD.getServiceInfo(this.maxServiceName);
		genDefaultWsdl();
	}

	public String getWsdlFileName() {
		return this.getServiceName() + ".wsdl";
	}

	@Override
	protected List<String> getAllImportSchemaUrl() throws MXException {
		List<String> list = new ArrayList<String>();
		list.add(schemaGen.getSchemaUrl());
		return list;
	}

	@Override
	protected List<String> getOperationNames() throws MXException {
		List<String> list = new ArrayList<String>();
		Map<String, MethodInfo> methods = serviceInfo.getMethodInfoMap();
		// With a single method, an operation is still produced only if that method is not excluded
		// from web services; otherwise the list is empty.
		if (this.globalMethodName != null) {
			MethodInfo methodInfo = methods.get(this.globalMethodName);
			String wsdlOpName = methodInfo.getOperationName();
			if (!methodInfo.isExcludeWS()) {
				wsdlOpToGlobalMethodMap.put(wsdlOpName, this.globalMethodName);
				list.add(wsdlOpName);
			}
		} else {
			// Excluded methods are skipped, and the operations come out in whatever order the
			// method map's key set yields.
			for (String globalMethodName : methods.keySet()) {
				MethodInfo methodInfo = methods.get(globalMethodName);
				if (methodInfo.isExcludeWS()) {
					continue;
				}
				String wsdlOpName = methodInfo.getOperationName();
				wsdlOpToGlobalMethodMap.put(wsdlOpName, globalMethodName);
				list.add(wsdlOpName);
			}
		}
		return list;
	}

	@Override
	protected String getRequestElementName(String opName) throws MXException {
		return "mx:"
				+ schemaGen.getOpRequestElementName(wsdlOpToGlobalMethodMap
						.get(opName));
	}

	@Override
	protected String getResponseElementName(String opName) throws MXException {
		// A null response element name is passed on as null instead of being prefixed, so the
		// caller sees that there is no response element.
		String opRespElemName = schemaGen
				.getOpResponseElementName(wsdlOpToGlobalMethodMap.get(opName));
		return (opRespElemName == null ? null : "mx:" + opRespElemName);
	}

	@Override
	protected String getSoapAction(String opName) throws MXException {
		// When the property mxe.int.nosoapaction is true, the action is empty; otherwise, and by
		// default, it is "urn:action".
		return MicUtil.getBooleanProperty("mxe.int.nosoapaction", false) ? ""
				: "urn:action";
	}

	@Override
	protected List<Element> getAllSchemas() throws MXException {
		List<Element> schemaList = new ArrayList<Element>();
		// As in the object-structure generator, the persisted schema is read back from its file,
		// and a missing document raises schemanotfound with the file path.
		if (isPersisWSDL()) {
			schemaDoc = schemaGen.getSchemaDocument();
		}
		if (schemaDoc == null) {
			String[] params = { schemaGen.getSchemaFile().getAbsolutePath() };
			throw new MXApplicationException("iface", "schemanotfound", params);
		}
		Element schemaRoot = schemaDoc.getRootElement();
		// JDOM requires the root to be detached from its document before it can be added to the
		// WSDL.
		schemaRoot.detach();
		schemaList.add(schemaRoot);
		return schemaList;
	}
}
