/*
 * Runs a named service method from an XML request and returns the XML response as bytes, inside an
 * EJB session bean. Each of the six action entry points first resolves a user, from the current
 * security context, a login and password, or the container's caller principal. The ws variants
 * first map a registered web service name to a service name. All of them then call
 * secureActionInternal, which parses the request, applies any bidi conversion and checks the root
 * namespace. It then picks the method by the root element's name, builds each argument from child
 * elements, checks the user's privilege and invokes the method by reflection. Last, it writes the
 * return value with a StAX writer and commits or rolls back one transaction. The ssNs field is set
 * at the start of each call and read while arguments are built, so it must be loaded before any
 * parameter lookup.
 */
package psdi.iface.action;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.bidi.maximo.MaximoBidiTransformer;
import psdi.iface.jms.MessageUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MBOStAXStructure;
import psdi.iface.mos.MOSStAXStructure;
import psdi.iface.mos.StAXStructure;
import psdi.iface.mos.StAXUtil;
import psdi.iface.query.MboQbeXMLProcessor;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.SchemaUtil;
import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MAXServiceSchemaGenerator;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.iface.webservices.action.SimpleJavaTypeMapper;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxPropCache;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MAXActionServiceBean implements SessionBean {
    /**
     * Given by the container through setSessionContext; only secureAction reads it, to get the
     * caller principal.
     */
    private SessionContext ctx;

    /**
     * Namespace every request must use; reloaded at the start of each secureActionInternal call
     * and used both for the root check and for finding parameter child elements.
     */
    private String ssNs;

    public MAXActionServiceBean() {
    }

    public void ejbActivate() {
    }

    public void ejbCreate() {
    }

    public void ejbRemove() {
    }

    public void ejbPassivate() {
    }

    /**
     * The container calls this before any business method, so ctx is in place by the time
     * secureAction runs.
     */
    public void setSessionContext(SessionContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Resolves the user with the no-argument SecurityUtil.getUserInfo and records its login id in
     * the integration context before running the request. MXExceptions are wrapped in
     * EJBException; RuntimeExceptions from secureActionInternal pass through unchanged.
     */
    public byte[] action(byte[] actionData, String maxServiceName) {
        try {
            UserInfo userInfo = SecurityUtil.getUserInfo();
            setUserToContext(userInfo);
            return secureActionInternal(userInfo, actionData, maxServiceName);
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
    }

    /**
     * An unknown web service name raises "unregisteredservice", which the catch below wraps in
     * EJBException. action throws EJBException rather than MXException, so this catch only sees
     * the registry failure.
     */
    public byte[] wsAction(byte[] actionData, String wsName) {
        try {
            WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
            if (info == null) {
                String[] params = { wsName };
                throw new MXApplicationException("iface", "unregisteredservice", params);
            }
            return action(actionData, info.getServiceName());
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
    }

    /**
     * User can use login and password to perform the MAX action. 
     */
    public byte[] maxSecureAction(String loginid, String password, byte[] actionData, String maxServiceName) {
        // Declared before the try so the finally block can reach it; if the login fails it is
        // still null when passed to disconnectUser.
        UserInfo userInfo = null;
        try {
            userInfo = SecurityUtil.getUserInfo(loginid, password, (Principal) null);
            setUserToContext(userInfo);
            return secureActionInternal(userInfo, actionData, maxServiceName);
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
        finally {
            // A failed disconnect is only logged, so it never replaces the returned bytes or the
            // exception already in flight.
            try {
                // disconnect the user
                SecurityUtil.disconnectUser(userInfo);
            }
            catch (Exception e) {
                MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Same registry lookup as wsAction, then the credential-based path, which also disconnects the
     * user afterwards.
     */
    public byte[] wsMaxSecureAction(String loginid, String password, byte[] actionData, String wsName) {
        try {
            WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
            if (info == null) {
                String[] params = { wsName };
                throw new MXApplicationException("iface", "unregisteredservice", params);
            }
            return maxSecureAction(loginid, password, actionData, info.getServiceName());
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Passes null login and password with the container's caller principal, so the user comes from
     * the authenticated EJB caller.
     */
    public byte[] secureAction(byte[] actionData, String maxServiceName) {
        try {
            UserInfo userInfo = SecurityUtil.getUserInfo(null, null, ctx.getCallerPrincipal());
            setUserToContext(userInfo);
            return secureActionInternal(userInfo, actionData, maxServiceName);
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
    }
    
    /**
     * Registry lookup as in wsAction, then the caller-principal path of secureAction.
     */
    public byte[] wsSecureAction(byte[] actionData, String wsName) {
        try {
            WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
            if (info == null) {
                String[] params = { wsName };
                throw new MXApplicationException("iface", "unregisteredservice", params);
            }
            return secureAction(actionData, info.getServiceName());
        }
        catch (MXException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Gets the bidi format based on the MAX service name.
     */
    protected String getBidiFormat(String maxServiceName) {
        // A service-specific key "mxe.int.bidi.ss." plus the lowercased service name wins when it
        // is present in the cached property table; otherwise the global "mxe.int.bidi.ss" value is
        // used. For service MXASSET the key checked is "mxe.int.bidi.ss.mxasset". On
        // RemoteException the result is null, which both transform methods treat as "no
        // conversion".
        try {
            String bidiFormat = null;
            if (!((MaxPropCache) MXServer.getMXServer().getFromMaximoCache("MAXPROP")).getProperties()
                    .containsKey("mxe.int.bidi.ss." + maxServiceName.toLowerCase())) {
                bidiFormat = MXServer.getMXServer().getProperty("mxe.int.bidi.ss");
            }
            else {
                bidiFormat = MXServer.getMXServer().getProperty("mxe.int.bidi.ss." + maxServiceName.toLowerCase());
            }
            return bidiFormat;
        }
        catch (RemoteException re) {
            MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
            return null;
        }
    }

    /**
     * Transforms the xml document in the input bidi format to the Maximo bidi
     * format.
     */
    protected Document transformToMaximoBidiFormatFrom(Document doc, String bidiFormat) throws MXException,
            UnsupportedEncodingException {
        // Conversion is skipped when the format is null, blank or "ILYNN" in any case, and the
        // document is returned unchanged. Only converted documents are logged at debug level.
        if ((bidiFormat != null) && (bidiFormat.trim().length() > 0) && !bidiFormat.equalsIgnoreCase("ILYNN")) {
            doc = MaximoBidiTransformer.transformToMaximoFormat(doc, bidiFormat);
            if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
                MicUtil.INTEGRATIONLOGGER.debug(new String(XMLUtils.convertDocumentToBytes(doc), "UTF-8"));
            }
            return doc;
        }
        else {
            return doc;
        }
    }

    /**
     * Transforms the XML document data in Maximo bidi format to the input bidi
     * format, and returns the same as byte array.
     */
    protected byte[] transformFromMaximoBidiFormatTo(byte[] responseData, String bidiFormat) throws MXException,
            UnsupportedEncodingException {
        // Mirrors transformToMaximoBidiFormatFrom: with no usable format the bytes are returned
        // untouched, which avoids parsing and reserialising the response.
        if ((bidiFormat != null) && (bidiFormat.trim().length() > 0) && !bidiFormat.equalsIgnoreCase("ILYNN")) {
            Document doc = XMLUtils.convertBytesToDocument(responseData);
            doc = MaximoBidiTransformer.transformFromMaximoFormat(doc, bidiFormat);
            if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
                MicUtil.INTEGRATIONLOGGER.debug(new String(XMLUtils.convertDocumentToBytes(doc), "UTF-8"));
            }
            return XMLUtils.convertDocumentToBytes(doc);
        }
        else {
            return responseData;
        }
    }

    /**
     * A RemoteException is logged and null is returned instead of being thrown.
     */
    public Connection getDBConnection(ConnectionKey conKey) {
        try {
            return MXServer.getMXServer().getDBManager().getConnection(conKey);
        }
        catch (RemoteException re) {
            MicUtil.INTEGRATIONLOGGER.error(re);
            return null;
        }
    }

    /**
     * The connection is released by key, so this can be called without the Connection object;
     * RemoteException is only logged.
     */
    public void freeDBConnection(ConnectionKey conKey) {
        try {
            MXServer.getMXServer().getDBManager().freeConnection(conKey);
        }
        catch (RemoteException re) {
            MicUtil.INTEGRATIONLOGGER.error(re);
        }
    }

    /**
     * A logging context is only created when a per-user setting exists under "STDMIF." plus the
     * user name. Each call gets a fresh unique id; secureActionInternal destroys the context in
     * its finally block.
     */
    private void setThreadLogging(UserInfo userInfo) {
        LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("STDMIF." + userInfo.getUserName());
        if (logInfo != null) {
            MaxLoggerContext.createCurrentContext(logInfo, MessageUtil.generateUniqueID() + "", userInfo);
        }
    }

    /**
     * Must only be reached after a user is resolved, because the finally block reads userInfo's
     * connection key. On any failure the transaction is rolled back, and the exception is
     * unwrapped and mapped as described in the catch block below.
     */
    private byte[] secureActionInternal(UserInfo userInfo, byte[] actionData, String maxServiceName)
            throws MXException {
        MXTransaction mxTrans = null;
        Connection con = null;
        try {
            // Rejected before the logging context, namespace or connection is set up; the finally
            // block still runs for this path.
            if (actionData == null) {
                throw new MXApplicationException("iface", "nullreqxml");
            }
            setThreadLogging(userInfo);

            // Refreshed on every call because the shared field drives both the namespace check and
            // each getChildren lookup further down.
            ssNs = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace", Locale.getDefault().getLanguage());
            ServiceInfo serviceInfo = MAXServiceDD.getServiceInfo(maxServiceName);            

            // Only used to name the response element for non-void methods.
            MAXServiceSchemaGenerator schemaGen = new MAXServiceSchemaGenerator(maxServiceName);
            Map<String, MethodInfo> mapOfMethods = serviceInfo.getMethodInfoMap();

            Document doc = XMLUtils.convertBytesToDocument(actionData);
            // Apply bidi format transformation if any
            String bidiFormat = getBidiFormat(maxServiceName);
            MicUtil.INTEGRATIONLOGGER.debug("standard services " + maxServiceName + " using the bidiFormat "
                    + bidiFormat);
            doc = transformToMaximoBidiFormatFrom(doc, bidiFormat);
            // The request must be parsed and bidi-converted before the root is inspected, because
            // conversion can return a new Document.
            Element rootElem = doc.getRootElement();
            String inNamespace = rootElem.getNamespaceURI();
            // A root outside the configured namespace is rejected with its own URI as the message
            // parameter.
            if (!inNamespace.equals(ssNs)) {
                String[] params = { inNamespace };
                throw new MXApplicationException("iface", "invalidnamespace", params);
            }
            // The root's local name is the method key; a root element <createWO> looks up
            // "createWO" in the service's method map.
            String globalMethodName = rootElem.getName();
            MethodInfo methodInfo = mapOfMethods.get(globalMethodName);
            if (methodInfo == null) {
                String[] params = { maxServiceName, globalMethodName };
                throw new MXApplicationException("iface", "invalidrootxmlelement", params);
            }
            // A non-blank transLanguage attribute switches the user's language for this call
            // before any argument is built.
            String transLanguage = rootElem.getAttributeValue("transLanguage");
            if (transLanguage != null && transLanguage.trim().length() > 0) {
                userInfo.setLangCode(transLanguage, MXServer.getMXServer());
            }

            // Invoke the method on the actual MAX service.
            Method serviceImplMethod = methodInfo.getMethod();
            
            AppService maxService = (AppService) MXServer.getMXServer().lookup(maxServiceName);
            ParamInfo[] paramsInfo = methodInfo.getParameters();

            Object[] paramVals = null;
            Object response = null;
            // The user's connection is obtained here and released by the same key in the finally
            // block.
            con = getDBConnection(userInfo.getConnectionKey());
            // A transaction is only created when the method has parameters. A method with no
            // parameters runs with mxTrans null, so nothing is committed or rolled back for it.
            if (paramsInfo != null && paramsInfo.length > 0) {
                mxTrans = MXServer.getMXServer().createMXTransaction();
                paramVals = new Object[paramsInfo.length];
                for (int i = 0; i < paramsInfo.length; i++) {
                    String paramName = paramsInfo[i].getParamName();
                    // All children with the parameter's name in ssNs; the list can be empty when
                    // the request omits the parameter.
                    List elements = rootElem.getChildren(paramName, Namespace.getNamespace(ssNs));
                    // Branch order matters: UserInfo and MXTransaction parameters are injected
                    // rather than read from XML, and byte arrays are tested before the general
                    // array case.
                    if (paramsInfo[i].isParamUserInfo()) {
                        paramVals[i] = userInfo;
                    }
                    else if (paramsInfo[i].isParamMXTransaction()) {
                        paramVals[i] = mxTrans;
                    }
                    else if (paramsInfo[i].isParamByteArray()) {
                        // Only the first matching element is decoded from base64; a missing
                        // element gives a null argument.
                        byte[] clearTextData = null;
                        if (elements == null || elements.size() == 0) {
                            clearTextData = null;
                        } else {
                            // contents of this element is in base 64 encode format. Get the contents matching the 
                            // element name and decode it. 
                            String base64EncData = ((Element)elements.get(0)).getText();
                            clearTextData = DatatypeConverter.parseBase64Binary(base64EncData);
                        }
                        paramVals[i] = clearTextData;
                    }
                    else if (paramsInfo[i].isParamArray()) {
                        // Mbo arrays come from a set fetched by query, then flattened. If the
                        // element is missing, processRequestForMboSet returns null and the
                        // argument becomes null.
                        if (paramsInfo[i].isParamMbo()) {
                            MboSetRemote mboSet = processRequestForMboSet(paramsInfo[i],
                                    (elements == null || elements.size() == 0) ? null : (Element) elements.get(0),
                                    userInfo, mxTrans);
                            paramVals[i] = getMboSetAsArray(mboSet);
                        }
                        else {
                            // Each matching element becomes one item, so a missing parameter gives
                            // a zero-length array rather than null.
                            paramVals[i] = elementsToArray(elements, paramsInfo[i]);
                        }
                    }
                    else if (paramsInfo[i].isParamList()) {
                        // Unlike arrays, a missing list parameter is passed as null, not as an
                        // empty list.
                        if (elements == null || elements.size() == 0) {
                            paramVals[i] = null;
                        }
                        else {
                            if (paramsInfo[i].isParamMbo()) {
                                MboSetRemote mboSet = processRequestForMboSet(paramsInfo[i], (Element) elements.get(0),
                                        userInfo, mxTrans);
                                paramVals[i] = getMboSetAsList(mboSet);
                            }
                            else {
                                paramVals[i] = elementsToList(elements, paramsInfo[i]);
                            }
                        }
                    }
                    else if (paramsInfo[i].isParamMbo()) {
                        if (elements == null || elements.size() == 0) {
                            paramVals[i] = null;
                        }
                        else {
                            // The first matching element is used as a query for one record; no
                            // match raises "doesntexist" with the object name.
                            MboQbeXMLProcessor mboQbe = new MboQbeXMLProcessor(paramsInfo[i].getMboName(), userInfo);
                            MboRemote mbo = mboQbe.getMbo((Element) elements.get(0), true);
                            if (mbo == null) {
                                String[] errParams = { paramsInfo[i].getMboName() };
                                throw new MXApplicationException("iface", "doesntexist", errParams);
                            }
                            // The record's set joins the call's transaction, so commit or rollback
                            // below also covers changes made through it.
                            mbo.getThisMboSet().setMXTransaction(mxTrans);
                            paramVals[i] = mbo;
                        }
                    }
                    else if (paramsInfo[i].isParamMboSet()) {
                        if (elements == null || elements.size() == 0) {
                            paramVals[i] = null;
                        }
                        else {
                            paramVals[i] = processRequestForMboSet(paramsInfo[i], (Element) elements.get(0), userInfo,
                                    mxTrans);
                        }
                    }
                    else {
                        // Any other type is read from a single child. An absent child for a
                        // primitive parameter raises "nullprimitive" in deserializeSimpleType.
                        Element simpleElem = rootElem.getChild(paramsInfo[i].getParamName(),
                                Namespace.getNamespace(ssNs));
                        paramVals[i] = deserializeSimpleType(simpleElem, paramsInfo[i].getParamType());
                    }
                }
            }
            // The privilege check runs after the arguments are built, so query fetches happen even
            // for a user who is then refused with "ssmethodnopriv".
            boolean hasPriv = maxService.checkSecurity(serviceImplMethod.getName(), userInfo);              

            if (!hasPriv) {
                String[] params = { serviceImplMethod.getName(), maxService.getName(), userInfo.getLoginID() };
                throw new MXApplicationException("iface", "ssmethodnopriv", params);
            }
            
            // Exceptions thrown by the service method arrive wrapped in InvocationTargetException
            // and are unwrapped in the catch block.
            response = serviceImplMethod.invoke(maxService, paramVals);
            byte[] responseData = null;
            // Non-void results are written under the schema generator's response element name and
            // then converted back to the caller's bidi format.
            if (!methodInfo.isVoidReturnType()) {
                responseData = processResponse(response, methodInfo,
                        schemaGen.getOpResponseElementName(globalMethodName), userInfo);
                // Apply bidi format transformation if any
                responseData = transformFromMaximoBidiFormatTo(responseData, bidiFormat);
            } else {
                // even if the method expects no return data; return a blank 
                // response XML so that the client knows that the execution is successful.
                responseData = StAXUtil.createEmptyResponse(globalMethodName + "Response", userInfo);
            }
            
            // Commit happens only after the response bytes are fully built, so a serialisation
            // failure still rolls the work back.
            if (mxTrans != null) {
                mxTrans.commit();
            }
            return responseData;
        }
        catch (Exception e) {
            // A rollback failure is only logged so that it never hides the exception that caused
            // it.
            try {
                if (mxTrans != null) {
                    mxTrans.rollback();
                }
            }
            catch (Exception re) {
                MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
            }
            // Mapping rules: an InvocationTargetException is unwrapped. A cause that is an
            // MXException is rethrown as is, and any other Exception cause, runtime ones included,
            // is wrapped in EJBException. An Error cause is logged and the wrapper itself is
            // wrapped. Other RuntimeExceptions and MXExceptions are rethrown unchanged, and the
            // remaining checked exceptions are wrapped in EJBException.
            Exception actualExc = e;
            if (e instanceof InvocationTargetException) {
                Throwable t = e.getCause();
                if (t != null) {
                    if (t instanceof Exception) {
                        actualExc = (Exception) t;
                    }
                    else {
                        MicUtil.INTEGRATIONLOGGER.error(t.getMessage(), t);
                    }
                }
            }
            else {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException)e;
                }
                else if(e instanceof MXException) {
                    throw (MXException)e;                    
                }
            }
            if (actualExc instanceof MXException) {
                throw (MXException) actualExc;
            }
            throw new EJBException(actualExc);
        }
        finally {
            // Runs on success and failure alike, so the user's connection and the thread logging
            // context never outlive the call.
            freeDBConnection(userInfo.getConnectionKey());
            MaxLoggerContext.destroyCurrentContext();
        }
    }

    /**
     * Writes the header elements with the root name, then the common attributes, then any return
     * value, and closes the root. A null response yields just the empty root. On
     * XMLStreamException the writer is not closed and an MXSystemException is thrown.
     */
    private byte[] processResponse(Object response, MethodInfo methodInfo, String responseElemName, UserInfo userInfo)
            throws MXException, RemoteException {
        ByteArrayOutputStream bo = null;

        try {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            bo = new ByteArrayOutputStream();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(bo);
            StAXUtil.createHeaderElements(writer, responseElemName);
            StAXUtil.setCommonContentAttributes(writer, userInfo);

            if (response != null) {
                serializeReturnValue(writer, methodInfo, response);
            }
            writer.writeEndElement(); // ending the root element <responseElemName>
            writer.writeEndDocument();
            writer.close();
        }
        catch (XMLStreamException xmlst) {
            throw new MXSystemException("iface", "xmlstrm", xmlst);
        }

        return bo.toByteArray();
    }

    /**
     * Primitive component types are filled element by element. An int[] parameter with two
     * elements whose text is 1 and 2 yields int[]{1, 2}. Other component types get a correctly
     * typed array from toArray.
     */
    private Object elementsToArray(List elements, ParamInfo paramInfo) throws MXException {
        Object array = null;
        List elemValList = elementsToList(elements, paramInfo);
        Class paramCompClazz = paramInfo.getParamCompType();
        if (paramCompClazz.isPrimitive()) {                     
            array = createPrimitiveArray(paramCompClazz, elemValList);
        }
        else {
            array = Array.newInstance(paramCompClazz, elemValList.size());
            array = elemValList.toArray((Object[]) array);
        }
        return array;
    }

    /**
     * Keeps document order and passes each element through deserializeSimpleType with the
     * component type. Nil elements for a primitive component throw there, so the list never holds
     * null for primitives.
     */
    private List<Object> elementsToList(List elements, ParamInfo paramInfo) throws MXException {
        List<Object> list = new ArrayList<Object>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Element elem = (Element) elements.get(i);
            list.add(deserializeSimpleType(elem, paramInfo.getParamCompType()));
        }
        return list;
    }

    /**
     * With an owner name the set is read through the owner's relation and returned as produced.
     * Otherwise the set is queried directly and bound to the call's transaction.
     */
    private MboSetRemote processRequestForMboSet(ParamInfo paramInfo, Element mboSetFetchElem, UserInfo userInfo,
            MXTransaction mxTrans) throws MXException, RemoteException {
        if (mboSetFetchElem == null) {
            return null;
        }

        if (paramInfo.getOwnerName() != null) {
            MboQbeXMLProcessor mboQbe = new MboQbeXMLProcessor(paramInfo.getOwnerName(), userInfo);
            return mboQbe.getMboSetFromOwner(mboSetFetchElem, paramInfo.getRelation());
        }
        MboQbeXMLProcessor mboQbe = new MboQbeXMLProcessor(paramInfo.getMboName(), userInfo);
        MboSetRemote mboSet = mboQbe.getMboSet(mboSetFetchElem);
        mboSet.setMXTransaction(mxTrans);
        return mboSet;
    }

    /**
     * A null set stays null rather than becoming an empty array.
     */
    private MboRemote[] getMboSetAsArray(MboSetRemote mboSet) throws MXException, RemoteException {
        List<MboRemote> mboList = getMboSetAsList(mboSet);
        return (mboList == null) ? null : mboList.toArray(new MboRemote[mboList.size()]);
    }

    /**
     * Walks from moveFirst until moveNext returns null; count() only sizes the list up front.
     */
    private List<MboRemote> getMboSetAsList(MboSetRemote mboSet) throws MXException, RemoteException {
        if (mboSet == null) {
            return null;
        }
        MboRemote mboRemote = mboSet.moveFirst();
        List<MboRemote> mboList = new ArrayList<MboRemote>(mboSet.count());
        while (mboRemote != null) {
            mboList.add(mboRemote);
            mboRemote = mboSet.moveNext();
        }
        return mboList;
    }

    /**
     * Converts the element text to the given parameter type. A missing or nil
     * element gives NULL, or an MXApplicationException when the parameter
     * type is primitive.
     */
    private static Object deserializeSimpleType(Element child, Class parameterType) throws MXException {
        Object returnObj = null;
        // Check if mandatory parameter present
        if (child == null) { 
            if (parameterType.isPrimitive()) {
                throw new MXApplicationException("iface", "nullprimitive");
            }
            return null;
        }
        // Kept for the error message when a primitive parameter is marked nil.
        String childName = child.getName();

        // if it is a nil value attribute is xsi:nil = true
        if (SchemaUtil.isNil(child)) {
            if (parameterType.isPrimitive()) {
                throw new MXApplicationException("iface", "invalid_nil_attribute", new String[] { childName });
            }
            returnObj = null;
        }
        else {
            // Conversion from text to the target type is delegated to SimpleJavaTypeMapper.
            returnObj = SimpleJavaTypeMapper.createObject(parameterType, child.getText());
        }
        return returnObj;

    }

    /**
     * Converts the List of primitive object values to their respective primitive
     * array.
     * 
     * @param primitiveClass
     * @param objList list of objects
     * @return primitive array
     * @throws MXException
     */
    private Object createPrimitiveArray(Class primitiveClass, List objList) throws MXException {
        // Each branch unboxes with a cast to the matching wrapper, so every list entry must
        // already be of that wrapper type. char has no branch and falls through to
        // "unsupported_primitive_array".
        int size = objList.size();
        Object returnArray = Array.newInstance(primitiveClass, size);
        if (int.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setInt(returnArray, i, ((Integer) objList.get(i)).intValue());
            }
        }
        else if (float.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setFloat(returnArray, i, ((Float) objList.get(i)).floatValue());
            }
        }
        else if (short.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setShort(returnArray, i, ((Short) objList.get(i)).shortValue());
            }
        }
        else if (long.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setLong(returnArray, i, ((Long) objList.get(i)).longValue());
            }
        }
        else if (boolean.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setBoolean(returnArray, i, ((Boolean) objList.get(i)).booleanValue());
            }
        }
        else if (byte.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setByte(returnArray, i, ((Byte) objList.get(i)).byteValue());
            }
        }
        else if (double.class.equals(primitiveClass)) {
            for (int i = 0; i < size; i++) {
                Array.setDouble(returnArray, i, ((Double) objList.get(i)).doubleValue());
            }
        }
        else {
            throw new MXApplicationException("iface", "unsupported_primitive_array", 
                    new String[] { primitiveClass.getName() });
        }
        return returnArray;
    }

    /**
     * A byte[] is recognised by the runtime class first, so it is base64 text rather than an
     * array. After that the declared kind decides: array, then list, then single value.
     * Simple-type arrays and lists repeat the return element once per item, so String[]{"a","b"}
     * becomes two elements with texts a and b. Empty arrays and lists write nothing inside the
     * root.
     */
    private void serializeReturnValue(XMLStreamWriter writer, MethodInfo methodInfo,
            Object returnObj) throws MXException {
        if (returnObj == null) {
            return;
        }
        try {
            ParamInfo returnTypeInfo = methodInfo.getReturnTypeInfo();
            String returnElementName = returnTypeInfo.getParamName();

            Class returnType = returnObj.getClass();
            if (SimpleJavaTypeMapper.isByteArrayType(returnObj.getClass())) {
                // contents of this element is in base 64 encode format. Get the contents matching the 
                // element name and base64 encode it. 
                String val = SimpleJavaTypeMapper.getStringValue(returnObj);
                createElement(returnElementName, val, writer);
            }
            else if (returnTypeInfo.isParamArray()) {
                returnType = returnTypeInfo.getParamCompType();
                Object[] retArray = (Object[]) returnObj;
                if (retArray == null || retArray.length == 0) {
                    return;
                }
                if (SimpleJavaTypeMapper.isSimpleJavaType(returnType)) {
                    for (int i = 0; i < retArray.length; i++) {
                        String val = SimpleJavaTypeMapper.getStringValue(retArray[i]);
                        createElement(returnElementName, val, writer);
                    }
                }
                else if (returnTypeInfo.isParamMbo()) {
                    StAXStructure stxStruct = null;
                    // Without an MOS name a plain MBO structure serialises the records; otherwise
                    // the named MOS structure is used.
                    if (returnTypeInfo.getMosName() == null) {
                        stxStruct = new MBOStAXStructure(false, true);
                    }
                    else {
                        stxStruct = new MOSStAXStructure(null, returnTypeInfo.getMosName(), true, false);
                    }

                    stxStruct.serializeMboArray(writer, (MboRemote[]) retArray);
                }
                else if (returnTypeInfo.isParamMboSet()) {
                    // Arrays of sets are reported as unsupported with the component type's name.
                    throw new MXApplicationException("iface", "Unsupported_ClassType",
                            new String[] { returnType.getName() });
                }
                else {
                    throw new MXApplicationException("iface", "Unsupported_ClassType",
                            new String[] { returnType.getName() });
                }
            }
            else if (returnTypeInfo.isParamList()) {
                // Same rules as the array branch, applied to each list entry.
                returnType = returnTypeInfo.getParamCompType();
                List retList = (List) returnObj;
                if (retList == null || retList.size() == 0) {
                    return;
                }
                if (SimpleJavaTypeMapper.isSimpleJavaType(returnType)) {
                    for (int i = 0; i < retList.size(); i++) {
                        String val = SimpleJavaTypeMapper.getStringValue(retList.get(i));
                        createElement(returnElementName, val, writer);
                    }
                }
                else if (returnTypeInfo.isParamMbo()) {
                    StAXStructure stxStruct = null;
                    if (returnTypeInfo.getMosName() == null) {
                        stxStruct = new MBOStAXStructure(false, true);
                    }
                    else {
                        stxStruct = new MOSStAXStructure(null, returnTypeInfo.getMosName(), true, false);
                    }

                    stxStruct.serializeMboList(writer, retList);
                }
                else if (returnTypeInfo.isParamMboSet()) {
                    throw new MXApplicationException("iface", "Unsupported_ClassType",
                            new String[] { returnType.getName() });
                }
                else {
                    throw new MXApplicationException("iface", "Unsupported_ClassType",
                            new String[] { returnType.getName() });
                }
            }
            else {
                // Here returnType is still the runtime class of the returned object, not a
                // declared component type.
                if (SimpleJavaTypeMapper.isSimpleJavaType(returnType)) {
                    String val = SimpleJavaTypeMapper.getStringValue(returnObj);
                    createElement(returnElementName, val, writer);
                }
                else if (returnTypeInfo.isParamMbo()) {
                    MboRemote mbo = (MboRemote) returnObj;
                    StAXStructure stxStruct = null;
                    if (returnTypeInfo.getMosName() == null) {
                        stxStruct = new MBOStAXStructure(false, false);
                    }
                    else {
                        stxStruct = new MOSStAXStructure(null, returnTypeInfo.getMosName(), false, false);
                    }

                    stxStruct.serializeMbo(writer, mbo);
                }
                else if (returnTypeInfo.isParamMboSet()) {
                    // Sets follow the same MBO-or-MOS choice, with the default MBO structure when
                    // no MOS name is given.
                    MboSetRemote mboSet = (MboSetRemote) returnObj;
                    StAXStructure stxStruct = null;
                    if (returnTypeInfo.getMosName() == null) {
                        stxStruct = new MBOStAXStructure();
                    }
                    else {
                        stxStruct = new MOSStAXStructure(null, returnTypeInfo.getMosName(), false, false);
                    }

                    stxStruct.serializeMboSet(writer, mboSet);
                }
                else {
                    throw new MXApplicationException("iface", "Unsupported_ClassType",
                            new String[] { returnType.getName() });
                }
            }
        }
        catch (XMLStreamException xmlste) {
            // Stream and remote failures are turned into MXSystemException so callers only deal
            // with MXException.
            throw new MXSystemException("iface", "xmlstrm", xmlste);
        }
        catch (RemoteException rme) {
            throw new MXSystemException("system", "remoteexception", rme);
        }
    }

    /**
     * Writes one element holding only text; writeCharacters escapes markup characters in the
     * value.
     */
    private void createElement(String elemName, String val, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(elemName);
        writer.writeCharacters(val);
        // Ending the element
        writer.writeEndElement();
    }

    /**
     * Only when both an integration context and a user exist is the login id stored under
     * "userid".
     */
    private void setUserToContext(UserInfo userInfo) {
        IntegrationContext ctx = IntegrationContext.getCurrentContext();
        if (ctx != null && userInfo != null) {
            ctx.setProperty("userid", userInfo.getLoginID());
        }
    }
}
