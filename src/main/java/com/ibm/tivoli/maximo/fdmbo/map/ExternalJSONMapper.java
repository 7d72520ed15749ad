/*
 * Converts JSON documents to and from Maximo object-structure data and business objects, driven by
 * one named JSON map loaded from JSONMapperCache. Inbound, mapJSONtoOS finds the root record or
 * records in the JSON, and mapObjectIn with mapAttributesIn fills a StructureData record by
 * record; processJSON then hands that data to the MIC service and returns the resulting primary
 * Mbo. Outbound, mapOSToJSON, mapMboToJSON and mapMboSetToJSON walk a StructureData or Mbo tree
 * through mapObjectOut and mapAttributesOut to build nested JSON. Both directions recurse over the
 * map's sibling and child detail entries and move the StructureData cursor (current record,
 * parent, next structure). Each top-level mapping call ends by clearing the shared
 * ExpressionEvaluator and JSConditionEvaluator singletons.
 */
package com.ibm.tivoli.maximo.fdmbo.map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.ExpressionEvaluator;
import com.ibm.tivoli.maximo.fdmbo.JSConditionEvaluator;
import com.ibm.tivoli.maximo.fdmbo.JSONConversionUtil;
import com.ibm.tivoli.maximo.fdmbo.JSONPathEvaluator;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.util.Base64;

import psdi.app.site.SiteServiceRemote;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * An instance is bound to one map definition for its lifetime, and every public mapping method
 * starts its walk from primaryInfo, the map's top-level detail entry.
 */
public class ExternalJSONMapper {
	
   /**
    * Shared integration logger; every debug message in this class is guarded by isDebugEnabled, so
    * building the message strings costs nothing when debug is off.
    */
   public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("maximo.integration");
   /**
    * Map definition looked up by name in the constructor; it supplies the root detail entry and is
    * not reassigned afterwards.
    */
   private JSONMapInfo mapInfo;
   /**
    * Root detail entry of the map; its relprop path, property index, array flag, siblings and
    * children drive the top level of every inbound and outbound mapping.
    */
   private JSONMapDetailInfo primaryInfo;
   boolean useObject = false;
   
   
   /**
    * Fails fast with the fdmbo resource_not_exist message, with the map name as its parameter,
    * when the cache has no map of that name, so no instance can exist without a map definition.
    */
   public ExternalJSONMapper (String mapName) throws MXException {
	   mapInfo = JSONMapperCache.getInstance().getMapInfo(mapName);
	   if (mapInfo == null) {
		   String[] params = {mapName};
		   throw new MXApplicationException("fdmbo", "resource_not_exist", params);
	   }
	   primaryInfo = mapInfo.getPrimaryMapDetailInfo();
   }
   
   /**
    * Maps the JSON to object-structure data and runs it through the MIC object-structure service
    * inside the caller's transaction. The primary record is then found again by the uniqueid long
    * property that the current IntegrationContext holds after processing, and is fetched from a
    * new MboSet of the structure's primary object.
    */
   public MboRemote processJSON(JSONArtifact jsonData, String messageType, String mosName, UserInfo userInfo, MXTransaction mxTrans) throws MXException, RemoteException {
	    boolean created = false;
	    try {
	    	// A context is created only when none exists, and the created flag lets the finally
	    	// block destroy only a context this call made; an enclosing caller's context is left
	    	// in place.
	    	if (IntegrationContext.getCurrentContext() == null) {
	    		IntegrationContext.createCurrentContext();
	    		created = true;
	    	}
	    	StructureData struc = mapJSONtoOS(jsonData, messageType, mosName, userInfo);
	        ((MicService) MXServer.getMXServer().lookup("MIC")).processObjectStructureService(struc.getData(), mosName, messageType, userInfo, mxTrans);
	        // Must be read before the finally block runs, because a context created by this call
	        // is destroyed there and the property would be lost.
	        long uniqueId = IntegrationContext.getCurrentContext().getLongProperty("uniqueid");
	        // The object name comes from the object structure's primary detail, so the returned
	        // Mbo is always of the structure's root object type, whatever the map's own root is.
	        String objectName = ObjectStructureCache.getInstance().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectName();
	        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, userInfo);
	        
	        return mboSet.getMboForUniqueId(uniqueId);
	    }finally {
	    	if (created) {
	    		IntegrationContext.destroyCurrentContext();
	    	}
	    }
   }
   
   /**
    * Resolves an enterprise service name to its message type and object structure name, then
    * delegates to the four-argument overload.
    */
   public StructureData mapJSONtoOS(JSONArtifact jsonData, String interfaceName, UserInfo userInfo) throws MXException, RemoteException {
	   EnterpriseServiceInfo srv = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(interfaceName);
	   return mapJSONtoOS(jsonData, srv.getMessageType(), srv.getMosName(), userInfo);
   }
   
   
   /**
    * Defaults toJSON to false, so the result is a plain StructureData rather than the JSON-backed
    * OslcJSONStructureData.
    */
   public StructureData mapJSONtoOS(JSONArtifact jsonData, String messageType, String mosName, UserInfo userInfo)  throws MXException, RemoteException {
	   return mapJSONtoOS(jsonData, messageType, mosName, userInfo, false);
   }
   
   /**
    * Chooses the shape of the output from the JSON found at the root detail's relprop path: one
    * object gives one object structure, and an array gives one structure per element. With toJSON
    * the structure is backed by a fresh JSON artifact of matching shape; otherwise it is a
    * StructureData with the record count given to its constructor. Each record is filled by
    * mapObjectIn from the root detail entry.
    */
   public StructureData mapJSONtoOS(JSONArtifact jsonData, String messageType, String mosName, UserInfo userInfo,  boolean toJSON)  throws MXException, RemoteException {
	    StructureData data = null;
	    JSONObject jo;
	    JSONArtifact intData;
	    int i;
        String objectPath = null;
        // Object path of the structure's primary detail; only the JSON-backed structure data uses
        // it.
        objectPath =  ObjectStructureCache.getInstance().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectPath();
  
        // With no relprop path on the root entry there is nothing to map: the input is either
        // wrapped unchanged as JSON-backed data or an empty one-record StructureData is returned,
        // and the evaluator caches are not cleared on this early return.
        if (primaryInfo.getRelpropPath() == null) {
    		if (toJSON) {
    			return new OslcJSONStructureData(jsonData,mosName,objectPath,userInfo,mosName,true);
    		}else {
    			return new StructureData(messageType,mosName,userInfo.getLangCode(), 1, false, false);	
    		}
    	}
    	
    	if (jsonData instanceof JSONObject) {
    		// Navigates from the top object to the root records using the relprop path and the
    		// property index; the result may be a single object or an array.
    		jsonData = JSONPathEvaluator.parseObjectPath((JSONObject) jsonData,primaryInfo.getRelpropPath(), primaryInfo.getPropertyIndex());
    		if (jsonData instanceof JSONObject) {
    			if (toJSON) {
    				intData = new JSONObject();
    				data = new OslcJSONStructureData(intData,mosName,objectPath,userInfo,mosName,true);
    			}else {
    				data = new StructureData(messageType,mosName,userInfo.getLangCode(), 1, false, false);
    			}
    			// The JSON is also passed as a string because conditions and expressions in
    			// mapObjectIn and mapAttributesIn are evaluated against the text form, not the
    			// object.
    			mapObjectIn((JSONObject)jsonData, ((JSONObject) jsonData).toString(), data, primaryInfo, userInfo);	
    		}else if (jsonData instanceof JSONArray) {
    			JSONArray jsonArray = (JSONArray) jsonData;
    			if (toJSON) {
    				// The backing array is pre-filled with one empty JSONObject per input element,
    				// so the JSON-backed structure has a slot for each record; for example a
    				// three-element input gives three empty objects before mapping starts.
    				intData = new JSONArray();
    				for(i = 0; i < jsonArray.size(); i++) {
    					jo = new JSONObject();
    					((JSONArray)intData).add(jo);
    				}
    				data = new OslcJSONStructureData(intData,mosName,objectPath,userInfo,mosName,true);
    			}else {
    				data = new StructureData(messageType,mosName, userInfo.getLangCode(), jsonArray.size(), false, false);
    			}
    			
    			// The cursor must start at the first structure; each element then fills the
    			// current structure and the cursor advances, so element i lands in structure i.
    			data.moveToFirstObjectStruture();
    			for(i = 0; i < jsonArray.size(); i++) {
    				JSONObject child = (JSONObject) jsonArray.get(i);
    				mapObjectIn(child, child.toString(), data, primaryInfo, userInfo);
    				data.moveToNextObjectStructure();
    			}
    		}
    	}else if (jsonData instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonData;
			if (toJSON) {
				intData = new JSONArray();
				for(i = 0; i < jsonArray.size(); i++) {
					jo = new JSONObject();
					((JSONArray)intData).add(jo);
				}
				data = new OslcJSONStructureData(intData,mosName,objectPath,userInfo,mosName,true);
			}else {
				data = new StructureData(messageType,mosName, userInfo.getLangCode(), jsonArray.size(), false, false);
			}
			
			data.moveToFirstObjectStruture();
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("JSON Array size: "+jsonArray.size());
			}
			// Each element must resolve to a single object; if the path inside an element yields
			// an array, the whole call stops with the fdmbo invalidarray error.
			for(i = 0; i < jsonArray.size(); i++) {
				JSONObject child = (JSONObject) jsonArray.get(i);
				jsonData = JSONPathEvaluator.parseObjectPath(child,primaryInfo.getRelpropName(), primaryInfo.getPropertyIndex());
				if (jsonData instanceof JSONArray) {
					throw new MXApplicationException("fdmbo", "invalidarray");
				}
				mapObjectIn((JSONObject)jsonData, ((JSONObject) jsonData).toString(), data, primaryInfo, userInfo);
				data.moveToNextObjectStructure();
			}
		}
    	// Resets the cursor to the top before the data is returned, then clears the shared
    	// evaluators so state from this document does not carry into the next mapping.
    	data.setAsCurrent();
    	ExpressionEvaluator.getInstance().clear();
    	JSConditionEvaluator.getInstance().clear();
    	return data;
    
   }
   
   
   /**
    * Delegates with fromJSON set to false.
    */
   public JSONArtifact mapOSToJSON(StructureData strucIn, UserInfo userInfo) throws MXException, RemoteException {
	   return mapOSToJSON(strucIn, userInfo, false);
   }	
   
   /**
    * Refuses to map without a relprop path on the root entry (fdmbo nomapping). In array mode each
    * object structure becomes one element of the returned array; otherwise only the first
    * structure is mapped into a single object.
    */
   public JSONArtifact mapOSToJSON(StructureData strucIn, UserInfo userInfo, boolean fromJSON) throws MXException, RemoteException {
	   if (primaryInfo.getRelpropPath() == null || primaryInfo.getRelpropPath().equals("")) {
		   throw new MXApplicationException("fdmbo", "nomapping");
	   }
	   if (primaryInfo.isArray()) {
		   JSONArray jo = new JSONArray();
		   strucIn.moveToFirstObjectStruture();
		   // The do-while maps the first structure before testing moveToNextObjectStructure, so
		   // the array always gets at least one element; for example two structures give an array
		   // of two objects, in structure order.
		   do {
			   JSONObject joTop = new JSONObject();
			   jo.add(joTop);
			   mapObjectOut(strucIn, joTop, primaryInfo, userInfo);
		   }while (strucIn.moveToNextObjectStructure());
		   ExpressionEvaluator.getInstance().clear();
		   JSConditionEvaluator.getInstance().clear();
		   return jo;
	   }else {
		   JSONObject jo = new JSONObject();
		   strucIn.moveToFirstObjectStruture();
		   mapObjectOut(strucIn, jo, primaryInfo, userInfo);
		   
		   System.out.println(OslcUtils.jsonToBytes(jo));
		   
		   ExpressionEvaluator.getInstance().clear();
		   JSConditionEvaluator.getInstance().clear();
		   return jo;
	   }
   }
   
   /**
    * Maps one Mbo with the root entry; in array mode the result is still an array, holding exactly
    * one object.
    */
   public JSONArtifact mapMboToJSON(MboRemote mbo, UserInfo userInfo) throws MXException, RemoteException {
	   if (primaryInfo.getRelpropPath() == null || primaryInfo.getRelpropPath().equals("")) {
		   throw new MXApplicationException("fdmbo", "nomapping");
	   }
	   
	   if (primaryInfo.isArray()) {
		   JSONArray jo = new JSONArray();
		   JSONObject joTop = new JSONObject();
		   jo.add(joTop);
		   mapObjectOut(mbo, joTop, primaryInfo, userInfo);
		   ExpressionEvaluator.getInstance().clear();
		   JSConditionEvaluator.getInstance().clear();
		   return jo;
	   }else {
		   JSONObject jo = new JSONObject();
		   mapObjectOut(mbo, jo, primaryInfo, userInfo);
		   
		   ExpressionEvaluator.getInstance().clear();
		   JSConditionEvaluator.getInstance().clear();
		   return jo;
	   }
  }
   
   
   /**
    * In array mode the set is read by index from 0 until getMbo returns null, giving one JSON
    * object per Mbo in set order, and an empty set gives an empty array. In object mode only the
    * Mbo at index 0 is mapped.
    */
   public JSONArtifact mapMboSetToJSON(MboSetRemote mboSet, UserInfo userInfo) throws MXException, RemoteException {
	   int j = 0;
	   if (primaryInfo.getRelpropPath() == null || primaryInfo.getRelpropPath().equals("")) {
		   throw new MXApplicationException("fdmbo", "nomapping");
	   }
	   
	   if (primaryInfo.isArray()) {
		   JSONArray jo = new JSONArray();
		   MboRemote mbo = null;
		   while(true) {
			   mbo = mboSet.getMbo(j);
			   // The evaluators are cleared here because this return is the only exit from the
			   // array loop.
			   if (mbo == null) {
				   ExpressionEvaluator.getInstance().clear();
				   JSConditionEvaluator.getInstance().clear();
				   return jo;
			   }
			   JSONObject joTop = new JSONObject();
			   jo.add(joTop);
			   mapObjectOut(mbo, joTop, primaryInfo, userInfo);
			   j++;
		   }
	   }else {
		   JSONObject jo = new JSONObject();
		   mapObjectOut(mboSet.getMbo(0), jo, primaryInfo, userInfo);
		   
		   ExpressionEvaluator.getInstance().clear();
		   JSConditionEvaluator.getInstance().clear();
		   return jo;
	   }
  }
   
   
  /**
   * Fills the current StructureData record from one JSON object using one detail entry, then
   * recurses into sibling entries (more data for the same level) and child entries (child
   * records). It returns false when the entry's condition rejects the object, after removing the
   * current record's data; callers use that result to decide whether to drop an added structure or
   * to return the cursor to the parent.
   */
  protected boolean mapObjectIn(JSONObject jo, String jsonData, StructureData data, JSONMapDetailInfo info, UserInfo userInfo) throws MXException, RemoteException {
	if (INTEGRATIONLOGGER.isDebugEnabled()) {
		INTEGRATIONLOGGER.debug("Processing inbound for object path "+info.getObjectPath());
		INTEGRATIONLOGGER.debug("Processing inbound for relproppath "+info.getRelpropPath());
	}
	Object childData = null;
	JSONObject childJO = null;
	JSONMapDetailInfo childMapInfo;
	JSONArray jsonArray;
	int size = 0;		
	// The condition is tested against the JSON text, because meetCondition routes a JSONObject to
	// the string-based evaluator; an entry with no condition always passes.
	boolean cond = meetCondition(info.getCondition(), jo, jsonData,null);
	if (!cond) {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Did not meet condition skipping for: "+info.getCondition());
		}
		// The rejected record is removed so it is not left half-filled in the output structure.
		data.removeCurrentData();
		return false;
	}
	      
	mapAttributesIn(jo, jsonData, data, userInfo, info);
	  
	// Sibling entries with no relprop path are skipped. A sibling whose relprop name equals this
	// entry's reads the same JSON object again and writes into the same current record; any other
	// sibling is first looked up inside the current JSON object.
	List siblingInfo = info.getSiblingsHier();
	if ((siblingInfo != null) && (siblingInfo.size() > 0)) {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Sibling data size: "+siblingInfo.size());
		}
		Iterator siblingInfoItr = siblingInfo.iterator();
		while(siblingInfoItr.hasNext()) {
			childMapInfo = (JSONMapDetailInfo) siblingInfoItr.next();
			if (childMapInfo.getRelpropPath() == null) {
		    	  continue;
		    }
		    if (INTEGRATIONLOGGER.isDebugEnabled()) {
		      INTEGRATIONLOGGER.debug("Creating new object for sibling: "+childMapInfo.getObjectName());
		    }
		    if (childMapInfo.getRelpropName().equals(info.getRelpropName())) {
		    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    		INTEGRATIONLOGGER.debug("Creating new object for same path for JSON object: "+childMapInfo.getObjectName());
		    	}
		    	mapObjectIn(jo, jsonData, data, childMapInfo, userInfo); 
		        continue;
		    }
		    
		    childData =  JSONPathEvaluator.parseObjectPath(jo,childMapInfo.getRelpropName(), childMapInfo.getPropertyIndex());
		    // A missing path in this JSON object means no data for that sibling, and it is skipped
		    // without error.
		    if (childData == null) {
		    	continue;
		    }
		    
		    if (childData instanceof JSONObject) {
		    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    		INTEGRATIONLOGGER.debug("Creating new object for different path for JSON object: "+childMapInfo.getObjectName());
		    	}
		    	mapObjectIn((JSONObject)childData, ((JSONObject) childData).toString(), data, childMapInfo, userInfo);
		    }else if (childData instanceof JSONArray) {
		    	jsonArray =  (JSONArray)childData;
		        size = jsonArray.size();
		        if (INTEGRATIONLOGGER.isDebugEnabled()) {
		        	INTEGRATIONLOGGER.debug("Creating new object structure  " + childMapInfo.getObjectName() + "for different path for JSON array of: "+size);
		        }
			    // The first array element fills the current structure; each later element first
			    // adds a new structure and makes it current. For example a three-element array
			    // gives the current structure plus two new ones, and any element whose condition
			    // fails has its structure removed again.
			    for(int i = 0; i < size; i++) {
			    	childJO = (JSONObject) jsonArray.get(i);
			    	if (i > 0) {
			    		data.addObjectStructure();
			    		data.setAsCurrent();
			    	}
			    	if (!mapObjectIn(childJO, childJO.toString(), data, childMapInfo, userInfo)) {
			    		data.removeCurrentObjectStructure();
			    	}
			    }
		    }
		}
	}
	// Children are handled after siblings, so a record's own fields are set before any child
	// records are created under it. Entries with no relprop path are skipped.
	List childrenInfo = info.getChildren();
	if ((childrenInfo != null) && (childrenInfo.size() > 0)) {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Children data size: "+childrenInfo.size());
		}
		Iterator childrenInfoItr = childrenInfo.iterator();
		while(childrenInfoItr.hasNext()) {
			childMapInfo = (JSONMapDetailInfo) childrenInfoItr.next();
			if (childMapInfo.getRelpropPath() == null) {
		    	  continue; 
		    }
		    if (INTEGRATIONLOGGER.isDebugEnabled()) {
		      INTEGRATIONLOGGER.debug("Parent reproppath: "+info.getRelpropName());
		      INTEGRATIONLOGGER.debug("Child reproppath: "+childMapInfo.getRelpropName());
		    }
		    if (childMapInfo.getRelpropName().equals(info.getRelpropName())) {
		    	// A child entry that shares the parent's relprop name reads its fields from the
		    	// same JSON object, but still gets its own new child record, which becomes
		    	// current.
		    	data.createChildrenData(childMapInfo.getObjectName(), true);
		    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    		INTEGRATIONLOGGER.debug("Creating new object for same path: "+childMapInfo.getObjectName());
		    	}
		    	// The cursor is moved back to the parent only when the child mapped; a rejected
		    	// child has already had its data removed inside the recursive call.
		    	if(mapObjectIn(jo, jsonData, data, childMapInfo, userInfo)) {
		    		data.setParentAsCurrent();
		    	}
		        continue;
		    }
		    
		    childData =  JSONPathEvaluator.parseObjectPath(jo,childMapInfo.getRelpropName(), childMapInfo.getPropertyIndex());
		    if (childData == null) {
		    	continue;
		    }
		    
		    if (childData instanceof JSONObject) {
		    	// The child record must be created and made current before the recursive call,
		    	// because mapAttributesIn always writes into the current record.
		    	data.createChildrenData(childMapInfo.getObjectName(), true);
		    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    		INTEGRATIONLOGGER.debug("Creating new object for different path for JSON object: "+childMapInfo.getObjectName());
		    	}
		    	if(mapObjectIn((JSONObject)childData, ((JSONObject) childData).toString(), data, childMapInfo, userInfo)) {
		    		data.setParentAsCurrent();
		    	}
		    }else if (childData instanceof JSONArray) {
		    	jsonArray =  (JSONArray)childData;
		        size = jsonArray.size();
		        if (INTEGRATIONLOGGER.isDebugEnabled()) {
		        	INTEGRATIONLOGGER.debug("Creating new object " + childMapInfo.getObjectName() + "for different path for JSON array of: "+size);
		        }
			    // One child record is created per array element; for example a two-element array
			    // under the child's path gives two child records of that object name beneath the
			    // current parent, each followed by a return to the parent on success.
			    for(int i = 0; i < size; i++) {
			    	childJO = (JSONObject) jsonArray.get(i);
			    	data.createChildrenData(childMapInfo.getObjectName(), true);
			    	if (mapObjectIn(childJO, childJO.toString(), data, childMapInfo, userInfo)) {
			    		data.setParentAsCurrent();	
			    	}
			    }
		    }
			    	
		}
			    
	}
				   
	return true;
   }
   
   
   /**
    * For each mapped property, computes a value from the JSON text and writes it into the current
    * StructureData record under the property's attribute name. The property name is the expression
    * to evaluate, and conditional values can replace its result. A null result sets the field to
    * null, while a skipped property leaves the field untouched.
    */
   protected void mapAttributesIn(JSONObject jo, String jsonData, StructureData outData, UserInfo userInfo, JSONMapDetailInfo info) throws MXException, RemoteException {
	    List<JSONMapPropertyInfo> propList = info.getProperties();
	    if (propList == null || propList.isEmpty()) {
	        return;
	    }
	    String propertyName;
	    String formattedValue;
	    int maxType;
	    Object evalValue;
	    for(int i = 0; i < propList.size(); i++) {
	    	evalValue = null;
	    	JSONMapPropertyInfo propInfo = propList.get(i);
	    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
	    		INTEGRATIONLOGGER.debug("Mapping for attribute: "+propInfo.getAttributeName());
	    		INTEGRATIONLOGGER.debug("Using property: "+propInfo.getPropertyName());
	    	}
	      
	    	// The &ACTION& pseudo-attribute sets the record's action instead of a field. Its value
	    	// is the property name, unless a conditional value matches; one leading and one
	    	// trailing double quote are removed, so a configured value "X" (with quotes) becomes
	    	// X.
	    	if (propInfo.getAttributeName().equals("&ACTION&")) {
		    	  String action = propInfo.getPropertyName();
		    	  String condValue = formatConditionalValue(propInfo.getPropertyValues(), jo, jsonData, null);
		    	  if (condValue != null) {
		    		  action = condValue;
		    	  }
		    	  if (action != null) {
			    	  if (action.startsWith("\"")) {
			    		  action = action.substring(1);
			    	  }
			    	  if (action.endsWith("\"")) {
			    		  action = action.substring(0, action.length() - 1);
			    	  }
			    	  outData.setCurrentAction(action);	  
		    	  }
		    	  continue;
	    	}
	    	propertyName = propInfo.getPropertyName(); 
	    	
	    	if (propertyName != null) {
	    		// Placeholders are replaced by quoted literals so the expression evaluator sees a
	    		// string; only one placeholder kind is substituted per string, since the else-if
	    		// chain stops at the first of &SYSDATE&, &USERNAME& and &SITEID& found.
	    		if (propertyName.indexOf("&SYSDATE&") > -1) {
	  			  propertyName = propertyName.replace("&SYSDATE&", "\""+ConversionUtil.dateToString(new Date())+"\"");
	  		  }else if (propertyName.indexOf("&USERNAME&") > -1) {
	  			  propertyName = propertyName.replace("&USERNAME&","\""+userInfo.getUserName()+"\"");
	  		  }else if (propertyName.indexOf("&SITEID&") > -1) {
	  			  propertyName = propertyName.replace("&SITEID&","\""+userInfo.getInsertSite()+"\"");
	  		  }
	    		
	    		// The expression is evaluated against the whole JSON text of the current object,
	    		// not the parsed object.
	    		evalValue = ExpressionEvaluator.getInstance().evaluateExpression(propertyName, jsonData);
	    		
	    		// An undefined result from the script engine means the expression found nothing,
	    		// and the property is skipped so the field stays unset. Class.forName throws when
	    		// a class is absent, so the Nashorn class is tried only when the Rhino class
	    		// cannot be loaded, and when neither loads no undefined check is made.
	    		try {
	    			Class rhino = Class.forName("sun.org.mozilla.javascript.internal.Undefined");
	    			if (rhino.isInstance(evalValue)) {
	    				continue;
	    			}
	    		}catch (Exception ex) {
	    			try {
		    			Class nashorn = Class.forName("jdk.nashorn.internal.runtime.Undefined");
		    			if (nashorn.isInstance(evalValue)) {
		    				continue;
		    			}
		    		}catch (Exception e) {
		    			//we are running on something else then nashorn or rhino so ignore it
		    		}
	    		}
	    		
	    	
		    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
	    			INTEGRATIONLOGGER.debug("Expression evaluation result: "+evalValue);
	    		}
	    	}
	      
	    	// The first conditional value whose condition passes replaces the plain expression
	    	// result. It gets the same placeholder substitution and is evaluated against the same
	    	// JSON text. When no condition passes, the plain result is kept, unless it is null, in
	    	// which case the property is skipped entirely.
	    	if (!propInfo.getPropertyValues().isEmpty()) {
	    		
	    		String condValue = formatConditionalValue(propInfo.getPropertyValues(), jo, jsonData, null);
	    		if (condValue != null) {
	    			if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    			INTEGRATIONLOGGER.debug("Conditional Value: "+condValue);
		    		}
	    			if (condValue.indexOf("&SYSDATE&") > -1) {
	    				condValue = condValue.replace("&SYSDATE&", "\""+ConversionUtil.dateToString(new Date())+"\"");
	    			}else if (condValue.indexOf("&USERNAME&") > -1) {
	    				condValue = condValue.replace("&USERNAME&","\""+userInfo.getUserName()+"\"");
	    			}else if (condValue.indexOf("&SITEID&") > -1) {
	    				condValue = condValue.replace("&SITEID&","\""+userInfo.getInsertSite()+"\"");
	    			}
	    			evalValue = ExpressionEvaluator.getInstance().evaluateExpression(condValue, jsonData);
	    			if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    			INTEGRATIONLOGGER.debug("Conditional Value evaluation result: "+evalValue);
		    		}
	    		}else if (evalValue == null) {
	    			continue;
	    		}
	    	}
	    	
	    	// An explicit null is written here, unlike the skips above, so a null expression
	    	// result clears the field in the record.
	    	if (evalValue == null) {
	    		outData.setCurrentDataNull(propInfo.getAttributeName());
	    	}else {
	    		// The target type code is looked up in the data dictionary for this entry's object
	    		// and the property's attribute, so every mapped attribute must exist on that
	    		// object.
	    		maxType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(info.getObjectName()).getMboValueInfo(propInfo.getAttributeName()).getTypeAsInt();
	    		formattedValue = null;
	    		// For type code 18 the evaluated value is stored as the String it is cast to, with
	    		// no formatting.
	    		if (maxType == 18) {
	    			outData.setCurrentData(propInfo.getAttributeName(), (String)evalValue);
	    		}else {
	    			// For type codes 3, 4 and 5 a Double is first cut down to a long, so a script
	    			// number such as 1700000000000.0 becomes 1700000000000 before string
	    			// conversion. The string then goes through convertFromJSONDate with the
	    			// property's date format type and format.
	    			if (maxType == 3 || maxType == 4 || maxType == 5) {
	    				if (evalValue instanceof Double) {
	    					evalValue = ((Double)evalValue).longValue();
	    				}
	    				formattedValue = JSONPathEvaluator.objectToString(evalValue);
		    			formattedValue = JSONConversionUtil.convertFromJSONDate(formattedValue, propInfo.getDateFormatType(), propInfo.getDateFormat(), userInfo);
	    			}else {
	    				formattedValue = JSONPathEvaluator.objectToString(evalValue);
	    				// One pair of enclosing double quotes is stripped, so the text "ABC" with
	    				// quotes is stored as ABC; the length check keeps a lone quote character
	    				// as it is.
	    				if (formattedValue.length() > 1 && formattedValue.startsWith("\"") && formattedValue.endsWith("\"")) {
	    					formattedValue = formattedValue.substring(1, formattedValue.length() - 1);
	    				}
	    			}
	    		
	    		   if (INTEGRATIONLOGGER.isDebugEnabled()) {
		    			INTEGRATIONLOGGER.debug("Formatted Value: "+formattedValue);
		    		}
	    		
	    			outData.setCurrentData(propInfo.getAttributeName(), formattedValue);
	    		}
	    	}
	    }
   }
   
   /**
    * Returns the value of the first entry, in list order, whose condition passes against the given
    * source, or null when none passes or the list is empty. An entry without a condition always
    * passes, so it acts as a default and ends the scan at its position.
    */
   public String formatConditionalValue(List<JSONMapPropertyValuesInfo> values, Object jo, String jsonData, MboSetInfo msi) throws MXException, RemoteException {
	    JSONMapPropertyValuesInfo valueInfo;
	   
	    for(int i = 0; i < values.size(); i++) {
	      valueInfo = values.get(i);
	      if (INTEGRATIONLOGGER.isDebugEnabled()) {
		      INTEGRATIONLOGGER.debug("formatConditionalValue condition: "+valueInfo.getCondition());
		  }
		  if (meetCondition(valueInfo.getCondition(), jo, jsonData, msi)) {
			  if (INTEGRATIONLOGGER.isDebugEnabled()) {
			      INTEGRATIONLOGGER.debug("formatConditionalValue Found value: "+valueInfo.getValue());
			  }
			  return valueInfo.getValue();
		   }
	      
	    }
	    if (INTEGRATIONLOGGER.isDebugEnabled()) {
	      INTEGRATIONLOGGER.debug("formatConditionalValue din not find value returning null");
	    }
	    return null;
   }
   
  /**
   * A null condition always passes. Otherwise the evaluator is chosen by the source's runtime
   * type: JSON is tested through its text form jsonData, StructureData through its current record
   * with the given MboSetInfo, and an Mbo directly. Any other source, including null, fails the
   * condition.
   */
  public boolean meetCondition(String condition, Object jo, String jsonData, MboSetInfo msi) throws MXException, RemoteException {     
	if (condition == null) {
	      return true;
	}

	if (jo instanceof JSONObject) {
	      return JSConditionEvaluator.getInstance().evaluateCondition(condition, jsonData);
	} else if (jo instanceof StructureData) {
	      return JSConditionEvaluator.getInstance().evaluateCondition(condition, (StructureObject)jo, msi);
	} else if (jo instanceof MboRemote) {
	      return JSConditionEvaluator.getInstance().evaluateCondition(condition, (MboRemote) jo);
	}
	
	return  false;
  }

  /**
   * Writes the current StructureData record into the given JSON object with one detail entry, then
   * handles siblings and children. A rejected condition skips the record and everything below it.
   * Siblings and children on a different object path are reached by making each child record
   * current in turn and restoring the parent afterwards, so the caller's cursor is unchanged when
   * this returns.
   */
  protected void mapObjectOut(StructureData strucIn, JSONObject jo, JSONMapDetailInfo info, UserInfo userInfo) throws MXException, RemoteException {
	  if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Processing struc outbound for object path "+info.getObjectPath());
			INTEGRATIONLOGGER.debug("Processing struc outbound for relproppath "+info.getRelpropPath());
	  }
	   
	  // The MboSetInfo of the entry's object is passed to the condition and expression evaluators,
	  // which need it to read the current record's fields.
	  MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(info.getObjectName());
	  boolean cond =  meetCondition(info.getCondition(), strucIn, null, msi);
	  if (!cond) {
		  if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Did not meet condition skipping for: "+info.getCondition());
		  }
		  return;	  
	  }
	   
	  mapAttributesOut(strucIn, jo, info, msi, userInfo);
	   
	  List siblingInfo = info.getSiblingsHier();
	  JSONMapDetailInfo childMapInfo;
	  if ((siblingInfo == null) || (siblingInfo.size() <= 0)) {
		  
	  } else {
		   
		    if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Sibling data size: "+siblingInfo.size());
		    }
		    
		    Iterator siblingInfoItr = siblingInfo.iterator();
		    while(siblingInfoItr.hasNext()) {
		    	childMapInfo = (JSONMapDetailInfo) siblingInfoItr.next();
		    	if (childMapInfo.getRelpropPath() == null) {
		    		continue;
		    	}else {
		    		// A sibling on the same object path reads the same current record. Otherwise
		    		// every child record of the sibling's object is mapped into this same JSON
		    		// object, so sibling data is merged flat into the parent's JSON rather than
		    		// nested.
		    		if (childMapInfo.getObjectPath().equals(info.getObjectPath())) {
		    			mapObjectOut(strucIn, jo, childMapInfo, userInfo);
		    		}else {
		    			List childData = strucIn.getChildrenData(childMapInfo.getObjectName());
		    			if (INTEGRATIONLOGGER.isDebugEnabled()) {
			    			INTEGRATIONLOGGER.debug("Creating new object for sibling: "+childMapInfo.getObjectPath());
			    		}
		    			StructureObject subLevel;
		    			Iterator itr = childData.iterator();
		    			while(itr.hasNext()) {
		    				subLevel = (StructureObject) itr.next();
		    				if(subLevel == null) {
		    					continue;
		    				}
		    				// Each child record must be made current before the recursive call
		    				// reads it, and the parent is restored afterwards so the next
		    				// iteration starts from the same position.
		    				strucIn.setAsCurrent(subLevel);
		    				mapObjectOut(strucIn, jo, childMapInfo, userInfo);
			    			strucIn.setParentAsCurrent();
		    			}
		    		}
		    	}
		    }
		     
	   }

	   List childrenInfo = info.getChildren();
	   if ((childrenInfo == null) || (childrenInfo.size() <= 0)) {
		   
	   } else {
		   Iterator childrenInfoItr = childrenInfo.iterator();
		   JSONObject joChild;
		   JSONArray jsonArray;
		   Object joChildObject;
		   List childData;
		   StructureObject subLevel;
		   Iterator itr;
		    
		   while(childrenInfoItr.hasNext()) {
			    
			   if (INTEGRATIONLOGGER.isDebugEnabled()) {
				    INTEGRATIONLOGGER.debug("Children info size: "+childrenInfo.size());
			   }
			    
			   childMapInfo = (JSONMapDetailInfo) childrenInfoItr.next();
			   if (childMapInfo.getRelpropPath() == null) {
				   continue;
			   }
			   if (INTEGRATIONLOGGER.isDebugEnabled()) {
				    INTEGRATIONLOGGER.debug("Parent object path: "+info.getObjectPath());
				    INTEGRATIONLOGGER.debug("Child object path: "+childMapInfo.getObjectPath());
			   }
			    
			   // A child on the same object path reads the same record. If its relprop path
			   // differs, it becomes a nested JSON value under its relprop name; if the path is
			   // the same, its properties are merged into this JSON object.
			   if (childMapInfo.getObjectPath().equals(info.getObjectPath())) {
				   if (INTEGRATIONLOGGER.isDebugEnabled()) {
					    INTEGRATIONLOGGER.debug("Creating new object for same object path");
				   }
				   
				   if (!childMapInfo.getRelpropPath().equals(info.getRelpropPath())) {
				     
					   if (INTEGRATIONLOGGER.isDebugEnabled()) {
						   INTEGRATIONLOGGER.debug("Creating new object parent relproppath: " + info.getRelpropPath());
						   INTEGRATIONLOGGER.debug("Creating new object relproppath: "+childMapInfo.getRelpropPath());
					   }
				     
					   // An existing value under the key is reused: an array gets one more
					   // element, and any other value is used as the object to merge into.
					   joChildObject = jo.get(childMapInfo.getRelpropName());
					   if (joChildObject == null) {
						   if (childMapInfo.isArray()) {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
								   INTEGRATIONLOGGER.debug("Creating for JSON Array ");
							   }
						       
							   jsonArray = new JSONArray();
							   jo.put(childMapInfo.getRelpropName(), jsonArray);
						       
							   // When the current record is the primary object, a JSON array child
							   // walks every top-level object structure, adding one element each,
							   // and then rewinds to the first structure. For example, three
							   // structures give a three-element array. For a non-primary record
							   // only one element is added.
							   if (strucIn.getName().equals(strucIn.getPrimaryObjectName())) {
								   do {
									   joChild = new JSONObject();
									   jsonArray.add(joChild);
							           mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
								  }while (strucIn.moveToNextObjectStructure());
								  strucIn.moveToFirstObjectStruture();
							   }else {
								   joChild = new JSONObject();
								   jsonArray.add(joChild);
								   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
							   }
						   }else {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							       INTEGRATIONLOGGER.debug("Creating for JSON object ");
							   }
						     
							   joChild = new JSONObject();
							   jo.put(childMapInfo.getRelpropName(), joChild);
							   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
						   }
					   } else if (joChildObject instanceof JSONArray) {
						   jsonArray = (JSONArray) joChildObject;
						   joChild = new JSONObject();
						   jsonArray.add(joChild);
						   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
					   } else {
						   mapObjectOut(strucIn, (JSONObject)joChildObject, childMapInfo, userInfo);
					   }
				   }else {
					   if (INTEGRATIONLOGGER.isDebugEnabled()) {
						   INTEGRATIONLOGGER.debug("Creating new object for same relproppath: "+childMapInfo.getRelpropPath());
					   }
					   mapObjectOut(strucIn, jo, childMapInfo, userInfo);
				   }
			   }else {
			       if (INTEGRATIONLOGGER.isDebugEnabled()) {
			    	    INTEGRATIONLOGGER.debug("Creating new object for different object path "+childMapInfo.getObjectName());
				    }
			       
			       // Every child record of the child entry's object is visited with the cursor set
			       // on it, and null entries in the list are skipped.
			       childData = strucIn.getChildrenData(childMapInfo.getObjectName());
			       if (INTEGRATIONLOGGER.isDebugEnabled()) {
					    INTEGRATIONLOGGER.debug("Structure data child size: " + childData.size());
				   }
			       itr = childData.iterator();
			       while(itr.hasNext()) {
			    	   subLevel = (StructureObject) itr.next();
			    	   if(subLevel == null) {
	    					continue;
	    			   }
			    	   strucIn.setAsCurrent(subLevel);
			    	   if (!childMapInfo.getRelpropPath().equals(info.getRelpropPath())) {
			     
				     
						   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							   INTEGRATIONLOGGER.debug("Creating new object parent relproppath: " + info.getRelpropPath());
							   INTEGRATIONLOGGER.debug("Creating new object relproppath: "+childMapInfo.getRelpropPath());
						   }
					     
						   // The first child record creates the nested value and later records
						   // reuse it. With three child records and an array entry this gives one
						   // array of three elements. With an object entry all three records are
						   // merged into the same nested object, so later values overwrite earlier
						   // ones.
						   joChildObject = jo.get(childMapInfo.getRelpropName());
						   if (joChildObject == null) {
							   if (childMapInfo.isArray()) {
								   if (INTEGRATIONLOGGER.isDebugEnabled()) {
									   INTEGRATIONLOGGER.debug("Creating for JSON Array ");
								   }
							       
								   jsonArray = new JSONArray();
								   jo.put(childMapInfo.getRelpropName(), jsonArray);
						       
								   joChild = new JSONObject();
			  					   jsonArray.add(joChild);
			  					   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
						       
							   }else {
								   if (INTEGRATIONLOGGER.isDebugEnabled()) {
								       INTEGRATIONLOGGER.debug("Creating for JSON object ");
								   }
							     
								   joChild = new JSONObject();
								   jo.put(childMapInfo.getRelpropName(), joChild);
								   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
						   	   }
						   } else {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							       INTEGRATIONLOGGER.debug("Creating new object for same relproppath: "+info.getRelpropPath());
							   }
							     
							   if (joChildObject instanceof JSONArray) {
								   if (INTEGRATIONLOGGER.isDebugEnabled()) {
								       INTEGRATIONLOGGER.debug("Creating for JSON array ");
							       }
							     
								   jsonArray = (JSONArray) joChildObject;
								   joChild = new JSONObject();
								   jsonArray.add(joChild);
								   mapObjectOut(strucIn, joChild, childMapInfo, userInfo);
							   } else {
								   if (INTEGRATIONLOGGER.isDebugEnabled()) {
								       INTEGRATIONLOGGER.debug("Creating for JSON object ");
							       }
							     
								   mapObjectOut(strucIn, (JSONObject)joChildObject, childMapInfo, userInfo);
							   }
					   	   }
			    	   }else {
			    		   mapObjectOut(strucIn,jo,childMapInfo, userInfo);
			    	   }
			    	   // Restoring the parent after each child record keeps the iterator's
			    	   // siblings resolvable from the same parent and leaves the caller's cursor
			    	   // unchanged.
			    	   strucIn.setParentAsCurrent();
			       }
			       
			   }
			    
		   }
		    
	   }
   }
  
  /**
   * Mbo counterpart of the StructureData walk: the same condition test, attribute mapping, and
   * sibling and child rules. Records on other object paths are reached through the detail entry's
   * relation, read by index from 0 until getMbo returns null, instead of through child record
   * lists.
   */
  protected void mapObjectOut(MboRemote mbo, JSONObject jo, JSONMapDetailInfo info, UserInfo userInfo) throws MXException, RemoteException {
	 if (INTEGRATIONLOGGER.isDebugEnabled()) {
		INTEGRATIONLOGGER.debug("Processing mbo outbound for object path "+info.getObjectPath());
		INTEGRATIONLOGGER.debug("Processing mbo outbound for relproppath "+info.getRelpropPath());
	  }
	   
	 // The condition is evaluated against the Mbo itself, and no MboSetInfo is passed.
	 boolean cond =  meetCondition(info.getCondition(), mbo, null, null);
	 if (!cond) {
	   if (INTEGRATIONLOGGER.isDebugEnabled()) {
		INTEGRATIONLOGGER.debug("Did not meet condition skipping for: "+info.getCondition());
	   }
	   return;	  
	 }
	   
	 mapAttributesOut(mbo, jo, info, null, userInfo);
	   
	 List siblingInfo = info.getSiblingsHier();
	 JSONMapDetailInfo childMapInfo;
	 if ((siblingInfo == null) || (siblingInfo.size() <= 0)) {
		  
	 } else {
		   
		   if (INTEGRATIONLOGGER.isDebugEnabled()) {
			   INTEGRATIONLOGGER.debug("Sibling data size: "+siblingInfo.size());
		   }
		   int j;
		   MboSetRemote childSet;
		   MboRemote chilMbo;
		   Iterator siblingInfoItr = siblingInfo.iterator();
		   while(siblingInfoItr.hasNext()) {
			   childMapInfo = (JSONMapDetailInfo) siblingInfoItr.next();
			   if (childMapInfo.getRelpropPath() == null) {
				   continue;
			   }else {
				   if (INTEGRATIONLOGGER.isDebugEnabled()) {
					   INTEGRATIONLOGGER.debug("Creating new object for sibling: "+childMapInfo.getObjectPath());
					   INTEGRATIONLOGGER.debug("Creating new object for relation: "+childMapInfo.getRelation());
				   }
		    		// Same-path siblings read this Mbo again. Otherwise each Mbo of the sibling's
		    		// relation set is mapped into this same JSON object, so related data is merged
		    		// flat rather than nested.
		    		if (childMapInfo.getObjectPath().equals(info.getObjectPath())) {
		    			mapObjectOut(mbo, jo, childMapInfo, userInfo);
		    		}else {
		    			childSet = mbo.getMboSet(childMapInfo.getRelation());
		    			chilMbo = null;
		    			j = 0;
		    			while (true) {
		    				chilMbo = childSet.getMbo(j);
		    				if (chilMbo == null) {
		    					break;
		    				}
		    				mapObjectOut(chilMbo, jo, childMapInfo, userInfo);
		    				j++;
		    			}
		    			
		    		}
		    }
		 }
		     
	   }

	   List childrenInfo = info.getChildren();
	   if ((childrenInfo == null) || (childrenInfo.size() <= 0)) {
		   
	   } else {
		   Iterator childrenInfoItr = childrenInfo.iterator();
		   JSONObject joChild;
		   JSONArray jsonArray;
		   Object joChildObject;
		   int j;
		   MboSetRemote childSet;
		   MboRemote chilMbo;
		   while(childrenInfoItr.hasNext()) {
			   if (INTEGRATIONLOGGER.isDebugEnabled()) {
				    INTEGRATIONLOGGER.debug("Children info size: "+childrenInfo.size());
			   }
			    
			   childMapInfo = (JSONMapDetailInfo) childrenInfoItr.next();
			   if (childMapInfo.getRelpropPath() == null) {
				   continue;
			   }
			   if (INTEGRATIONLOGGER.isDebugEnabled()) {
				    INTEGRATIONLOGGER.debug("Parent object path: "+info.getObjectPath());
				    INTEGRATIONLOGGER.debug("Child object path: "+childMapInfo.getObjectPath());
			   }
			   if (childMapInfo.getObjectPath().equals(info.getObjectPath())) {
				   if (INTEGRATIONLOGGER.isDebugEnabled()) {
					    INTEGRATIONLOGGER.debug("Creating new object for same object path");
				   }
				   if (!childMapInfo.getRelpropPath().equals(info.getRelpropPath())) {
				    
					   if (INTEGRATIONLOGGER.isDebugEnabled()) {
						   INTEGRATIONLOGGER.debug("Creating new object parent relproppath: " + info.getRelpropPath());
						   INTEGRATIONLOGGER.debug("Creating new object relproppath: "+childMapInfo.getRelpropPath());
					   }
				    
					   joChildObject = jo.get(childMapInfo.getRelpropName());
					   if (joChildObject == null) {
						   if (childMapInfo.isArray()) {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
								   INTEGRATIONLOGGER.debug("Creating for JSON Array ");
							   }
						       
							   jsonArray = new JSONArray();
							   jo.put(childMapInfo.getRelpropName(), jsonArray);
							   // An array child with no relation walks this Mbo's own set from
							   // index 0, adding one element per Mbo, and then calls moveFirst on
							   // the set. With a relation, only this Mbo fills a single element,
							   // and the relation is not followed here.
							   if (childMapInfo.getRelation() == null) {
								   MboSetRemote thisSet = mbo.getThisMboSet();
								   MboRemote line = null;
								   j = 0;
								   while(true) {
									   line  = thisSet.getMbo(j);
									   if (line == null) {
										   thisSet.moveFirst();
										   break;
									   }
									   joChild = new JSONObject();
					  				   jsonArray.add(joChild);
					  				   mapObjectOut(line, joChild, childMapInfo, userInfo);
									   j++;
								   }
							   }else {
								   joChild = new JSONObject();
								   jsonArray.add(joChild);
								   mapObjectOut(mbo, joChild, childMapInfo, userInfo);
							   }
						   }else {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							       INTEGRATIONLOGGER.debug("Creating for JSON object ");
							   }
						     
							   joChild = new JSONObject();
							   jo.put(childMapInfo.getRelpropName(), joChild);
							   mapObjectOut(mbo, joChild, childMapInfo, userInfo);
						    }
					   } else if (joChildObject instanceof JSONArray) {
						   jsonArray = (JSONArray) joChildObject;
						   joChild = new JSONObject();
						   jsonArray.add(joChild);
						   mapObjectOut(mbo, joChild, childMapInfo, userInfo);
					   } else {
						   mapObjectOut(mbo, (JSONObject)joChildObject, childMapInfo, userInfo);
					   }
		    		
				    }else {
					   if (INTEGRATIONLOGGER.isDebugEnabled()) {
						   INTEGRATIONLOGGER.debug("Creating new object for same relproppath: "+childMapInfo.getRelpropPath());
					   }
					   mapObjectOut(mbo, jo, childMapInfo, userInfo);
				    }
			   }else {
				   if (INTEGRATIONLOGGER.isDebugEnabled()) {
					    INTEGRATIONLOGGER.debug("Creating new object for different object path "+childMapInfo.getObjectName());
					    INTEGRATIONLOGGER.debug("Creating new object with relation "+childMapInfo.getRelation());
				    }
				   // Child entries on another object path are read through their relation, one Mbo
				   // at a time by index, until getMbo returns null.
				   childSet = mbo.getMboSet(childMapInfo.getRelation());
				   chilMbo = null;
				   j = 0;
				   while (true) {
					   chilMbo = childSet.getMbo(j);
					   if (chilMbo == null) {
						   break;
					   }
				     
				     
					   if (INTEGRATIONLOGGER.isDebugEnabled()) {
						   INTEGRATIONLOGGER.debug("Creating new object parent relproppath: " + info.getRelpropPath());
						   INTEGRATIONLOGGER.debug("Creating new object relproppath: "+childMapInfo.getRelpropPath());
					   }
					   if (!childMapInfo.getRelpropPath().equals(info.getRelpropPath())) {
						   // As in the StructureData walk, the first related Mbo creates the
						   // nested array or object and later ones append to the array or merge
						   // into the object; for example, two related Mbos with an array entry
						   // give a two-element array.
						   joChildObject = jo.get(childMapInfo.getRelpropName());
						   if (joChildObject == null) {
							   if (childMapInfo.isArray()) {
								   if (INTEGRATIONLOGGER.isDebugEnabled()) {
									   INTEGRATIONLOGGER.debug("Creating for JSON Array ");
								   }
							       
								   jsonArray = new JSONArray();
								   jo.put(childMapInfo.getRelpropName(), jsonArray);
						       
								   joChild = new JSONObject();
			  					   jsonArray.add(joChild);
			  					   mapObjectOut(chilMbo, joChild, childMapInfo, userInfo);
						   	   }else {
							   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							       INTEGRATIONLOGGER.debug("Creating for JSON object ");
							   }
						     
							   joChild = new JSONObject();
							   jo.put(childMapInfo.getRelpropName(), joChild);
							   mapObjectOut(chilMbo, joChild, childMapInfo, userInfo);
						    }
						   } else   if (joChildObject instanceof JSONArray) {
							   jsonArray = (JSONArray) joChildObject;
						       joChild = new JSONObject();
							   jsonArray.add(joChild);
							   mapObjectOut(chilMbo, joChild, childMapInfo, userInfo);
						   } else {
							   mapObjectOut(chilMbo, (JSONObject)joChildObject, childMapInfo, userInfo);
						   }
				     
					   }else {
						   if (INTEGRATIONLOGGER.isDebugEnabled()) {
							   INTEGRATIONLOGGER.debug("Creating new object for same relproppath: "+info.getRelpropPath());
						   }
						   // A child with the same relprop path as its parent writes the related
						   // Mbo's properties straight into the parent's JSON object.
						   mapObjectOut(chilMbo, jo, childMapInfo, userInfo);
					   }
					   j++;
			       }
			    
		   }
	   }
   }
  }

  /**
   * Outbound counterpart of mapAttributesIn. The attribute name is the expression evaluated
   * against the source record, a StructureData with its MboSetInfo or an Mbo, and the property
   * name is the JSON key written. Conditional values replace the result as inbound. A property
   * with no matching conditional value and a null result is left out of the JSON, while a plain
   * null result is written as JSON null.
   */
  protected void mapAttributesOut(Object inData, JSONObject jo, JSONMapDetailInfo info, MboSetInfo msi, UserInfo userInfo) throws MXException, RemoteException {
  	
	  List<JSONMapPropertyInfo> propList = info.getProperties();
      if ((propList == null) || (propList.isEmpty())) {
        return;
      }
   
      JSONMapPropertyInfo propInfo; 
      String type;
      String propName;
      Object formattedValue;
      String base64Data;
      String condValue;
      
      for(int i = 0; i < propList.size(); i++) {
    	  propInfo = propList.get(i);
    	  if (INTEGRATIONLOGGER.isDebugEnabled()) {
    	    INTEGRATIONLOGGER.debug("Mapping for attribute: "+propInfo.getAttributeName());
    	    INTEGRATIONLOGGER.debug("Using property: "+propInfo.getPropertyName());
    	  }
    	  

        type = propInfo.getType();
        propName = propInfo.getPropertyName();
        
        formattedValue = null;
        
        // Any source other than StructureData is treated as an Mbo, so only these two types can be
        // passed in.
        if (inData instanceof StructureData) {
        	formattedValue = ExpressionEvaluator.getInstance().evaluateExpression(propInfo.getAttributeName(), (StructureData)inData, msi);
        }else {
        	formattedValue = ExpressionEvaluator.getInstance().evaluateExpression(propInfo.getAttributeName(), (MboRemote)inData); 
        }
        
        if (INTEGRATIONLOGGER.isDebugEnabled()) {
    	    INTEGRATIONLOGGER.debug("Expression evaluation result: "+formattedValue);
    	  }
        
        if (!propInfo.getPropertyValues().isEmpty()) {
        	
            // Conditions are evaluated against the source record itself, so jsonData is passed as
            // null here.
            condValue = formatConditionalValue(propInfo.getPropertyValues(), inData, null, msi);
            if (condValue != null) {
          	  if (INTEGRATIONLOGGER.isDebugEnabled()) {
            	    INTEGRATIONLOGGER.debug("Conditional Value: "+condValue);
            	  }
                if (inData instanceof StructureData) {
              	formattedValue = ExpressionEvaluator.getInstance().evaluateExpression(condValue, (StructureData)inData, msi);
                }else {
              	formattedValue = ExpressionEvaluator.getInstance().evaluateExpression(condValue, (MboRemote)inData); 
                }
                if (INTEGRATIONLOGGER.isDebugEnabled()) {
            	    INTEGRATIONLOGGER.debug("Conditional Value evaluation result: "+formattedValue);
            	}
            }else if (formattedValue == null) {
            	continue;
            }
        }
        
       
        if (formattedValue == null) {
      	  jo.put(propName, null);
        }else if (type.equals("DATETIME")) {
      	  	if (INTEGRATIONLOGGER.isDebugEnabled()) {
      	  		INTEGRATIONLOGGER.debug("Setting date "+formattedValue);
      	  	}
      	  	JSONConversionUtil.convertToJSONDate((Date)formattedValue,jo, propName, propInfo.getDateFormatType(), propInfo.getDateFormat(),userInfo);
        } else if (type.equals("BLOB")) {
        	  // Binary values are written as a Base64 string of the byte array.
        	  base64Data = Base64.encode((byte[]) formattedValue);
        	  if (INTEGRATIONLOGGER.isDebugEnabled()) {
        		  INTEGRATIONLOGGER.debug("Setting blob "+formattedValue);
        	  }
            jo.put(propName, base64Data);
	     } else if (type.equals("INTEGER") || type.equals("BIGINT") || type.equals("BOOLEAN")) {
	    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
      		    INTEGRATIONLOGGER.debug("Setting integer "+formattedValue);
      	  	}
	        // INTEGER, BIGINT and BOOLEAN values are written as longs when they arrive as a String
	        // (via stringToLong) or as a Double, which is truncated, so 3.9 becomes 3. Any other
	        // object is written unchanged.
	        if (formattedValue instanceof String) {
      		  jo.put(propName, ConversionUtil.stringToLong((String)formattedValue));
      		}else if (formattedValue instanceof Double) {
      			jo.put(propName, ((Double)formattedValue).longValue());
      		}else {
      			jo.put(propName, (Object)formattedValue);
      		}
      
	     } else {
	    	if (INTEGRATIONLOGGER.isDebugEnabled()) {
      		    INTEGRATIONLOGGER.debug("Setting string "+formattedValue);
      	  	}
          
	        // Every other type is written as the evaluated object, with no conversion.
	        jo.put(propName, formattedValue);
	     }
    }
  }

  /**
   * Sets the MboSet's insert defaults from the site/org type code of its table, reading ORGID,
   * SITEID, ITEMSETID or COMPANYSETID by evaluating those names against the JSON text. Codes 0,
   * 11, 9, 6 and 5 set nothing, and any code not named below also sets nothing.
   */
  public void setForInsert(JSONObject jo, String jsonData, MboSetRemote mboSet) throws MXException, RemoteException {
	    INTEGRATIONLOGGER.debug("Entering valiidateOrgSite ");
	    MboSetInfo setInfo = mboSet.getMboSetInfo();
	    int type = setInfo.getSiteOrgType();
	    if (INTEGRATIONLOGGER.isDebugEnabled()) {
	      INTEGRATIONLOGGER.debug("Table type is: "+type);
	    }
	    
	    if ((type == 0) || (type == 11) || (type == 9)) {
	      return;
	    }
	    if ((type == 6) || (type == 5)) {
	      return;
	    }
	    // Code 3 sets only the insert item set; code 4 sets only the insert company set.
	    if (type == 3) {
	      mboSet.setInsertItemSet((String) ExpressionEvaluator.getInstance().evaluateExpression("ITEMSETID", jsonData));
	      return;
	    }
	    if (type == 4) {
	    	mboSet.setInsertCompanySet((String) ExpressionEvaluator.getInstance().evaluateExpression("COMPANYSETID", jsonData));
	    	return;
	    }
	    // Codes 2, 10 and 7 set the insert organization and the item set that the SITE service
	    // returns for that organization.
	    if ((type == 2) || (type == 10) || (type == 7))
	    {
	    	String orgId = (String) ExpressionEvaluator.getInstance().evaluateExpression("ORGID", jsonData);
	    	mboSet.setInsertOrg(orgId);
	    	String itemSetId = ((SiteServiceRemote)MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(mboSet.getUserInfo(), orgId);
	    	mboSet.setInsertItemSet(itemSetId);
	    } else if ((type == 1) || (type == 8)) {
	    	String orgID = (String) ExpressionEvaluator.getInstance().evaluateExpression("ORGID", jsonData);
	    	String siteID = (String) ExpressionEvaluator.getInstance().evaluateExpression("SITEID", jsonData);
	      
	    	mboSet.setInsertSite(siteID);
	    	// An absent or empty ORGID is filled from the data dictionary's organization for the
	    	// site, so a JSON with only SITEID still resolves both values.
	    	if ((orgID == null) || orgID.equals("")) {
	    		orgID = MXServer.getMXServer().getMaximoDD().getOrgId(siteID);
	    	}
	    	mboSet.setInsertOrg(orgID);
	      
	    	// A site that does not belong to the organization raises the iface invalidsiteid
	    	// error, with the site and organization as parameters, before the item set is looked
	    	// up.
	    	if (!MXServer.getMXServer().getMaximoDD().isSiteInOrganization(siteID, orgID)) {
	    		String[] params = { siteID, orgID };
	    		throw new MXSystemException("iface", "invalidsiteid", params);
	    	}
	      
	    	String itemSetId = ((SiteServiceRemote)MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(mboSet.getUserInfo(), orgID);
	    	mboSet.setInsertItemSet(itemSetId);
	    } 
	    
	    INTEGRATIONLOGGER.debug("Leaving valiidateOrgSite ");
	  }
   
   
}
