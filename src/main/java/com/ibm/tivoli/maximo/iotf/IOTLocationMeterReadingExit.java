package com.ibm.tivoli.maximo.iotf;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.map.ExternalJSONMapper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class IOTLocationMeterReadingExit extends IOTMeterReadingExit {

public IOTLocationMeterReadingExit() throws MXException, RemoteException {
		
	}
	  
	  public StructureData mapRTIData(JSONObject jo, String deviceId, Date readingDate, IoTFDeviceTypeInfo deviceTypeInfo) throws MXException, RemoteException
	  {
		MboSetRemote set = null;
		try
		{
		  String mapName = deviceTypeInfo.getMapper();

			// if we have as mapping then use it to create the struct 
	      // and lookup the meta data asscoiated with the deviceId.
			// else use the default mapping along with the standard processing.
			if (mapName != null)
			{
				ExternalJSONMapper mapper = new ExternalJSONMapper(mapName);
				return mapper.mapJSONtoOS(jo, messageType, mosName, this.getUserInfo());
			}
		  
		  
		  set = MXServer.getMXServer().getMboSet("LOCATIONMETER", userInfo);
		  
		  SqlFormat sqf1 = new SqlFormat(userInfo, "deviceid=:1 and devicetype=:2");
			sqf1.setObject(1, "LOCATIONMETER", "DEVICEID", deviceId);
			sqf1.setObject(2, "LOCATIONMETER", "DEVICETYPE", deviceTypeInfo.getDeviceType());
	  
		  
		  set.setWhere(sqf1.format());
			if (set.isEmpty())
			{
				throw new MXApplicationException("iface", "SKIP_TRANSACTION");
			}
			MboRemote mbo = set.moveFirst();
			String assetNum = mbo.getString("location");
			String siteId = mbo.getString("siteid");
	      
	      StructureData irData = new StructureData(messageType, mosName, userInfo.getLangCode(), 1,  false, false);
	      irData.setAction("Change");
	      irData.setCurrentData("LOCATION", assetNum);
	      irData.setCurrentData("SITEID", siteId);
	      
	      setReadingsForRTIData (jo, set, irData, deviceTypeInfo);
	      return irData;
		}
		finally
		{
			if (set != null)
				set.cleanup();
		}
	    	
	  }
	  
	  public StructureData mapHistorianData(JSONObject jo, String deviceId, Date readingDate, IoTFDeviceTypeInfo deviceTypeInfo) throws MXException, RemoteException
	  {
		  MboSetRemote set = null;
		  
		  try
		  {
			String mapName = deviceTypeInfo.getHistMapper();
			// if we have as mapping then use it to create the struct 
		      // and lookup the meta data asscoiated with the deviceId.
				// else use the default mapping along with the standard processing.
				if (mapName != null)
				{
					ExternalJSONMapper mapper = new ExternalJSONMapper(mapName);
					return mapper.mapJSONtoOS(jo, messageType, mosName, this.getUserInfo());
				}
			  
			  
			  set = MXServer.getMXServer().getMboSet("LOCATIONMETER", userInfo);
			  SqlFormat sqf1 = new SqlFormat(userInfo, "deviceid=:1 and devicetype=:2");
				sqf1.setObject(1, "LOCATIONMETER", "DEVICEID", deviceId);
				sqf1.setObject(2, "LOCATIONMETER", "DEVICETYPE", deviceTypeInfo.getDeviceType());
		  
			  
			  set.setWhere(sqf1.format());
				if (set.isEmpty())
				{
					throw new MXApplicationException("iface", "SKIP_TRANSACTION");
				}
				MboRemote mbo = set.moveFirst();
				String assetNum = mbo.getString("location");
				String siteId = mbo.getString("siteid");
		      
		      StructureData irData = new StructureData(messageType, mosName, userInfo.getLangCode(), 1, false, false);
		      irData.setAction("Change");
		      irData.setCurrentData("LOCATION", assetNum);
		      irData.setCurrentData("SITEID", siteId);


		      
		      // the value element is an array regardless, so most probably we want to
		      // set the readings based just on the date for that element.
		      JSONArray ja = (JSONArray)jo.get("value");
		      
		      // first element
		      Object feedData = ja.get(0);
		      
		      if (feedData == null)
		      {
		    	  // skip trans
		    	  throw new MXApplicationException("iface", "SKIP_TRANSACTION");
		      }
		      
	        // now we can go through the meters and look for matching of data
	  		  Map<String, IoTFDeviceMappingInfo> allMapping = deviceTypeInfo.getDeviceMappingInfo();
	  		  // iterate over the data meters returned and add the readings to IRDATA
	  		  // if we have no readings for a meter then ignore it.
	  		  // we need to check ALL the metermappings maximo fields as the json string
	  		  // may have any order and hence the correct data element without adding too
	  		  // much complexity.
	  		  
	  		  for (int j=0; mbo != null; j++)
	  		  {
	  			  mbo = set.getMbo(j);
	  			  
	  			if (mbo == null)
	  				break;
	  			  // look up the mapping in the device object - if it exists then search for the
	  			  // value in the JO first to see if we need to create children
	  			  IoTFDeviceMappingInfo mappingInfo = allMapping.get(mbo.getString("metername"));
	  			  if (mappingInfo != null)
	  			  {
	  				  // first see if we have a mapping in the data to avoid having children in the os - expensive.
	  				  Object feedValue = jo.get(mappingInfo.getFeedMappingName());
	  				  if (feedValue != null)
	  				  {
	  					  irData.createChildrenData("LOCATIONMETER", true);
	  					  irData.setCurrentData("METERNAME", mappingInfo.getMeterName());
	  					  setReadingsForHistorianData (jo, irData, feedData, mappingInfo, readingDate);
	  				  }
	  			  }
	  		  }

		      return irData;
		  }
		  finally
		  {
			  if (set != null)
				  set.cleanup();
		  }
	    	
	  }
}
