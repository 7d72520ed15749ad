/*
 * Fetches meter readings from the ATT_AMOC historian and reshapes them into a readings list for
 * one Maximo meter. At construction it builds a map from Maximo meter name to feed mapping name
 * across all device types configured for ATT_AMOC. processResource fetches the cached ATT_AMOC
 * JSON resource through ExternalResourceProcessor, rejects responses whose status is 400 or more,
 * and hands the result to mapReadings. pingHistorian checks connectivity by posting an empty JSON
 * body to the endpoint's base URL plus PING_EP, with headers from getHeaders and the base from
 * getBaseAttURL.
 */
package com.ibm.tivoli.maximo.iotf;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.ExternalResourceProcessor;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceCache;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceInfo;
import com.ibm.tivoli.maximo.fdmbo.URLFormatter;
import com.ibm.tivoli.maximo.fdmbo.analyze.JSONAnalyzer;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.HTTPHandler;
import psdi.iface.router.Router;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class AMOCProcessor extends HistorianProcessor {
	
	/**
	 * Maps a Maximo meter name to its feed mapping name. It is filled once by the constructor and
	 * read by getAMOCMeter and mapReadings. If two device types map the same meter name, the
	 * mapping visited last overwrites the earlier one.
	 */
	public HashMap<String, String> mapper = new HashMap<String, String>();
	
	public final static String ATT_AMOC = "ATT_AMOC";
	public final static String PING_EP = "/telemetry/search";
	
	
	/**
	 * The mapper is loaded once, so it reflects the IoTFCache contents at construction and not
	 * later changes.
	 */
	public AMOCProcessor() throws MXException, RemoteException {
		super();
		loadMapper();
	}
	
	private void loadMapper()
	{
		// The result is dereferenced without a check, so an ATT_AMOC entry must already exist in
		// IoTFCache.
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(ATT_AMOC); 
		Map<String, IoTFDeviceTypeInfo> allDeviceTypes = iotfInfo.getDeviceTypeInfo();
		Iterator itr = allDeviceTypes.keySet().iterator();
		while (itr.hasNext())
		{
			String type = (String) itr.next();
			IoTFDeviceTypeInfo devTypeInfo = allDeviceTypes.get(type);
			Map <String, IoTFDeviceMappingInfo> mapping =  devTypeInfo.getDeviceMappingInfo();
			Iterator itr1 = mapping.values().iterator();
			while (itr1.hasNext())
			{
				IoTFDeviceMappingInfo mappingInfo = (IoTFDeviceMappingInfo)itr1.next();
				mapper.put(mappingInfo.getMeterName(), mappingInfo.getFeedMappingName());
			}
		}
	}
	
	public String getAMOCMeter (String maximoMeter)
	{
		return mapper.get(maximoMeter);
	}
	
	
	public JSONArtifact processResource(JSONResourceInfo resourceInfo, MboRemote owner, UserInfo userInfo, int pageSize, int currentPage, JSONAnalyzer jsonAnalyzer) throws MXException, RemoteException
	{
		
		// The caller's resourceInfo is replaced by the cached ATT_AMOC resource, so any value
		// passed in is ignored. A missing resource raises iotf/missingresource with the name as
		// its only parameter.
		resourceInfo = JSONResourceCache.getInstance().getResourceInfo(ATT_AMOC);
		if (resourceInfo==null)
		{
			String[] params = new String[1];
			params[0] = ATT_AMOC;
			throw new MXApplicationException("iotf", "missingresource", params);
		}
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
		{
			MicUtil.INTEGRATIONLOGGER.debug("Before processing current bucket =" + resourceInfo.getName());
		}
		boolean created = false;
		try
		{
    		// A context is created only when none exists. The created flag makes the finally block
    		// destroy only that context, leaving any caller's context intact.
    		if (IntegrationContext.getCurrentContext() == null)
    		{
    			IntegrationContext.createCurrentContext();
    			created = true;
    		}
    		
    		// insert empty data as the post, post methods check and create
    		// the sjon if postdata is not avilable.
    		String fakeData = " ";
    		// The property is set on whichever context is current, including a caller's, and is
    		// not removed afterwards.
    		IntegrationContext.getCurrentContext().setProperty( "postdata", fakeData);
    		ExternalResourceProcessor processor = new ExternalResourceProcessor(resourceInfo, owner);
    		JSONArtifact ja = processor.processResource(pageSize, currentPage);
    		
    		
    		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
    		{
    			MicUtil.INTEGRATIONLOGGER.debug("Before mapping current bucket =" + resourceInfo.getName());
    		}
    		
    		if (ja != null)
    		{
    			// The response is cast to JSONObject. A status of 404, for example, raises
    			// iotf/invalidresponse with parameters 404, IOTHISTPREV, 404. An absent status, or
    			// one below 400, passes through.
    			JSONObject jo = (JSONObject) ja;
    			if (jo.get("status") !=  null)
    			{
    				int status = ((Integer) jo.get("status")).intValue();
    				if (status >= 400)
    				{
    					String[] params = new String[3];
    					params[0] = String.valueOf(status);
    					params[1] = "IOTHISTPREV";
    					params[2] = String.valueOf(status);
    					throw new MXApplicationException("iotf", "invalidresponse", params);
    				}
    				
    			}
    		}
    		
    		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
    		{
    			MicUtil.INTEGRATIONLOGGER.debug("After mapping current bucket =" + resourceInfo.getName());
    		}
    		// A null response still yields an object here, because mapReadings treats a null jo as
    		// having no results.
    		return this.mapReadings((JSONObject)ja, owner);
		}
		finally
		{
			if (created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
		
	}
	
	/**
	 * Returns {"readings":[{"value":v,"timestamp":ts},...]} for the owner's meter. For example,
	 * meter TEMP mapped to "temperature", with results
	 * [{streams:[{name:"Temperature",value:21,ts:t},{name:"humidity",...}]}], gives
	 * [{value:21,timestamp:t}], because the name match ignores case. An unmapped meter, or one
	 * mapped to an empty string, returns {} with no readings key.
	 */
	public JSONObject mapReadings (JSONObject jo, MboRemote owner) throws MXException, RemoteException
	{
		String metername = owner.getString("metername");
		String amocmeter = this.getAMOCMeter(metername);
		JSONObject newreadings = new JSONObject();
		JSONArray readings = new JSONArray();
		if (amocmeter != null && !amocmeter.equalsIgnoreCase(""))
		{
			JSONArray results = (jo == null) ? null : (JSONArray) jo.get("results");
			Iterator it = (results == null) ? new JSONArray().iterator() : results.iterator();
			while (it.hasNext())
			{
				JSONObject curreadings = (JSONObject) it.next();
				// Every result entry must carry a streams array, and each stream element is read
				// as an object with name, value and ts.
				JSONArray stream = (JSONArray)curreadings.get("streams");
				for (int i=0; i<stream.size(); i++)
				{
					Object reading =  ((JSONObject) stream.get(i)).get("name");
					// mapper.get(metername) is the same value as amocmeter, already checked to be
					// non-null.
					if (mapper.get(metername).equalsIgnoreCase((String)reading))
					{
						Object value =  ((JSONObject) stream.get(i)).get("value");
						Object ts = ((JSONObject) stream.get(i)).get("ts");
						
						JSONObject newreading = new JSONObject();
						
						newreading.put("value", value);
						newreading.put("timestamp", ts);
						
						readings.add(newreading);
						
					}
				}
			}
			newreadings.put("readings", readings);
		}
		return newreadings;
		
	}
	
	
	/**
	 * use the HTTP endpoint to check if we can communicate with the historian
	 * @param srv
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	@Override
	public boolean pingHistorian (IoTFService srv) throws RemoteException, MXException 
	{
		
		String defaultHistorian = IoTFCache.getInstance().getDefaultHistorian();
		// The ping runs only when ATT_AMOC is the default historian; otherwise it returns false
		// without any network call.
		if (defaultHistorian != null && defaultHistorian.equals(ATT_AMOC))
		{
			
			String endPointName = IoTFCache.getInstance().getIoTFHistorianInfo(ATT_AMOC).getEndPointName();
			Map<String, MaxEndPointPropInfo> propInfo = EndPointCache.getInstance().getEndPointProperties(endPointName);
			
			
			Map<String, Object> metaData = new HashMap<String, Object>();
			
			metaData.put("HEADERS", getHeaders(propInfo));
			metaData.put("HTTPMETHOD", "POST");
			metaData.put("URL", getBaseAttURL() + PING_EP);
			// With ERRORONSTATUS false, the status is judged here, from RESPONSE_STATUS as read
			// back from responseHeaders after invoke.
			metaData.put("ERRORONSTATUS", false);

			Map<String, String> responseHeaders = new HashMap<String, String>();

			metaData.put("RESPONSE_HEADERS", responseHeaders);
			HTTPHandler handler = (HTTPHandler) Router.getHandler(endPointName);
			
			JSONObject ndata = new JSONObject();
		    byte[] data = OslcUtils.jsonToBytes(ndata);
		    
		    handler.invoke(metaData, data);
		    
		    String respStatus = responseHeaders.get("RESPONSE_STATUS");
		    
		    // A missing RESPONSE_STATUS leaves status at 0 and counts as success.
		    int status = 0;

		    if (respStatus != null)
		    {
		      status = Integer.parseInt(respStatus);
		    }

		    if (status >= 400)
		    {
		      String[] params = new String[2];
		      params[0] = respStatus;
		      params[1] = responseHeaders.get("RESPONSE_STATUS_TEXT");
		      throw new MXApplicationException("iotf", "invalidresponse", params);
		    }
		    else return true;
	   }
	   else
		 return false;
	}
	
	/**
	 * Prepends Content-Type:application/json to the endpoint's comma-separated HEADERS property,
	 * which must be present. For example, "Accept:x,Auth:y" becomes
	 * "Content-Type:application/json,Accept:x,Auth:y"; the trailing comma each token adds is cut
	 * by the final substring. An empty property gives just the Content-Type header.
	 */
	public String getHeaders (Map propInfo) throws RemoteException, MXException
	{
	    String headerString = ((MaxEndPointPropInfo) propInfo.get("HEADERS")).getValue();
	    String newhead = "Content-Type:application/json,";
	    StringTokenizer st = new StringTokenizer(headerString, ",");
	    while (st.hasMoreTokens())
	    {
	    	String tok = st.nextToken();
	    	newhead = newhead + tok + ",";
	    	if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
			{
	    		MicUtil.INTEGRATIONLOGGER.debug("*** Header Token =" + tok  );
			}
	    	
	    }
	    if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
		{
    		MicUtil.INTEGRATIONLOGGER.debug("*** New Header String = " + newhead.substring(0, newhead.length() - 1)  );
		}
	    
	    return newhead.substring(0, newhead.length() - 1);
	}
	
	/**
	 * Reads the URL property of the ATT_AMOC endpoint and passes it through URLFormatter with no
	 * values. It then drops one trailing slash, so a base ending in /api/ becomes /api and PING_EP
	 * appends without a double slash.
	 */
	public String getBaseAttURL () throws RemoteException, MXException
	{
		MaxEndPointInfo epinfo = EndPointCache.getInstance().getEndPointInfo(ATT_AMOC);
		String baseURL = epinfo.getProperty("URL").getValue();
		
		URLFormatter uf = new URLFormatter();
		
		baseURL = uf.format(baseURL, null);
		
		if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
		{
			String bu = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() -1) : baseURL;
    		MicUtil.INTEGRATIONLOGGER.debug("*** Base URL = " + bu  );
		}
		
		return baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() -1) : baseURL;
	}
}
