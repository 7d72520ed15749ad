/*
 * Backs a non-persistent test screen for an integration end point. setup ensures there is one row
 * to work on. execute takes the test data on the current row and builds routing metadata from the
 * end point's HEADERS property or from the XML root attributes. It then routes the data through
 * the MIC service to the owner's end point and writes the response, or the stack trace of any
 * failure, into the row's response attribute. An integration context is created at the start and
 * destroyed in finally.
 */
package psdi.iface.app.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.iface.mic.MicServiceRemote;
import psdi.iface.mic.PublishChannelCache;
import psdi.iface.mic.PublishInfo;
import psdi.iface.mos.MboXMLUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * <b>MAXENDPOINTTEST mbo business logic class.</b>
 * This class is backend logic for MAXENDPOINTTEST table.<p>
 */
public class MaxEndPointTestSet extends NonPersistentMboSet {
	
	/*
	 * Constructor define MaxEndPointTestSet class. No persistent data kept in the database.
	 */
	public MaxEndPointTestSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Every row added to this set is a MaxEndPointTest.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MaxEndPointTest(ms);
	}
	
	/*
	 * Setup the initial data when creating the new instance. Have controle when no data exist in.
	 */
	public MboRemote setup() throws MXException, RemoteException {
		// A row is added only when the set is empty, so repeated setup calls reuse row 0.
		if (isEmpty())
			add();
		return(getMbo(0));
	}

	/*
	 * Routes the test data to the owner's end point and stores the response (or the error trace) on the current mbo.
	 */
	public void execute() throws MXException, RemoteException {
		MboRemote mbo = null;
		boolean xmlData = true;
		byte[] data = null;
		byte[] responseData = null;
		boolean isJSON = false;
		
		try {
			// Created before any lookup so routing runs inside a context; finally removes it if
			// one exists.
			IntegrationContext.createCurrentContext();
			mbo = getMbo();
			
			HashMap<String, String> metaData = new HashMap<String, String>();
	
			// With no test data, data stays null and metaData empty, yet routeData is still
			// called.
			if (!mbo.isNull("testdata")) {
				data = mbo.getString("testdata").getBytes();
				String endPoint = getOwner().getString("endpointname");
				MaxEndPointPropInfo mimeTypeInfo = EndPointCache.getInstance().getEndPointInfo(endPoint).getProperty("HEADERS");
				
				// Only a HEADERS value exactly equal to "application/json" switches to JSON; then
				// no XML parsing is attempted.
				if (mimeTypeInfo !=null && mimeTypeInfo.getValue() != null && mimeTypeInfo.getValue().equals("application/json")) {
					isJSON = true;
					metaData.put("mimetype", "application/json");
				} else {
					try {
						// For anything else the data is parsed as XML, and root attributes feed
						// the metadata.
						Document doc = XMLUtils.convertBytesToDocument(data);
						Element el = doc.getRootElement();
		
						// A non-empty externalSystem attribute becomes the destination.
						if (el.getAttributeValue("externalSystem") != null && el.getAttributeValue("externalSystem").length() > 0)
							metaData.put("destination", el.getAttributeValue("externalSystem"));
		
						// A non-empty serviceName becomes INTERFACE, and the object structure name
						// from the document becomes osname.
						if (el.getAttributeValue("serviceName") != null && el.getAttributeValue("serviceName").length() > 0) {
							metaData.put("INTERFACE", el.getAttributeValue("serviceName"));
							metaData.put("osname", MboXMLUtil.getMosName(doc));
						}
			
						if (el.getAttributeValue("pollTableName") != null && el.getAttributeValue("pollTableName").length() > 0) {
							String pollTbName = el.getAttributeValue("pollTableName");
							metaData.put("polltable", pollTbName);
			
							// A poll table name starting with "MXOUT" or "mxout" is looked up as a
							// publish channel; any other name is looked up as an enterprise
							// service, both keyed by serviceName.
							if (pollTbName.startsWith("MXOUT") || pollTbName.startsWith("mxout")) {
								PublishInfo pubInfo = PublishChannelCache.getInstance().getPublishInfo(el.getAttributeValue("serviceName"));
								metaData.put("ifacetbname", pubInfo.getIfaceTbName());
							}
							else {
								EnterpriseServiceInfo srvInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(el.getAttributeValue("serviceName"));
								metaData.put("ifacetbname", srvInfo.getIfaceTbName());
							}
						}
					} catch (Exception e) {
						// A parse or lookup failure only stops metadata collection; routing
						// proceeds with whatever entries were already added.
						xmlData = false;
					}
				}
			}

			// Data and metadata go to the MIC service, which routes them to the owner's end point
			// name.
			MicServiceRemote micService = (MicServiceRemote) MXServer.getMXServer().lookup("MIC");
			responseData = micService.routeData(data, getOwner().getString("endpointname"), metaData);
		
			// A null or whitespace-only response clears the field without an access check.
			if (responseData == null || new String(responseData).trim().length() == 0)
				mbo.setValueNull("response", MboConstants.NOACCESSCHECK);
			else {
				try {
					// JSON bytes are stored as they are; other responses are parsed and
					// reserialised as XML, and if that fails the raw text is stored instead.
					if (isJSON) {
						mbo.setValue("response", responseData);
					}
					else
						mbo.setValue("response", new String(XMLUtils.convertDocumentToBytes(XMLUtils.convertBytesToDocument(responseData))));
				} catch (Exception e) {
					mbo.setValue("response", new String(responseData));
				}
			}
		} catch (MXException mxe) {
			// Errors are written to the response field as a stack trace, so the failure shows on
			// the screen instead of being thrown.
			ByteArrayOutputStream stackOut = new ByteArrayOutputStream();
			mxe.printStackTrace(new PrintWriter(stackOut, true));
			mbo.setValue("response", stackOut.toString());
		} catch (Exception e) {
			ByteArrayOutputStream stackOut = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(stackOut, true));
			mbo.setValue("response", stackOut.toString());		
		} finally {
			// Runs on every exit path, so no integration context stays behind after a test.
			if (IntegrationContext.getCurrentContext() != null)
				IntegrationContext.destroyCurrentContext();
		}	
	}
}
